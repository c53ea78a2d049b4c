/*
 * Boots a server whose conf/server.xml gains an external-config running
 * zenvizo.server.HsqldbLauncher on port 14002 with database zenvizo. Its conf/resources.xml moves
 * the JDBC URL from the file database to that network server. The test then expects HSQLDB connect
 * OK on stderr.
 */
package zenvizo.server;

import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Test;

/**
 * The server started with the HSQLDB launcher as an external plugin serving the repository.
 */
public class RepositoryPluginTest {

	ServerProcess server;

	@After
	public void stop() throws Exception {
		// server stays null if the ServerProcess constructor threw, and then close is skipped.
		if (server != null)
			server.close();
	}

	@Test
	public void bootsOnServedRepository() throws Exception {
		server = new ServerProcess();
		// The element is inserted in place of the closing root tag, so it becomes the root's last
		// child.
		edit(server.base("conf/server.xml"), "</zenvizo-server>", "<external-config>"
				+ "<implementation>zenvizo.server.HsqldbLauncher</implementation><auto-enable>true</auto-enable>"
				+ "<pause>30000</pause><config-property><config-property-name>port</config-property-name>"
				+ "<config-property-type>java.lang.Integer</config-property-type><config-property-value>14002</config-property-value></config-property>"
				+ "<config-property><config-property-name>database</config-property-name>"
				+ "<config-property-value>zenvizo</config-property-value></config-property></external-config></zenvizo-server>");
		edit(server.base("conf/resources.xml"), "jdbc:hsqldb:file:zenvizo", "jdbc:hsqldb:hsql://127.0.0.1:14002/zenvizo");
		server.boot();
		assertTrue(server.stderr().contains("HSQLDB connect OK"));
	}

	/**
	 * Replaces each occurrence of from. If from is absent, the file is written back unchanged.
	 */
	static void edit(Path file, String from, String to) throws Exception {
		String s = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
		Files.write(file, s.replace(from, to).getBytes(StandardCharsets.UTF_8));
	}
}
