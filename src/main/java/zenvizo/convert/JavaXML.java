package zenvizo.convert;

import java.beans.Introspector;
import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

/**
 * Java to XML: writes an object graph as an XML document that XMLJava reads back.
 * <p>
 * The root element is the class's simple name in hyphenated lower case (ZenvizoServer gives
 * zenvizo-server). A bean property is written when the class has a public getter getX() or isX()
 * and a public setter setX of the same type, unless the field of the same name is transient or
 * static, or the name is excluded. Each property is a child element named after it (rtEjbJar gives
 * rt-ejb-jar): strings, numbers, booleans and characters as text, beans as nested elements, arrays
 * and collections as one element per entry, maps as entry/key/value elements. Null values are left
 * out unless generate-all is set. Properties come in field declaration order, superclass first,
 * then those without a field by name, so the same object always gives the same text.
 * <p>
 * Formats (setFormat "key=value"):
 * allow-java-encodings (true: the declaration names the Java encoding, false: the IANA name),
 * class-comments (true: a comment with the class name opens each bean element),
 * xml-header (the &lt;?xml ...?&gt; declaration), indent (spaces per level, 2), new-line (false
 * writes everything on one line), condensed (empty elements as &lt;x/&gt;), generate-all (null
 * values as empty elements), align-param (toXML puts each further attribute of an element on its
 * own line under the first), exclude (property names never written, cumulative, comma separated).
 * All default to true except condensed, generate-all and align-param.
 */
public class JavaXML {

    boolean allowJavaEncodings = true;
    boolean classComments = true;
    boolean xmlHeader = true;
    int indent = 2;
    boolean newLine = true;
    boolean condensed = false;
    boolean generateAll = false;
    boolean alignParam = false;
    Set exclude = new HashSet();

    /** Line separator of the output. */
    static final String NL = System.getProperty("line.separator");

    /** Writable properties of each class, in output order. */
    static final ClassValue properties = new ClassValue() {
        protected Object computeValue(Class c) {
            return findProperties(c);
        }
    };

    public JavaXML() {
    }

    /**
     * Sets one format option given as "key=value". Unknown keys are ignored.
     *
     * @throws NumberFormatException if indent is not a number.
     */
    public void setFormat(String format) {
        int eq = format.indexOf('=');
        if (eq == -1)
            return;
        String key = format.substring(0, eq).trim();
        String value = format.substring(eq + 1).trim();
        boolean b = "true".equalsIgnoreCase(value);
        if ("allow-java-encodings".equals(key))
            allowJavaEncodings = b;
        else if ("class-comments".equals(key))
            classComments = b;
        else if ("xml-header".equals(key))
            xmlHeader = b;
        else if ("indent".equals(key))
            indent = Integer.parseInt(value);
        else if ("new-line".equals(key))
            newLine = b;
        else if ("condensed".equals(key))
            condensed = b;
        else if ("generate-all".equals(key))
            generateAll = b;
        else if ("align-param".equals(key))
            alignParam = b;
        else if ("exclude".equals(key)) {
            String[] names = value.split(",");
            for (int i = 0; i < names.length; i++) {
                if (names[i].trim().length() > 0)
                    exclude.add(names[i].trim());
            }
        }
    }

    /**
     * @return the XML text of o, as a String.
     */
    public Object convert(Object o) {
        return convert(o, null);
    }

    /**
     * @param x not used; callers pass null.
     * @return the XML text of o, as a String.
     */
    public Object convert(Object o, Object x) {
        Writer w = new Writer();
        if (xmlHeader) {
            w.sb.append("<?xml version=\"1.0\" encoding=\"");
            w.sb.append(encodingName());
            w.sb.append("\"?>");
            if (newLine)
                w.sb.append(NL);
        }
        if (o == null)
            w.empty(0, "null");
        else if (o.getClass().isArray() || o instanceof Collection)
            w.list(rootName(o.getClass()), o);
        else
            w.value(0, rootName(o.getClass()), o, true);
        return w.sb.toString();
    }

    /**
     * Writes e, its attributes and all its child nodes as they are, with no whitespace added.
     */
    public void toXML(Element e, StringBuffer out) {
        Writer w = new Writer();
        w.sb = out;
        w.node(e);
    }

