package zenvizo.jms.server;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

import zenvizo.convert.XMLJava;
import zenvizo.util.FileContent;
import zenvizo.util.FileUtility;

/**
 * The durable subscribers of a topic, kept in <code>subscribers.xml</code> in the topic's folder,
 * in the bean XML of the server's configuration files:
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
        subscriber = new Subscriber[0];
        if (f.exists()) {
            new XMLJava().convert(FileContent.getContent(f), this);
        }
    }

    /**
     * Writes the list to a file (through a temporary file, so a crash leaves the old one).
     */
    public void save(String path) throws IOException {
        File f = new File(path);
        File tmp = new File(f.getParentFile(), "." + f.getName() + ".tmp");
        FileUtility.WriteToXml(tmp, this);
        Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
