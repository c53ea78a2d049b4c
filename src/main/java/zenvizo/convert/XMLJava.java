package zenvizo.convert;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * XML to Java: fills beans from an XML document, the reverse of JavaXML.
 * <p>
 * An element or attribute name maps to the setter of the camel-case join of its words
 * (rt-ejb-jar gives setRtEjbJar). Attributes and child elements are treated alike, attributes
 * first, then children in document order; names without a setter are skipped. Sibling elements of
 * one name are collected and passed in one call to a setter taking an array (or a collection), a
 * single one giving a one-element array. Text is converted to the setter's type (String, Object,
 * primitives, wrappers); an empty element gives "" for a String. A bean-typed setter gets a new
 * instance filled from the element, even an empty one. Its class is, in this order: the class named
 * by a comment opening the element (as JavaXML writes with class-comments), the class of the
 * element name given by a "map." format, the class of the element name in the "package." formats,
 * and otherwise the setter's parameter type; only a class that fits the parameter is taken.
 * Leading or trailing white space of a text is dropped when it holds a line break.
 * <p>
 * Formats (setFormat "key=value"): package.N=name (packages searched in order of N for the class
 * of an element), map.element=other-element (element takes the class of other-element).
 * <p>
 * Parsing neither validates nor reads external DTDs or entities. Parse errors, unknown root
 * classes and failing setters are thrown as unchecked exceptions (IllegalArgumentException unless
 * the setter threw another unchecked one).
 */
public class XMLJava {

    public boolean _debug_ = false;

    /** package.N values by N. */
    TreeMap packages = new TreeMap();
    /** map. aliases: element name to the element name whose class it takes. */
    HashMap aliases = new HashMap();

    /** Public one-argument set methods of each class. */
    static final ClassValue setters = new ClassValue() {
        protected Object computeValue(Class c) {
            List l = new ArrayList();
            Method[] ms = c.getMethods();
            for (int i = 0; i < ms.length; i++) {
                if (ms[i].getName().startsWith("set") && ms[i].getParameterTypes().length == 1
                        && !Modifier.isStatic(ms[i].getModifiers()) && !ms[i].isBridge())
                    l.add(ms[i]);
            }
            return l.toArray(new Method[l.size()]);
        }
    };

    public XMLJava() {
    }

    /**
     * Sets one format option given as "key=value". Unknown keys are ignored.
     */
    public void setFormat(String format) {
        int eq = format.indexOf('=');
        if (eq == -1)
            return;
        String key = format.substring(0, eq).trim();
        String value = format.substring(eq + 1).trim();
        if (key.startsWith("package.")) {
            Integer n;
            try {
                n = Integer.valueOf(key.substring("package.".length()));
            } catch (NumberFormatException x) {
                return;
            }
            packages.put(n, value);
        } else if (key.startsWith("map.")) {
            aliases.put(key.substring("map.".length()), value);
        }
    }

    /**
     * Fills target from the document in xml and returns it. With a null target the root element
     * names the class of the object created.
     */
    public Object convert(byte[] xml, Object target) {
        return convert(parse(new InputSource(new ByteArrayInputStream(xml))), target);
    }

    /**
     * Same as convert(byte[], Object), from text.
     */
    public Object convert(String xml, Object target) {
        return convert(parse(new InputSource(new StringReader(xml))), target);
    }

    /**
     * Plain DOM parse of xml.
     *
     * @throws IllegalArgumentException if xml is null or not well formed.
     */
    public Document parse(String xml) {
        if (xml == null)
            throw new IllegalArgumentException("no XML");
        return parse(new InputSource(new StringReader(xml)));
    }

    Document parse(InputSource in) {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            f.setValidating(false);
            f.setIgnoringComments(false);
            f.setCoalescing(true);
            f.setExpandEntityReferences(true);
            try {
                f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd",
                        false);
            } catch (ParserConfigurationException x) {
                // Other parsers: the entity resolver below keeps DTDs out.
            }
            DocumentBuilder b = f.newDocumentBuilder();
            b.setEntityResolver(new EntityResolver() {
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            b.setErrorHandler(new ErrorHandler() {
                public void warning(SAXParseException x) {
                }

                public void error(SAXParseException x) throws SAXException {
                    throw x;
                }

                public void fatalError(SAXParseException x) throws SAXException {
                    throw x;
                }
            });
            return b.parse(in);
        } catch (SAXParseException x) {
            throw new IllegalArgumentException("XML error at line " + x.getLineNumber() + ", column "
                    + x.getColumnNumber() + ": " + x.getMessage(), x);
        } catch (SAXException x) {
            throw new IllegalArgumentException("XML error: " + x.getMessage(), x);
        } catch (IOException x) {
            throw new IllegalArgumentException("XML error: " + x, x);
        } catch (ParserConfigurationException x) {
            throw new IllegalStateException(x.toString(), x);
        }
    }

