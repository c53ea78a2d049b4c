package zenvizo.convert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import zenvizo.server.deploy.ContainerTransaction;
import zenvizo.server.deploy.EjbMethod;
import zenvizo.server.deploy.MethodPermission;
import zenvizo.server.deploy.runtime.JakartaContext;
import zenvizo.server.deploy.runtime.JakartaRsc;
import zenvizo.server.deploy.runtime.LoginConfigEntry;

/**
 * XML binding of the deployment descriptors and configuration beans: XMLJava reading, JavaXML
 * writing.
 */
public class XMLBindingTest {

    /**
     * Attributes and elements alike, unknown names skipped, single occurrences as one-element
     * arrays, empty elements as "" or as a new bean, the child class from the setter when no
     * package is configured.
     */
    @Test
    public void readingRules() {
        String xml = "<method-permission id='mp1'>"
                + "<!-- comment --><description>all</description><unchecked/>"
                + "<method ejb-name='Teller'><method-name>pay</method-name><method-params/>"
                + "<distributable/></method>"
                + "<method><ejb-name>Teller</ejb-name><method-name>\n  pay\n</method-name>"
                + "<method-params><method-param>int</method-param></method-params></method>"
                + "</method-permission>";

        MethodPermission mp = (MethodPermission) new XMLJava().convert(xml, new MethodPermission());

        assertEquals("all", mp.getDescription());
        assertEquals("", mp.getUnchecked());
        assertArrayEquals(new String[] { "public" }, mp.getRoleName());
        EjbMethod[] m = mp.getMethod();
        assertEquals(2, m.length);
        assertEquals("Teller", m[0].getEjbName());
        assertNotNull(m[0].getMethodParams());
        assertNull(m[0].getMethodParams().getMethodParam());
        assertEquals("pay", m[1].getMethodName());
        assertArrayEquals(new String[] { "int" }, m[1].getMethodParams().getMethodParam());
    }

    /**
     * With class comments the class written is the class read back, for the root (no target) and
     * for a subclass in a property of a wider type; maps keep their entries.
     */
    @Test
    public void classCommentsAndMapsRoundTrip() {
        LoginConfigEntry lce = new LoginConfigEntry();
        lce.setName("ldap");
        lce.setLoginModuleClass("zenvizo.server.security.LdapModule");
        lce.setControlFlag("SUFFICIENT");
        lce.setAutoEnable(false);
        lce.getOptions().put("userBase", "ou=people, o=<acme>");
        lce.getOptions().put("cacheTimeout", "60");
        Holder h = new Holder();
        h.setPart(new Special("outer", 3));
        h.setEntry(lce);

        String xml = (String) new JavaXML().convert(h);
        Holder back = (Holder) new XMLJava().convert(xml, null);

        assertEquals(Special.class, back.getPart().getClass());
        assertEquals(3, ((Special) back.getPart()).getLevel());
        LoginConfigEntry e = back.getEntry();
        assertEquals("SUFFICIENT", e.getControlFlag());
        assertFalse(e.getAutoEnable());
        assertEquals(lce.getOptions(), e.getOptions());
    }

    /**
     * Only get/set pairs are written, not those of transient or static fields nor excluded names;
     * null values only with generate-all. A reference back to an enclosing bean is left out.
     */
    @Test
    public void writingRules() {
        Conf c = new Conf();
        c.setName("a<b");
        c.setPath("/tmp/x");
        c.setLastModified(42L);
        c.setSelf(c);

        JavaXML conv = new JavaXML();
        conv.setFormat("class-comments=false");
        conv.setFormat("xml-header=false");
        String xml = (String) conv.convert(c);
        assertEquals("<conf>\n  <name>a&lt;b</name>\n  <last-modified>42</last-modified>\n</conf>\n",
                xml.replace(System.getProperty("line.separator"), "\n"));

        conv.setFormat("generate-all=true");
        conv.setFormat("condensed=true");
        conv.setFormat("exclude=name");
        conv.setFormat("new-line=false");
        assertEquals("<conf><last-modified>42</last-modified><note/></conf>", conv.convert(c));

        // a control character that XML 1.0 cannot hold is left out, so the text still reads back
        c.setName("a\u0001b");
        assertEquals("ab", ((Conf) new XMLJava().convert((String) new JavaXML().convert(c), new Conf())).getName());
    }

    /**
     * A document that is not well formed, and a value a setter rejects, fail as unchecked
     * exceptions.
     */
    @Test
    public void errorsAreUnchecked() {
        try {
            new XMLJava().convert("<container-transaction><trans-attribute>Required"
                    + "</container-transaction>", new ContainerTransaction());
            fail("malformed document accepted");
        } catch (IllegalArgumentException x) {
            assertTrue(x.getMessage(), x.getMessage().contains("line 1"));
        }
        try {
            new XMLJava().convert("<container-transaction><trans-attribute>Sometimes"
                    + "</trans-attribute></container-transaction>", new ContainerTransaction());
            fail("rejected value accepted");
        } catch (IllegalArgumentException x) {
            assertEquals("Sometimes", x.getMessage());
        }
    }

    /**
     * A Tomcat context document built by JakartaContext is written through toXML and parsed back
     * with XMLJava.parse; the empty path of a root context stays.
     */
    @Test
    public void tomcatContextWritesAndReads() {
        JakartaContext ctx = new JakartaContext();
        ctx.setPath("");
        ctx.setDocBase("/srv/web & co");
        ctx.setJakartaRsc(new JakartaRsc[] {
            new JakartaRsc("jdbc/bank", "Container", "javax.sql.DataSource", "jca/bank", "sa", null) });

        String xml = ctx.toString();
        assertTrue(xml, xml.startsWith("<Context "));
        assertTrue(xml, xml.contains(" path=\"\""));

        JakartaContext back = new JakartaContext(ctx.save(xml));
        assertEquals("", back.getPath());
        assertEquals("/srv/web & co", back.getDocBase());
        assertEquals(1, back.getJakartaRsc().length);
        assertEquals("jca/bank", back.getJakartaRsc()[0].getLocation());
        assertEquals("sa", back.getJakartaRsc()[0].getPrincipal());
    }

    public static class Holder {
        Part part;
        LoginConfigEntry entry;

        public Part getPart() {
            return part;
        }

        public void setPart(Part p) {
            part = p;
        }

        public LoginConfigEntry getEntry() {
            return entry;
        }

        public void setEntry(LoginConfigEntry e) {
            entry = e;
        }
    }

    public static class Part {
        String name;

        public String getName() {
            return name;
        }

        public void setName(String n) {
            name = n;
        }
    }

    public static class Special extends Part {
        int level;

        public Special() {
        }

        Special(String name, int level) {
            this.name = name;
            this.level = level;
        }

        public int getLevel() {
            return level;
        }

        public void setLevel(int l) {
            level = l;
        }
    }

    public static class Conf {
        static Map registry = new HashMap();
        String name;
        transient String path;
        long lastModified;
        String note;
        Conf self;

        public String getName() {
            return name;
        }

        public void setName(String n) {
            name = n;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String p) {
            path = p;
        }

        public long getLastModified() {
            return lastModified;
        }

        public void setLastModified(long l) {
            lastModified = l;
        }

        public String getNote() {
            return note;
        }

        public void setNote(String n) {
            note = n;
        }

        public Map getRegistry() {
            return registry;
        }

        public void setRegistry(Map m) {
            registry = m;
        }

        public String getComputed() {
            return name + "!";
        }

        public Conf getSelf() {
            return self;
        }

        public void setSelf(Conf c) {
            self = c;
        }
    }
}
