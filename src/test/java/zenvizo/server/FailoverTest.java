package zenvizo.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.After;
import org.junit.Test;

import zenvizo.server.system.deploy.DeploymentHome;

/**
 * The two servers of the ring of base/conf/cluster.xml in child JVMs, each on its own copy of
 * base/ as the README starts them: the master runs and the standby waits; once the master is
 * stopped, the standby boots.
 */
public class FailoverTest {

	ServerProcess master, standby;

	@After
	public void stop() throws Exception {
		for (ServerProcess s : new ServerProcess[] { master, standby })
			if (s != null)
				s.close();
	}

	@Test
	public void standbyBootsWhenTheMasterStops() throws Exception {
		// The master's copy has its ports moved, so the standby later answers on the shipped ones.
		master = ring(true).start(true, "-Dzenvizo.name=a");
		master.waitFor("=> Tomcat started in", 120);
		standby = ring(false).start(true, "-Dzenvizo.name=b");
		for (int i = 0; !status(11501, "admin:admin").contains("Active Zenvizo : a"); i++) {
			assertTrue("no ring:\n" + standby.stderr(), i < 150);
			Thread.sleep(200);
		}
		assertTrue(status(11500, "admin:admin").contains("Active Zenvizo : RUNNING"));
		assertEquals("401", status(11500, "admin:bad"));
		assertFalse(standby.stderr().contains("Zenvizo started"));

		master.process.destroy();
		standby.waitFor("=> Tomcat started in", 120);
		DeploymentHome home = (DeploymentHome) ServerProcess.naming("admin", "admin").lookup("mgmt/Deploy");
		assertTrue(String.join("", home.create().getDeployedModulesAsString()).contains("zenvizo/server/system"));
	}

	@Test
	public void stopOfAnotherServerLeavesTheLocalOneRunning() throws Exception {
		master = ring(false).start(true, "-Dzenvizo.name=a");
		master.waitFor("=> Tomcat started in", 120);
		for (int i = 0; !status(11500, "admin:admin").contains("Active Zenvizo : RUNNING"); i++) {
			assertTrue("not running:\n" + master.stderr(), i < 150);
			Thread.sleep(200);
		}
		assertFalse(get(11500, "stop?b@127.0.0.1:11501", "admin:admin").contains("Zenvizo EJB server stopped"));
		assertTrue(status(11500, "admin:admin").contains("Active Zenvizo : RUNNING"));
	}

	/** A copy of base/ whose server.xml names the ring, with every port of conf/*.xml moved if asked. */
	static ServerProcess ring(boolean movePorts) throws IOException {
		ServerProcess s = new ServerProcess();
		for (File f : s.base("conf").toFile().listFiles()) {
			String xml = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)
					.replace("<tomcat-config>", "<fail-over-config>conf/cluster.xml</fail-over-config><tomcat-config>");
			if (movePorts)
				xml = xml.replaceAll("\\b1(1099|4100|8005|8080|8090|8443|4200)\\b", "2$1");
			Files.write(f.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		}
		return s;
	}

	/** The fail-over status page, or the status code when it is refused; "" while nothing listens. */
	static String status(int port, String login) throws IOException {
		return get(port, "status", login);
	}

	/** The answer of the fail-over management to a command, as status gives it. */
	static String get(int port, String command, String login) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/" + command).openConnection();
		c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(login.getBytes()));
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (ConnectException x) {
			return "";
		} catch (IOException x) {
			return "" + c.getResponseCode();
		}
	}
}