    Object convert(Document doc, Object target) {
        Element root = doc.getDocumentElement();
        String name = name(root);
        if (target == null) {
            Class c = commentClass(root, Object.class);
            if (c == null)
                c = elementClass(name, null);
            if (c == null)
                throw new IllegalArgumentException("No class for element <" + name + ">");
            target = create(c);
        }
        fill(target, root);
        return target;
    }

    /**
     * Camel-case join of the words of an XML name: rt-ejb-jar gives RtEjbJar.
     */
    static String javaName(String xmlName) {
        StringBuffer sb = new StringBuffer(xmlName.length());
        boolean up = true;
        for (int i = 0; i < xmlName.length(); i++) {
            char c = xmlName.charAt(i);
            if (c == '-' || c == '.') {
                up = true;
            } else if (up) {
                sb.append(Character.toUpperCase(c));
                up = false;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    static String name(Node n) {
        String s = n.getLocalName();
        return s != null ? s : n.getNodeName();
    }

    /**
     * Calls the setters of o for the attributes and child elements of e.
     */
    void fill(Object o, Element e) {
        NamedNodeMap attrs = e.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr a = (Attr) attrs.item(i);
            // Namespace declarations and qualified attributes (xsi:schemaLocation) are not data.
            if (a.getNamespaceURI() != null || a.getName().indexOf(':') != -1)
                continue;
            List l = new ArrayList(1);
            l.add(a);
            set(o, name(a), l);
        }
        LinkedHashMap groups = new LinkedHashMap();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() != Node.ELEMENT_NODE)
                continue;
            String name = name(n);
            List l = (List) groups.get(name);
            if (l == null) {
                l = new ArrayList();
                groups.put(name, l);
            }
            l.add(n);
        }
        Iterator it = groups.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry g = (Map.Entry) it.next();
            set(o, (String) g.getKey(), (List) g.getValue());
        }
    }

    /**
     * Applies the nodes of one name to the matching setter of o.
     */
    void set(Object o, String name, List nodes) {
        Method m = findSetter(o.getClass(), name, nodes);
        if (m == null) {
            if (_debug_)
                System.err.println("XMLJava: " + o.getClass().getName() + " has no setter for "
                        + name);
            return;
        }
        Class p = m.getParameterTypes()[0];
        if (p.isArray()) {
            Class ct = p.getComponentType();
            Object arr = Array.newInstance(ct, nodes.size());
            for (int i = 0; i < nodes.size(); i++) {
                Object v = value((Node) nodes.get(i), ct);
                if (v != SKIP && v != null)
                    Array.set(arr, i, v);
            }
            invoke(m, o, arr);
        } else if (Collection.class.isAssignableFrom(p)) {
            Collection c = newCollection(p);
            for (int i = 0; i < nodes.size(); i++) {
                Object v = value((Node) nodes.get(i), Object.class);
                c.add(v == SKIP ? null : v);
            }
            invoke(m, o, c);
        } else {
            // No array setter: each occurrence is set in turn, the last one staying.
            for (int i = 0; i < nodes.size(); i++) {
                Object v = value((Node) nodes.get(i), p);
                if (v == SKIP || (v == null && p.isPrimitive()))
                    continue;
                invoke(m, o, v);
            }
        }
    }

    /**
     * The setter for name: set + camel-case name, or failing that the same letters in any case.
     * Several occurrences prefer an array or collection parameter, a single one a plain parameter;
     * an element with child elements prefers a bean parameter, text a java.lang one.
     */
    Method findSetter(Class c, String name, List nodes) {
        Method[] ms = (Method[]) setters.get(c);
        String exact = "set" + javaName(name);
        List found = new ArrayList();
        for (int i = 0; i < ms.length; i++) {
            if (ms[i].getName().equals(exact))
                found.add(ms[i]);
        }
        if (found.isEmpty()) {
            String loose = exact.replace("_", "");
            for (int i = 0; i < ms.length; i++) {
                if (ms[i].getName().replace("_", "").equalsIgnoreCase(loose))
                    found.add(ms[i]);
            }
        }
        if (found.size() <= 1)
            return found.isEmpty() ? null : (Method) found.get(0);
        boolean many = nodes.size() > 1;
        Node first = (Node) nodes.get(0);
        boolean structured = first.getNodeType() == Node.ELEMENT_NODE && hasElements((Element) first);
        Method best = null;
        int bestScore = -1;
        for (int i = 0; i < found.size(); i++) {
            Method m = (Method) found.get(i);
            Class p = m.getParameterTypes()[0];
            boolean multi = p.isArray() || Collection.class.isAssignableFrom(p);
            Class t = p.isArray() ? p.getComponentType() : p;
            int score = 0;
            if (multi == many)
                score += 4;
            if (JavaLang.isLang(t) != structured)
                score += 2;
            if (t == String.class)
                score += 1;
            if (score > bestScore) {
                best = m;
                bestScore = score;
            }
        }
        return best;
    }

    /** Marks a node that gives no value for the type: the setter is not called. */
    static final Object SKIP = new Object();

    /**
     * Value of a node for type t.
     */
    Object value(Node n, Class t) {
        if (n.getNodeType() != Node.ELEMENT_NODE) {
            if (!JavaLang.isLang(t))
                return SKIP;
            return JavaLang.toValue(n.getNodeValue(), t);
        }
        Element e = (Element) n;
        String name = name(e);
        if (JavaLang.isLang(t)) {
            if (t == Object.class) {
                Class c = commentClass(e, t);
                if (c == null && hasElements(e))
                    c = elementClass(name, t);
                if (c != null)
                    return bean(e, c);
            }
            // A value wrapped in one more element, as <service-impl-bean><ejb-link>X</ejb-link>
            // </service-impl-bean>, is the text of the first child element.
            if (hasElements(e) && text(e).length() == 0)
                for (Node c = e.getFirstChild(); ; c = c.getNextSibling())
                    if (c.getNodeType() == Node.ELEMENT_NODE)
                        return value(c, t);
            return JavaLang.toValue(text(e), t);
        }
        if (Map.class.isAssignableFrom(t))
            return map(e, t);
        if (t.isArray()) {
            Object arr = Array.newInstance(t.getComponentType(), 1);
            Object v = value(e, t.getComponentType());
            if (v != SKIP && v != null)
                Array.set(arr, 0, v);
            return arr;
        }
        if (Collection.class.isAssignableFrom(t)) {
            Collection c = newCollection(t);
            Object v = value(e, Object.class);
            c.add(v == SKIP ? null : v);
            return c;
        }
        Class c = commentClass(e, t);
        if (c == null)
            c = elementClass(name, t);
        if (c == null)
            c = t;
        if (c.isInterface() || Modifier.isAbstract(c.getModifiers())) {
            if (_debug_)
                System.err.println("XMLJava: no class to create for " + name + " (" + t.getName()
                        + ")");
            return SKIP;
        }
        return bean(e, c);
    }

    Object bean(Element e, Class c) {
        Object o = create(c);
        fill(o, e);
        return o;
    }

    /**
     * Map from entry elements, each with a key and a value element.
     */
    Map map(Element e, Class t) {
        Map m;
        if (t.isInterface() || Modifier.isAbstract(t.getModifiers()))
            m = SortedMap.class.isAssignableFrom(t) ? (Map) new TreeMap() : new HashMap();
        else
            m = (Map) create(t);
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() != Node.ELEMENT_NODE || !"entry".equals(name(n)))
                continue;
            Object key = null;
            Object val = null;
            boolean hasKey = false;
            for (Node k = n.getFirstChild(); k != null; k = k.getNextSibling()) {
                if (k.getNodeType() != Node.ELEMENT_NODE)
                    continue;
                Object v = value(k, Object.class);
                if (v == SKIP)
                    v = null;
                if ("key".equals(name(k))) {
                    key = v;
                    hasKey = true;
                } else if ("value".equals(name(k))) {
                    val = v;
                }
            }
            if (hasKey)
                m.put(key, val);
        }
        return m;
    }

    Collection newCollection(Class t) {
        if (!t.isInterface() && !Modifier.isAbstract(t.getModifiers()))
            return (Collection) create(t);
        if (SortedSet.class.isAssignableFrom(t))
            return new TreeSet();
        if (Set.class.isAssignableFrom(t))
            return new HashSet();
        return new ArrayList();
    }

    static boolean hasElements(Element e) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE)
                return true;
        }
        return false;
    }

    /**
     * Text children of e joined. A leading or trailing run of white space is dropped when it holds
     * a line break, as in indented documents; other spaces are kept.
     */
    static String text(Element e) {
        StringBuffer sb = new StringBuffer();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            short type = n.getNodeType();
            if (type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE)
                sb.append(n.getNodeValue());
        }
        int start = 0;
        int end = sb.length();
        boolean br = false;
        while (start < end && Character.isWhitespace(sb.charAt(start))) {
            br |= sb.charAt(start) == '\n' || sb.charAt(start) == '\r';
            start++;
        }
        if (!br)
            start = 0;
        br = false;
        int e2 = end;
        while (e2 > start && Character.isWhitespace(sb.charAt(e2 - 1))) {
            br |= sb.charAt(e2 - 1) == '\n' || sb.charAt(e2 - 1) == '\r';
            e2--;
        }
        if (br)
            end = e2;
        return sb.substring(start, end);
    }

    /**
     * Class named by a comment that comes before the first child element of e, when it can be
     * loaded and fits t.
     */
    Class commentClass(Element e, Class t) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE)
                return null;
            if (n.getNodeType() != Node.COMMENT_NODE)
                continue;
            String s = n.getNodeValue().trim();
            if (isClassName(s)) {
                Class c = load(s, t);
                if (c != null && t.isAssignableFrom(c))
                    return c;
            }
        }
        return null;
    }

    static boolean isClassName(String s) {
        if (s.indexOf('.') == -1)
            return false;
        boolean start = true;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '.') {
                if (start)
                    return false;
                start = true;
            } else if (start ? Character.isJavaIdentifierStart(c) : Character.isJavaIdentifierPart(c)) {
                start = false;
            } else {
                return false;
            }
        }
        return !start;
    }

    /**
     * Class of an element name through the map. aliases and the package. list; it must fit t
     * when t is given.
     */
    Class elementClass(String name, Class t) {
        String alias = (String) aliases.get(name);
        if (alias != null)
            name = alias;
        String simple = javaName(name);
        Iterator it = packages.values().iterator();
        while (it.hasNext()) {
            Class c = load(it.next() + "." + simple, t);
            if (c != null && (t == null || t.isAssignableFrom(c)))
                return c;
        }
        return null;
    }

    /**
     * Loads a class through the loader of t, the thread's context loader, then this class's
     * loader. Returns null when none has it.
     */
    Class load(String name, Class t) {
        ClassLoader[] loaders = {
            t == null ? null : t.getClassLoader(),
            Thread.currentThread().getContextClassLoader(),
            XMLJava.class.getClassLoader()
        };
        for (int i = 0; i < loaders.length; i++) {
            if (loaders[i] == null)
                continue;
            try {
                return Class.forName(name, false, loaders[i]);
            } catch (ClassNotFoundException x) {
            } catch (LinkageError x) {
            }
        }
        return null;
    }

    Object create(Class c) {
        try {
            java.lang.reflect.Constructor k = c.getDeclaredConstructor((Class[]) null);
            if (!Modifier.isPublic(k.getModifiers()) || !Modifier.isPublic(c.getModifiers()))
                k.setAccessible(true);
            return k.newInstance((Object[]) null);
        } catch (InvocationTargetException x) {
            throw unchecked(x.getTargetException());
        } catch (Exception x) {
            throw new IllegalArgumentException("Can't create " + c.getName() + ": " + x, x);
        }
    }

    void invoke(Method m, Object o, Object v) {
        try {
            try {
                m.invoke(o, new Object[] { v });
            } catch (IllegalAccessException x) {
                // A public method of a class that is not public.
                if (!m.trySetAccessible())
                    throw x;
                m.invoke(o, new Object[] { v });
            }
        } catch (InvocationTargetException x) {
            throw unchecked(x.getTargetException());
        } catch (IllegalAccessException x) {
            throw new IllegalArgumentException(m + ": " + x, x);
        }
    }

    static RuntimeException unchecked(Throwable t) {
        if (t instanceof RuntimeException)
            return (RuntimeException) t;
        if (t instanceof Error)
            throw (Error) t;
        return new IllegalArgumentException(t.toString(), t);
    }
}