    /**
     * Name of the default character set, the one FileWriter uses for the saved text.
     */
    String encodingName() {
        if (allowJavaEncodings)
            return new OutputStreamWriter(new ByteArrayOutputStream()).getEncoding();
        return Charset.defaultCharset().name();
    }

    /**
     * Hyphenated lower-case form of a Java name: ZenvizoServer gives zenvizo-server, rtEjbJar gives
     * rt-ejb-jar, md5 stays md5. Each upper-case letter starts a word, so XMLJava.javaName gives the
     * Java name back.
     */
    static String xmlName(String javaName) {
        StringBuffer sb = new StringBuffer(javaName.length() + 8);
        for (int i = 0; i < javaName.length(); i++) {
            char c = javaName.charAt(i);
            if (Character.isUpperCase(c)) {
                if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '-')
                    sb.append('-');
                sb.append(Character.toLowerCase(c));
            } else if (c == '$') {
                sb.append('-');
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Root element name: the hyphenated simple class name, with "-array" per array dimension
     * (String[] gives string-array).
     */
    static String rootName(Class c) {
        StringBuffer suffix = new StringBuffer();
        while (c.isArray()) {
            suffix.append("-array");
            c = c.getComponentType();
        }
        String n = c.getSimpleName();
        if (n.length() == 0) {
            // Anonymous class: Outer$1 gives outer-1.
            n = c.getName();
            n = n.substring(n.lastIndexOf('.') + 1);
        }
        return xmlName(n) + suffix;
    }

    /**
     * Values written as text.
     */
    static boolean isText(Object v) {
        return v instanceof String || v instanceof Number || v instanceof Boolean
                || v instanceof Character || v instanceof Enum;
    }

    /**
     * A bean property: its Java name, element name and getter.
     */
    static class Property {
        String name;
        String element;
        Method getter;
        int order;
    }

    /**
     * Finds the properties of c and sorts them. Field positions are counted from the top class
     * down, so inherited properties come first.
     */
    static Property[] findProperties(Class c) {
        List chain = new ArrayList();
        for (Class k = c; k != null && k != Object.class; k = k.getSuperclass())
            chain.add(0, k);
        HashMap fieldOrder = new HashMap();
        HashMap fields = new HashMap();
        int n = 0;
        for (int i = 0; i < chain.size(); i++) {
            Field[] f = ((Class) chain.get(i)).getDeclaredFields();
            for (int j = 0; j < f.length; j++) {
                // A field redeclared in a subclass hides the inherited one.
                fields.put(f[j].getName(), f[j]);
                fieldOrder.put(f[j].getName(), Integer.valueOf(n++));
            }
        }
        HashMap getters = new HashMap();
        Method[] ms = c.getMethods();
        for (int i = 0; i < ms.length; i++) {
            Method m = ms[i];
            if (Modifier.isStatic(m.getModifiers()) || m.isBridge() || m.isSynthetic()
                    || m.getParameterTypes().length != 0)
                continue;
            String mn = m.getName();
            String base;
            if (mn.startsWith("get") && mn.length() > 3 && m.getReturnType() != Void.TYPE)
                base = mn.substring(3);
            else if (mn.startsWith("is") && mn.length() > 2 && m.getReturnType() == Boolean.TYPE)
                base = mn.substring(2);
            else
                continue;
            if ("getClass".equals(mn))
                continue;
            // getX wins over isX.
            Method old = (Method) getters.get(base);
            if (old != null && old.getName().startsWith("get"))
                continue;
            getters.put(base, m);
        }
        List props = new ArrayList();
        Iterator it = getters.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry e = (Map.Entry) it.next();
            String base = (String) e.getKey();
            Method g = (Method) e.getValue();
            try {
                Method s = c.getMethod("set" + base, new Class[] { g.getReturnType() });
                if (Modifier.isStatic(s.getModifiers()))
                    continue;
            } catch (NoSuchMethodException x) {
                continue;
            }
            String name = Introspector.decapitalize(base);
            Field f = (Field) fields.get(name);
            String fname = name;
            if (f == null) {
                Iterator fi = fields.keySet().iterator();
                while (fi.hasNext()) {
                    String k = (String) fi.next();
                    if (k.equalsIgnoreCase(name)) {
                        f = (Field) fields.get(k);
                        fname = k;
                        break;
                    }
                }
            }
            if (f != null
                    && (Modifier.isTransient(f.getModifiers()) || Modifier.isStatic(f.getModifiers())))
                continue;
            Property p = new Property();
            p.name = name;
            p.element = xmlName(name);
            p.getter = g;
            p.order = f == null ? Integer.MAX_VALUE : ((Integer) fieldOrder.get(fname)).intValue();
            props.add(p);
        }
        Property[] result = (Property[]) props.toArray(new Property[props.size()]);
        Arrays.sort(result, new Comparator() {
            public int compare(Object a, Object b) {
                Property p = (Property) a;
                Property q = (Property) b;
                if (p.order != q.order)
                    return p.order < q.order ? -1 : 1;
                return p.name.compareTo(q.name);
            }
        });
        return result;
    }

    /**
     * Output of one conversion.
     */
    class Writer {
        StringBuffer sb = new StringBuffer();
        /** Beans being written, to stop at a reference back to one of them. */
        IdentityHashMap open = new IdentityHashMap();
        CharsetEncoder encoder;

        Writer() {
            Charset cs = Charset.defaultCharset();
            if (!"UTF-8".equals(cs.name()))
                encoder = cs.newEncoder();
        }

        void indent(int level) {
            if (!newLine)
                return;
            for (int i = level * indent; i > 0; i--)
                sb.append(' ');
        }

        void endLine() {
            if (newLine)
                sb.append(NL);
        }

        void empty(int level, String name) {
            indent(level);
            if (condensed)
                sb.append('<').append(name).append("/>");
            else
                sb.append('<').append(name).append("></").append(name).append('>');
            endLine();
        }

        /**
         * Writes v as element name. A null is written only when forced or with generate-all.
         */
        void value(int level, String name, Object v, boolean force) {
            if (v == null) {
                if (force || generateAll)
                    empty(level, name);
            } else if (isText(v)) {
                String t = v instanceof Enum ? ((Enum) v).name() : v.toString();
                if (t.length() == 0) {
                    empty(level, name);
                } else {
                    indent(level);
                    sb.append('<').append(name).append('>');
                    escape(t, false);
                    sb.append("</").append(name).append('>');
                    endLine();
                }
            } else if (v.getClass().isArray()) {
                int n = Array.getLength(v);
                for (int i = 0; i < n; i++)
                    value(level, name, Array.get(v, i), true);
            } else if (v instanceof Collection) {
                Iterator it = ((Collection) v).iterator();
                while (it.hasNext())
                    value(level, name, it.next(), true);
            } else if (v instanceof Map) {
                map(level, name, (Map) v);
            } else {
                bean(level, name, v);
            }
        }

        /**
         * A root array or collection: one element holding each entry, named after the entry's
         * class (null for a null entry).
         */
        void list(String name, Object o) {
            Object[] items = o instanceof Collection ? ((Collection) o).toArray() : null;
            int n = items != null ? items.length : Array.getLength(o);
            if (n == 0) {
                empty(0, name);
                return;
            }
            sb.append('<').append(name).append('>');
            endLine();
            for (int i = 0; i < n; i++) {
                Object v = items != null ? items[i] : Array.get(o, i);
                value(1, v == null ? "null" : rootName(v.getClass()), v, true);
            }
            sb.append("</").append(name).append('>');
            endLine();
        }

        void map(int level, String name, Map m) {
            if (m.isEmpty()) {
                empty(level, name);
                return;
            }
            indent(level);
            sb.append('<').append(name).append('>');
            endLine();
            Iterator it = m.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry e = (Map.Entry) it.next();
                indent(level + 1);
                sb.append("<entry>");
                endLine();
                value(level + 2, "key", e.getKey(), true);
                value(level + 2, "value", e.getValue(), false);
                indent(level + 1);
                sb.append("</entry>");
                endLine();
            }
            indent(level);
            sb.append("</").append(name).append('>');
            endLine();
        }

        void bean(int level, String name, Object o) {
            // An object met again inside itself is left out.
            if (open.containsKey(o))
                return;
            open.put(o, o);
            StringBuffer outer = sb;
            sb = new StringBuffer();
            try {
                if (classComments) {
                    indent(level + 1);
                    sb.append("<!-- ").append(o.getClass().getName()).append(" -->");
                    endLine();
                }
                Property[] p = (Property[]) properties.get(o.getClass());
                for (int i = 0; i < p.length; i++) {
                    if (exclude.contains(p[i].name) || exclude.contains(p[i].element))
                        continue;
                    Object v;
                    try {
                        v = get(p[i].getter, o);
                    } catch (Throwable t) {
                        // A getter that fails has no value to write.
                        continue;
                    }
                    value(level + 1, p[i].element, v, false);
                }
            } finally {
                open.remove(o);
            }
            StringBuffer inner = sb;
            sb = outer;
            if (inner.length() == 0) {
                empty(level, name);
            } else {
                indent(level);
                sb.append('<').append(name).append('>');
                endLine();
                sb.append(inner);
                indent(level);
                sb.append("</").append(name).append('>');
                endLine();
            }
        }

        Object get(Method m, Object o) throws Exception {
            try {
                return m.invoke(o, (Object[]) null);
            } catch (IllegalAccessException x) {
                // A public method of a class that is not public.
                if (!m.trySetAccessible())
                    throw x;
                return m.invoke(o, (Object[]) null);
            }
        }

        /**
         * Appends text with &amp; &lt; &gt; (and in attributes ") escaped. Carriage returns, and in
         * attributes tabs and line feeds, become character references so a parser gives them back,
         * as do characters the default character set cannot encode. Other control characters,
         * which XML 1.0 cannot hold, are left out.
         */
        void escape(String s, boolean attr) {
            int len = s.length();
            for (int i = 0; i < len; i++) {
                char c = s.charAt(i);
                switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append(attr ? "&quot;" : "\"");
                    break;
                case '\r':
                    sb.append("&#13;");
                    break;
                case '\n':
                case '\t':
                    if (attr)
                        sb.append("&#").append((int) c).append(';');
                    else
                        sb.append(c);
                    break;
                default:
                    if (c < 0x20) {
                        // XML 1.0 has no form for it, not even a reference: it is left out.
                    } else if (c >= 0x80 && encoder != null) {
                        int cp = s.codePointAt(i);
                        String ch = new String(Character.toChars(cp));
                        if (encoder.canEncode(ch)) {
                            sb.append(ch);
                        } else {
                            sb.append("&#").append(cp).append(';');
                        }
                        i += ch.length() - 1;
                    } else {
                        sb.append(c);
                    }
                }
            }
        }

