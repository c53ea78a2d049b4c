package zenvizo.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.util.concurrent.TimeUnit;

import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.Context;
import javax.rmi.PortableRemoteObject;

import org.junit.After;
import org.junit.Test;

import hello.HelloHome;
import zenvizo.jms.FSQueueConnectionFactory;
import zenvizo.server.deploy.runtime.DeployedObject;
import zenvizo.server.system.deploy.Deployment;
import zenvizo.server.system.deploy.DeploymentHome;

/**
 * Starts the server in a child JVM as the README does, on a copy of the shipped home base/ with
 * one application (the bean of package hello) deployed through the deployment bean, calls a system bean over JRMP
 * and ACP, the application bean over JRMP and sees it refused over ACP for want of a licence, sends and receives a message through
 * the file JMS broker, fetches a page from Tomcat and stops the server.
 */
public class BootTest {

	ServerProcess server;

	@After
	public void stop() throws Exception {
		if (server != null)
			server.close();
	}

	@Test
	public void serverBootsServesAndStops() throws Exception {
		server = new ServerProcess().boot();
		Context naming = ServerProcess.naming("admin", "admin");
		Deployment deployment = ((DeploymentHome) naming.lookup("mgmt/Deploy")).create();
		assertTrue(String.join("", deployment.getDeployedModulesAsString()).contains("zenvizo/server/system"));

		// The same bean over ACP: a reply, then an application exception coming back.
		Deployment overAcp = ((DeploymentHome) naming.lookup("acp/mgmt/Deploy")).create();
		assertTrue(String.join("", overAcp.getDeployedModulesAsString()).contains("zenvizo/server/system"));
		try {
			overAcp.startCommand(null, "nosuchcommand");
			fail("unknown command accepted");
		} catch (IllegalArgumentException expected) {
		}

		// An application archive deployed through the deployment bean: once committed it is
		// listed in modules.xml, its proxies are generated and its home is bound; its bean answers
		// over JRMP, and over ACP needs a licence, which is never granted.
		byte[] archive = ServerProcess.archive();
		String tx = deployment.beginTransaction();
		DeployedObject module = new DeployedObject();
		module.setType("application");
		module.setPath("apps/hello");
		deployment.startCommand(module, "put");
		deployment.write(archive, 0, archive.length);
		deployment.endCommand("commit");
		// a listing taken before the commit leaves the queued deployment as it is
		DeployedObject libs = new DeployedObject();
		libs.setType("library");
		libs.setName("libs");
		deployment.startCommand(libs, "list");
		deployment.endCommand("commit");
		deployment.endTransaction(tx, "commit");
		assertTrue(String.join("", deployment.getDeployedModulesAsString()).contains("apps/hello"));
		HelloHome hello = (HelloHome) PortableRemoteObject.narrow(naming.lookup("hello/Hello"), HelloHome.class);
		assertEquals("Hello world", hello.create().greet("world"));
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(new URLClassLoader(
				new URL[] { server.base("apps/hello/ejb").toUri().toURL() }, loader));
		try {
			((HelloHome) naming.lookup("acp/hello/Hello")).create().greet("world");
			fail("application bean called over ACP without a licence");
		} catch (RemoteException refused) {
			assertTrue(refused.getMessage(), refused.getMessage().startsWith("license refused"));
		} finally {
			Thread.currentThread().setContextClassLoader(loader);
		}

		// The file JMS broker of conf/jeefs.xml: a message sent to its queue comes back.
		QueueConnection jms = new FSQueueConnectionFactory("127.0.0.1", 11099, "jeefs")
				.createQueueConnection("admin", "admin");
		QueueSession session = jms.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
		Queue queue = session.createQueue("queue1");
		session.createSender(queue).send(session.createTextMessage("ping"));
		jms.start();
		assertEquals("ping", ((TextMessage) session.createReceiver(queue).receive(5000)).getText());
		jms.close();

		HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:18080/").openConnection();
		assertEquals(200, http.getResponseCode());
		try (InputStream in = http.getInputStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("Zenvizo"));
		}

		server.process.destroy();
		assertTrue("server did not end", server.process.waitFor(60, TimeUnit.SECONDS));
		assertTrue(server.stderr().contains("Zenvizo EJB server stopped"));
	}

	@Test
	public void startWithoutBaseExitsWithOne() throws Exception {
		server = new ServerProcess().start(false);
		assertTrue(server.process.waitFor(60, TimeUnit.SECONDS));
		assertEquals(1, server.process.exitValue());
	}
}
