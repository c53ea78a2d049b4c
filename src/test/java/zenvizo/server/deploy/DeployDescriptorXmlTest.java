package zenvizo.server.deploy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import zenvizo.convert.BinaryHex;
import zenvizo.convert.JavaXML;
import zenvizo.server.deploy.runtime.EJBInputStream;
import zenvizo.server.deploy.runtime.EnterpriseApplication;
import zenvizo.server.deploy.runtime.RtEjb;
import zenvizo.server.deploy.runtime.RtEjbJar;

/**
 * Descriptors read through DeployDescriptor (FastObjectLoader, XMLJava) and written with JavaXML.
 */
public class DeployDescriptorXmlTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * An ejb-jar.xml with a session and an entity bean is read by DeployDescriptor into an EjbJar,
     * and JavaXML, set up as DeployDescriptor.save sets it, writes the same content back.
     */
    @Test
    public void ejbJarReadsIntoBeansAndWritesBack() throws Exception {
        byte[] original;
        InputStream in = getClass().getResourceAsStream("ejb-jar.xml");
        try {
            original = in.readAllBytes();
        } finally {
            in.close();
        }
        File module = tmp.newFolder("bank");
        new File(module, "META-INF").mkdir();
        Files.write(new File(module, "META-INF/ejb-jar.xml").toPath(), original);

        EjbJar jar = (EjbJar) DeployDescriptor.load(null, module.getPath(), "ejb-jar.xml");

        Session teller = jar.getEnterpriseBeans().getSession()[0];
        assertTrue(teller.isStateless());
        assertEquals("Teller & cashier", teller.getDescription());
        assertEquals(Integer.valueOf(5000), teller.getEnvEntry()[0].getEnvEntryValue());
        Entity account = (Entity) jar.getEjb("Account");
        assertSame(jar, account.getJar());
        assertEquals("Container", account.getPersistenceType());
        assertEquals("balance", account.getCmpField()[1].getFieldName());
        EjbMethod m = jar.getAssemblyDescriptor().getContainerTransaction()[0].getMethod()[0];
        assertArrayEquals(new String[] { "double" }, m.getMethodParams().getMethodParam());
        assertArrayEquals(new String[] { "teller" },
                jar.getAssemblyDescriptor().getMethodPermission()[0].getRoleName());

        JavaXML conv = new JavaXML();
        conv.setFormat("allow-java-encodings=false");
        conv.setFormat("class-comments=false");
        String written = (String) conv.convert(jar);

        assertTrue(written.startsWith("<?xml version=\"1.0\" encoding=\""));
        assertEquals(canonical(new String(original, "UTF-8")), canonical(written));
    }

    /**
     * Target module ids carry 10 bytes as 20 hex characters, which getTargetModuleId and
     * deleteTargetModuleId count on.
     */
    @Test
    public void targetModuleIds() {
        String id = DeployDescriptor.createTargetModuleId();
        assertEquals(29, id.length());
        String path = "apps/" + id + "/ejb";
        assertEquals(id, DeployDescriptor.getTargetModuleId(path));
        assertEquals("apps/ejb", DeployDescriptor.deleteTargetModuleId(path));
        assertNotEquals(id, DeployDescriptor.createTargetModuleId());
        assertEquals("0AFF01", BinaryHex.convert(new byte[] { 10, -1, 1 }));
        assertEquals("01FF0A", BinaryHex.convertReverse(new byte[] { 10, -1, 1 }));
    }

    /** Counts that differ only in bits 4 to 7 give different ids. */
    @Test
    public void targetModuleIdKeepsLowCountByte() {
        DeployDescriptor.count = 0x30;
        assertEquals("30", DeployDescriptor.createTargetModuleId().substring(9, 11));
    }

    /** Moving a 2.1 bean's message-destination-refs back to 2.0 keeps its resource-env-refs. */
    @Test
    public void downgradeKeepsResourceEnvRefs() {
        ResourceEnvRef audit = new ResourceEnvRef();
        audit.setResourceEnvRefName("jms/Audit");
        MessageDestinationRef orders = new MessageDestinationRef();
        orders.setMessageDestinationRefName("jms/Orders");
        MessageDriven md = new MessageDriven();
        md.setResourceEnvRef(new ResourceEnvRef[] { audit });
        md.setMessageDestinationRef(new MessageDestinationRef[] { orders });
        md.forceSpecVersion("2.1", "2.0");
        assertEquals(2, md.getResourceEnvRef().length);
        assertSame(audit, md.getResourceEnvRef()[0]);
    }

    /** An env entry without a value is listed with an empty value. */
    @Test
    public void envEntryWithoutValueIsListed() {
        EnvEntry limit = new EnvEntry();
        limit.setEnvEntryName("limit");
        assertEquals("limit=,", EnvEntry.toString(new EnvEntry[] { limit }));
    }

    /**
     * A passivated stateful bean is read back through EJBInputStream with its jar's loader; its
     * state may hold arrays.
     */
    @Test
    public void storedBeanStateWithAnArrayReadsBack() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(new String[] { "a" });
        }
        Object back = new EJBInputStream(new ByteArrayInputStream(bytes.toByteArray()),
                getClass().getClassLoader()).readObject();
        assertArrayEquals(new String[] { "a" }, (String[]) back);
    }

    /** A web module's login config, form login config included, serializes as its WebApp does. */
    @Test
    public void formLoginConfigSerializes() throws Exception {
        LoginConfig login = new LoginConfig();
        login.setAuthMethod("FORM");
        login.setFormLoginConfig(new FormLoginConfig());
        try (ObjectOutputStream out = new ObjectOutputStream(new ByteArrayOutputStream())) {
            out.writeObject(login);
        }
    }

    /**
     * A jar reloaded into its application takes over the JNDI names of the jar it replaces.
     */
    @Test
    public void replacedJarOwnsItsJndiNames() throws Exception {
        RtEjbJar old = ejbJar(), upd = ejbJar();
        EnterpriseApplication ea = new EnterpriseApplication();
        ea.setRtEjbJar(new RtEjbJar[] { old });
        ea.replace(old, upd);
        assertSame(upd.getRtEjb()[0], ea.getJndiRtServerObject("hello/Hello"));
    }

    static RtEjbJar ejbJar() {
        RtEjb ejb = new RtEjb();
        ejb.setEjbName("Hello");
        ejb.setJndiName("hello/Hello");
        RtEjbJar jar = new RtEjbJar();
        jar.setRtEjb(new RtEjb[] { ejb });
        return jar;
    }

    /**
     * Element tree as text with sibling elements ordered by name (same names keep their order),
     * text trimmed, comments and attributes left out: the descriptor's namespace, schema and
     * version attributes name no bean property.
     */
    static String canonical(String xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        f.setIgnoringComments(true);
        Element root = f.newDocumentBuilder().parse(new InputSource(new StringReader(xml)))
                .getDocumentElement();
        StringBuilder sb = new StringBuilder();
        canonical(root, sb);
        return sb.toString();
    }

    static void canonical(Element e, StringBuilder sb) {
        sb.append('<').append(e.getLocalName()).append('>');
        List children = new ArrayList();
        StringBuilder text = new StringBuilder();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE)
                children.add(n);
            else if (n.getNodeType() == Node.TEXT_NODE)
                text.append(n.getNodeValue());
        }
        sb.append(text.toString().trim());
        Collections.sort(children, new Comparator() {
            public int compare(Object a, Object b) {
                return ((Node) a).getLocalName().compareTo(((Node) b).getLocalName());
            }
        });
        for (int i = 0; i < children.size(); i++)
            canonical((Element) children.get(i), sb);
        sb.append("</").append(e.getLocalName()).append('>');
    }
}
