/*
 * Unit tests of three conversion helpers: activation-config values applied to a bean's setters,
 * HTML entity unescaping, and message text moved through a JCA record by MessageUtility. The
 * nested classes are fixtures: Spec is the bean being configured, TextRecord is a Streamable
 * record holding raw bytes, and IndexedRecordImpl is a record with no stream reader.
 */
package zenvizo.convert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Properties;

import javax.resource.cci.IndexedRecord;
import javax.resource.cci.Record;
import javax.resource.cci.Streamable;

import org.junit.Test;

import zenvizo.server.deploy.ActivationConfigProperty;

public class ConvertUtilitiesTest {

    /**
     * Activation config values are converted to the setter's type; an empty number is skipped.
     */
    @Test
    public void activationConfigValues() throws Exception {
        // Traced: " 7 " reaches setMaxSessions as 7, "TRUE" becomes Boolean.TRUE, the destination
        // keeps its blanks, and the empty timeout leaves the field at its default 30.
        Spec spec = new Spec();
        ActivationConfigProperty.configure(spec, new ActivationConfigProperty[] {
            property("destination", " queue/in "), property("maxSessions", " 7 "),
            property("durable", "TRUE"), property("timeout", "") });
        assertEquals(" queue/in ", spec.getDestination());
        assertEquals(7, spec.getMaxSessions());
        assertEquals(Boolean.TRUE, spec.getDurable());
        assertEquals(30L, spec.getTimeout());
    }

    @Test
    public void unescapesHtml() {
        // Covers named (&eacute;), decimal (&#233;) and hex (&#x41;) references; an unknown entity
        // stays as written and &nbsp; becomes U+00A0.
        assertEquals("a <b> \u00e9t\u00e9 A&B &unknown; \u00a0",
                HTMLEscaper.unescape("a &lt;b&gt; &eacute;t&#233; &#x41;&amp;B &unknown; &nbsp;"));
    }

    /**
     * Message text goes into a record and back in the configured encoding; a record that cannot
     * read is a parse error.
     */
    @Test
    public void messagesThroughStreamableRecords() throws Exception {
        Properties p = new Properties();
        p.setProperty("encoding", "ISO-8859-1");
        TextRecord rec = new TextRecord();
        assertSame(rec, MessageUtility.extract("\u00e9t\u00e9", rec, p));
        // ISO-8859-1 takes one byte per character, so the three characters become 3 bytes.
        assertEquals(3, rec.data.length);
        assertEquals("\u00e9t\u00e9", MessageUtility.formatString(rec, p));
        try {
            // IndexedRecordImpl does not implement Streamable, so extract has no way to read the
            // text into it and must fail.
            MessageUtility.extract("x", new IndexedRecordImpl(), p);
            fail("record without reader accepted");
        } catch (ParseException x) {
        }
    }

    /**
     * Builds one activation-config property from a name and a value.
     */
    static ActivationConfigProperty property(String name, String value) {
        ActivationConfigProperty p = new ActivationConfigProperty();
        p.setActivationConfigPropertyName(name);
        p.setActivationConfigPropertyValue(value);
        return p;
    }

    /**
     * Setter targets for activationConfigValues; timeout starts at 30 so the test can see that the
     * empty value was not applied.
     */
    public static class Spec {
        String destination;
        int maxSessions;
        Boolean durable;
        long timeout = 30;

        public String getDestination() {
            return destination;
        }

        public void setDestination(String d) {
            destination = d;
        }

        public int getMaxSessions() {
            return maxSessions;
        }

        public void setMaxSessions(int m) {
            maxSessions = m;
        }

        public Boolean getDurable() {
            return durable;
        }

        public void setDurable(Boolean d) {
            durable = d;
        }

        public long getTimeout() {
            return timeout;
        }

        public void setTimeout(long t) {
            timeout = t;
        }
    }

    /**
     * Holds the record body as raw bytes: read takes everything from the stream and write sends it
     * back unchanged, which lets the test check the encoded length.
     */
    public static class TextRecord implements Record, Streamable {
        byte[] data;
        String name;
        String description;

        public void read(InputStream in) throws IOException {
            data = in.readAllBytes();
        }

        public void write(OutputStream out) throws IOException {
            out.write(data);
        }

        public String getRecordName() {
            return name;
        }

        public void setRecordName(String n) {
            name = n;
        }

        public String getRecordShortDescription() {
            return description;
        }

        public void setRecordShortDescription(String d) {
            description = d;
        }

        public Object clone() {
            return this;
        }
    }

    public static class IndexedRecordImpl extends ArrayList implements IndexedRecord {
        public String getRecordName() {
            return null;
        }

        public void setRecordName(String n) {
        }

        public String getRecordShortDescription() {
            return null;
        }

        public void setRecordShortDescription(String d) {
        }
    }
}
