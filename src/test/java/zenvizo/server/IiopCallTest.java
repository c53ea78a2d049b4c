package zenvizo.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.rmi.PortableRemoteObject;

import org.junit.After;
import org.junit.Test;

import hello.HelloHome;
import hello.ItemHome;

/**
 * The server started as the README does, on a copy of the shipped home base/ with the test
 * application listed in modules.xml: its bean is looked up over IIOP in the name server of
 * conf/server.xml's cos-object-registry, as the README tells a client, and called.
 */
public class IiopCallTest {

	ServerProcess server;

	@After
	public void stop() throws Exception {
		if (server != null)
			server.close();
	}

	@Test
	public void beanCalledOverIiop() throws Exception {
		server = new ServerProcess();
		server.installApplication();
		server.boot();
		Context naming = naming();
		HelloHome hello = (HelloHome) PortableRemoteObject.narrow(naming.lookup("hello/Hello"), HelloHome.class);
		assertEquals("Hello iiop", hello.create().greet("iiop"));
		try {
			naming.lookup("hello/Nobody");
			fail("unknown name found");
		} catch (NameNotFoundException expected) {
		}
	}

	@Test
	public void entityFoundOverIiop() throws Exception {
		server = new ServerProcess();
		server.installApplication();
		Path ea = server.base("apps/hello/META-INF/zenvizo-ea.xml");
		Files.write(ea, new String(Files.readAllBytes(ea), StandardCharsets.UTF_8).replace("<jndi-name>hello/Item</jndi-name>",
				"<jndi-name>hello/Item</jndi-name><protocol>iiop</protocol>").getBytes(StandardCharsets.UTF_8));
		server.boot();
		ItemHome items = (ItemHome) PortableRemoteObject.narrow(naming().lookup("hello/Item"), ItemHome.class);
		items.create("v1", 5);
		assertEquals(5, items.findByPrimaryKey("v1").getQty());
	}

	static Context naming() throws Exception {
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "org.glassfish.jndi.cosnaming.CNCtxFactory");
		env.put(Context.PROVIDER_URL, "iiop://127.0.0.1:11050");
		return new InitialContext(env);
	}
}
