package zenvizo.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.AccessException;
import java.rmi.ServerException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

import org.junit.After;
import org.junit.Test;

import hello.HelloHome;
import zenvizo.jms.FSQueueConnectionFactory;
import zenvizo.server.deploy.runtime.DeployedObject;
import zenvizo.server.system.deploy.Deployment;
import zenvizo.server.system.deploy.DeploymentHome;
import zenvizo.util.LogRecord;

/**
 * Starts the server in a child JVM as the README does, on a copy of the shipped home base/ with
 * one application (the bean of package hello) deployed through the deployment bean, calls a system bean over JRMP
 * and ACP, sees the application bean refused for want of a licence, sends and receives a message through
 * the file JMS broker, fetches a page from Tomcat and stops the server.
 */
public class BootTest {

	Process server;
	Path dir;

	@After
	public void stop() throws Exception {
		if (server != null && server.isAlive()) {
			server.destroyForcibly();
			server.waitFor(30, TimeUnit.SECONDS);
		}
		if (dir != null)
			try (Stream<Path> files = Files.walk(dir)) {
				files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
	}

	private Process start(boolean withBase) throws IOException {
		dir = Files.createTempDirectory("zenvizo-boot");
		copy(new File("base").toPath(), dir.resolve("base"));
		String project = new File(".").getAbsolutePath();
		List<String> cmd = new ArrayList<String>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"--add-exports", "java.rmi/sun.rmi.server=ALL-UNNAMED",
				"--add-exports", "java.rmi/sun.rmi.transport=ALL-UNNAMED",
				"-cp", project + "/target/classes:" + project + "/target/lib/*"));
		if (withBase) {
			cmd.add("-Dzenvizo.base=base");
			cmd.add("-Dzenvizo.home=base");
		}
		cmd.add("zenvizo.server.Boot");
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir.toFile());
		pb.redirectOutput(dir.resolve("stdout.txt").toFile());
		pb.redirectError(dir.resolve("stderr.txt").toFile());
		return pb.start();
	}

	private static void copy(Path from, Path to) throws IOException {
		Files.walk(from).forEach(p -> {
			try {
				Path t = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p))
					Files.createDirectories(t);
				else
					Files.copy(p, t);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		});
	}

	private String stderr() throws IOException {
		return new String(Files.readAllBytes(dir.resolve("stderr.txt")), StandardCharsets.UTF_8);
	}

	private void waitFor(String line, long seconds) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000;
		while (!stderr().contains(line)) {
			if (!server.isAlive() || System.currentTimeMillis() > end)
				fail("no '" + line + "' in:\n" + stderr());
			Thread.sleep(200);
		}
	}

	/** The application: its descriptors under hello-app and the compiled package hello in ejb/. */
	private static byte[] archive() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (JarOutputStream jar = new JarOutputStream(bytes)) {
			Path app = new File("target/test-classes/hello-app").toPath();
			Path classes = new File("target/test-classes/hello").toPath();
			for (Path[] from : new Path[][] { { app, null }, { classes, Paths.get("ejb/hello") } })
				try (Stream<Path> files = Files.walk(from[0])) {
					for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
						Path name = from[0].relativize(f);
						jar.putNextEntry(new JarEntry((from[1] == null ? name : from[1].resolve(name)).toString()));
						jar.write(Files.readAllBytes(f));
					}
				}
		}
		return bytes.toByteArray();
	}

	@Test
	public void serverBootsServesAndStops() throws Exception {
		server = start(true);
		waitFor("=> Zenvizo started in", 120);
		waitFor("=> Tomcat started in", 120);

		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "zenvizo.client.ClientInitialContextFactory");
		env.put(Context.PROVIDER_URL, "jbrmi://127.0.0.1:11099");
		env.put(Context.SECURITY_PRINCIPAL, "admin");
		env.put(Context.SECURITY_CREDENTIALS, "admin");
		Context naming = new InitialContext(env);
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
		// listed in modules.xml, its proxies are generated and its home is bound, but its bean
		// needs a licence, which is never granted.
		byte[] archive = archive();
		String tx = deployment.beginTransaction();
		DeployedObject module = new DeployedObject();
		module.setType("application");
		module.setPath("apps/hello");
		deployment.startCommand(module, "put");
		deployment.write(archive, 0, archive.length);
		deployment.endCommand("commit");
		deployment.endTransaction(tx, "commit");
		assertTrue(String.join("", deployment.getDeployedModulesAsString()).contains("apps/hello"));
		HelloHome hello = (HelloHome) PortableRemoteObject.narrow(naming.lookup("hello/Hello"), HelloHome.class);
		try {
			hello.create().greet("world");
			fail("application bean called without a licence");
		} catch (ServerException refused) {
			assertTrue(refused.getCause() instanceof AccessException);
			assertEquals(LogRecord.getServerString("security.license-overflow"),
					refused.getCause().getMessage().split(";")[0]);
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

		server.destroy();
		assertTrue("server did not end", server.waitFor(60, TimeUnit.SECONDS));
		assertTrue(stderr().contains("Zenvizo EJB server stopped"));
	}

	@Test
	public void startWithoutBaseExitsWithOne() throws Exception {
		server = start(false);
		assertTrue(server.waitFor(60, TimeUnit.SECONDS));
		assertEquals(1, server.exitValue());
	}
}