        /**
         * Writes a DOM node and its subtree.
         */
        void node(Node n) {
            switch (n.getNodeType()) {
            case Node.ELEMENT_NODE:
                element((Element) n);
                break;
            case Node.CDATA_SECTION_NODE:
                sb.append("<![CDATA[").append(((CDATASection) n).getData()).append("]]>");
                break;
            case Node.TEXT_NODE:
                escape(((Text) n).getData(), false);
                break;
            case Node.COMMENT_NODE:
                sb.append("<!--").append(((Comment) n).getData()).append("-->");
                break;
            case Node.PROCESSING_INSTRUCTION_NODE:
                ProcessingInstruction pi = (ProcessingInstruction) n;
                sb.append("<?").append(pi.getTarget());
                if (pi.getData() != null && pi.getData().length() > 0)
                    sb.append(' ').append(pi.getData());
                sb.append("?>");
                break;
            case Node.ENTITY_REFERENCE_NODE:
                sb.append('&').append(n.getNodeName()).append(';');
                break;
            default:
                break;
            }
        }

        void element(Element e) {
            String tag = e.getTagName();
            int col = sb.length() - (sb.lastIndexOf("\n") + 1);
            sb.append('<').append(tag);
            NamedNodeMap attrs = e.getAttributes();
            for (int i = 0; i < attrs.getLength(); i++) {
                Attr a = (Attr) attrs.item(i);
                if (i > 0 && alignParam) {
                    sb.append(NL);
                    for (int j = col + tag.length() + 2; j > 0; j--)
                        sb.append(' ');
                } else {
                    sb.append(' ');
                }
                sb.append(a.getName()).append("=\"");
                if (a.getValue() != null)
                    escape(a.getValue(), true);
                sb.append('"');
            }
            NodeList children = e.getChildNodes();
            if (children.getLength() == 0) {
                if (condensed)
                    sb.append("/>");
                else
                    sb.append("></").append(tag).append('>');
                return;
            }
            sb.append('>');
            for (int i = 0; i < children.getLength(); i++)
                node(children.item(i));
            sb.append("</").append(tag).append('>');
        }
    }
}
