package zenvizo.jms.server;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.Writer;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The durable subscribers of a topic, kept in <code>subscribers.xml</code> in the topic's folder:
 * <pre>
 * &lt;subscribers-list&gt;
 *   &lt;subscriber&gt;&lt;name&gt;client:name&lt;/name&gt;&lt;hash-hexa&gt;...&lt;/hash-hexa&gt;
 *     &lt;selector&gt;...&lt;/selector&gt;&lt;no-local&gt;false&lt;/no-local&gt;&lt;/subscriber&gt;
 * &lt;/subscribers-list&gt;
 * </pre>
 */
public class SubscribersList implements Serializable {

    static final long serialVersionUID = -6405880591788389290L;

    Subscriber[] subscriber = new Subscriber[0];

    public SubscribersList() {
    }

    /**
     * One durable subscriber: its name and the hexadecimal hash that names it in the consumer
     * lists of the messages (<code>D-&lt;hash&gt;</code>).
     */
    public static class Subscriber implements Serializable {

        static final long serialVersionUID = 2254018963127357004L;

        String name;
        String hashHexa;
        String selector;
        boolean noLocal;

        public Subscriber() {
        }

        public void setName(String s) {
            name = s;
        }

        public String getName() {
            return name;
        }

        public void setHashHexa(String s) {
            hashHexa = s;
        }

        public String getHashHexa() {
            return hashHexa;
        }

        public void setSelector(String s) {
            selector = s;
        }

        public String getSelector() {
            return selector;
        }

        public void setNoLocal(boolean b) {
            noLocal = b;
        }

        public boolean getNoLocal() {
            return noLocal;
        }
    }

    public void setSubscriber(Subscriber[] s) {
        subscriber = (s == null) ? new Subscriber[0] : s;
    }

    public Subscriber[] getSubscriber() {
        return subscriber;
    }

    /**
     * @return the subscriber of that name, or null.
     */
    public Subscriber get(String name) {
        for (int i = 0; i < subscriber.length; i++) {
            if (subscriber[i].name.equals(name)) {
                return subscriber[i];
            }
        }
        return null;
    }

    void add(Subscriber s) {
        ArrayList<Subscriber> l = new ArrayList<Subscriber>(java.util.Arrays.asList(subscriber));
        l.add(s);
        subscriber = l.toArray(new Subscriber[l.size()]);
    }

    void remove(String name) {
        ArrayList<Subscriber> l = new ArrayList<Subscriber>();
        for (int i = 0; i < subscriber.length; i++) {
            if (!subscriber[i].name.equals(name)) {
                l.add(subscriber[i]);
            }
        }
        subscriber = l.toArray(new Subscriber[l.size()]);
    }

    /**
     * Reads the list from a file; a missing file gives an empty list.
     */
    public void load(String path) throws Exception {
        File f = new File(path);
        if (!f.exists()) {
            subscriber = new Subscriber[0];
            return;
        }
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setExpandEntityReferences(false);
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document doc = dbf.newDocumentBuilder().parse(f);
        NodeList nl = doc.getDocumentElement().getElementsByTagName("subscriber");
        ArrayList<Subscriber> l = new ArrayList<Subscriber>();
        for (int i = 0; i < nl.getLength(); i++) {
            Element e = (Element)nl.item(i);
            Subscriber s = new Subscriber();
            s.name = text(e, "name");
            s.hashHexa = text(e, "hash-hexa");
            s.selector = text(e, "selector");
            s.noLocal = "true".equals(text(e, "no-local"));
            if (s.name != null) {
                l.add(s);
            }
        }
        subscriber = l.toArray(new Subscriber[l.size()]);
    }

    static String text(Element e, String tag) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && tag.equals(n.getNodeName())) {
                return n.getTextContent();
            }
        }
        return null;
    }

    /**
     * Writes the list to a file (through a temporary file, so a crash leaves the old one).
     */
    public void save(String path) throws IOException {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<subscribers-list>\n");
        for (int i = 0; i < subscriber.length; i++) {
            Subscriber s = subscriber[i];
            sb.append("  <subscriber>\n");
            element(sb, "name", s.name);
            element(sb, "hash-hexa", s.hashHexa);
            element(sb, "selector", s.selector);
            element(sb, "no-local", String.valueOf(s.noLocal));
            sb.append("  </subscriber>\n");
        }
        sb.append("</subscribers-list>\n");
        File f = new File(path);
        File tmp = new File(f.getParentFile(), "." + f.getName() + ".tmp");
        Writer w = new OutputStreamWriter(new FileOutputStream(tmp), "UTF-8");
        try {
            w.write(sb.toString());
        }
        finally {
            w.close();
        }
        java.nio.file.Files.move(tmp.toPath(), f.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    static void element(StringBuilder sb, String tag, String value) {
        if (value == null) {
            return;
        }
        sb.append("    <").append(tag).append('>');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '<') {
                sb.append("&lt;");
            }
            else if (c == '>') {
                sb.append("&gt;");
            }
            else if (c == '&') {
                sb.append("&amp;");
            }
            else {
                sb.append(c);
            }
        }
        sb.append("</").append(tag).append(">\n");
    }
}
