package zenvizo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.junit.Test;

import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.runtime.PropertyComparator;

public class UtilRulesTest {

	/**
	 * A configured password encrypted with its "WL" mark is used in clear; a plain value, which
	 * does not decrypt, is used as written.
	 */
	@Test
	public void encryptedPasswordOfConfigProperty() {
		String stored = Cipher.crypt("WL", "WLs3cret");
		assertFalse(stored.contains("s3cret"));
		assertEquals("s3cret", ConfigProperty.getValue("password", new ConfigProperty[] { password(stored) }));
		assertEquals("s3cret", ConfigProperty.getValue("password", new ConfigProperty[] { password("s3cret") }));
		assertEquals("WLs3cret", Cipher.decrypt("WL", stored));
		try {
			Cipher.decrypt("other", stored);
			throw new AssertionError("decrypted with another key");
		} catch (UnsupportedOperationException expected) {
		}
	}

	/** The parts of naming, file and endpoint URLs, and the URL rebuilt with a user. */
	@Test
	public void urlParts() throws Exception {
		URLParser u = new URLParser("iiop://node1:1050/ejb/Orders");
		assertEquals("iiop", u.getProtocol());
		assertEquals("node1", u.getHost());
		assertEquals(1050, u.getPort());
		assertEquals("ejb/Orders", u.getFile());
		u.setHost("localhost");
		assertEquals("iiop://localhost:1050", u.getAccessPoint());
		assertEquals("/opt/lib/x.jar", new URLParser("file:/opt/lib/x.jar").getFile());
		assertEquals("lib/x.jar", new URLParser("file:lib/x.jar").getFile());
		assertTrue(new URLParser("aap://host").getPort() <= 0);
		URLParser ftp = new URLParser("ftp://files.example/in");
		ftp.setUser("bob");
		assertEquals("ftp://bob@files.example/in", ftp.toString());
		URLParser rmi = new URLParser("rmi://h:1099/");
		rmi.setProtocol("jbrmi");
		assertEquals("jbrmi://h:1099/", rmi.toString());
	}

	/**
	 * Names with '/' are bound in subdirectories of this class, so Environment rebuilds the tree as
	 * NameBind builds it.
	 */
	@Test
	public void directoryBindsPaths() throws Exception {
		Directory env = new Directory("");
		env.bind("mail/smtp/host", "localhost");
		env.bind("limit", Integer.valueOf(3));
		Map top = entries(env);
		assertEquals(Integer.valueOf(3), top.get("limit"));
		Directory mail = (Directory) top.get("mail");
		Directory smtp = (Directory) entries(mail).get("smtp");
		assertEquals("localhost", entries(smtp).get("host"));
	}

	/** Properties sort by name, a null name first, whatever their order. */
	@Test
	public void propertyTextIgnoresOrder() {
		ConfigProperty a = prop("a", "1");
		ConfigProperty b = prop("b", "2");
		ConfigProperty n = prop(null, "0");
		assertEquals("null=0,a=1,b=2,", PropertyComparator.toString(new ConfigProperty[] { b, n, a }));
	}

	private static Map entries(Directory d) {
		Map m = new HashMap();
		for (Iterator it = d.listBindings(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			m.put(e.getKey(), e.getValue());
		}
		return m;
	}

	private static ConfigProperty password(String value) {
		ConfigProperty cp = prop("password", value);
		cp.setConfigPropertyType("java.lang.String");
		return cp;
	}

	private static ConfigProperty prop(String name, String value) {
		ConfigProperty cp = new ConfigProperty();
		cp.setConfigPropertyName(name);
		cp.setConfigPropertyValue(value);
		return cp;
	}
}
