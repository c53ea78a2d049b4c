package zenvizo.server;

import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Test helper: the server started in a child JVM as the README does, on a copy of the shipped
 * home base/ in a temporary folder (which a test may change before start), and removed on close.
 */
public class ServerProcess implements AutoCloseable {

	public final Path dir;
	public Process process;

	public ServerProcess() throws IOException {
		dir = Files.createTempDirectory("zenvizo-boot");
		copy(new File("base").toPath(), dir.resolve("base"));
	}

	/** The copied home's path of a file or folder. */
	public Path base(String name) {
		return dir.resolve("base").resolve(name);
	}

	/** Starts Boot in the temporary folder, with the home set unless withBase is false. */
	public ServerProcess start(boolean withBase, String... jvmArgs) throws IOException {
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
		cmd.addAll(Arrays.asList(jvmArgs));
		cmd.add("zenvizo.server.Boot");
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir.toFile());
		pb.redirectOutput(dir.resolve("stdout.txt").toFile());
		pb.redirectError(dir.resolve("stderr.txt").toFile());
		process = pb.start();
		return this;
	}

	/**
	 * Starts the server and waits until the server and Tomcat say they are started, and Tomcat's own
	 * thread, after that message, has opened the connector.
	 */
	public ServerProcess boot() throws Exception {
		start(true);
		waitFor("=> Zenvizo started in", 120);
		waitFor("=> Tomcat started in", 120);
		for (long end = System.currentTimeMillis() + 60000;; Thread.sleep(200))
			try (Socket socket = new Socket("127.0.0.1", 18080)) {
				return this;
			} catch (IOException notYet) {
				if (System.currentTimeMillis() > end)
					throw notYet;
			}
	}

	public String stderr() throws IOException {
		return new String(Files.readAllBytes(dir.resolve("stderr.txt")), StandardCharsets.UTF_8);
	}

	public String stdout() throws IOException {
		return new String(Files.readAllBytes(dir.resolve("stdout.txt")), StandardCharsets.UTF_8);
	}

	public void waitFor(String line, long seconds) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000;
		while (!stderr().contains(line)) {
			if (!process.isAlive() || System.currentTimeMillis() > end)
				fail("no '" + line + "' in:\n" + stderr());
			Thread.sleep(200);
		}
	}

	/** A naming context of the client factory on the server's registry, logged in as user. */
	public static Context naming(String user, String password) throws NamingException {
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "zenvizo.client.ClientInitialContextFactory");
		env.put(Context.PROVIDER_URL, "jbrmi://127.0.0.1:11099");
		env.put(Context.SECURITY_PRINCIPAL, user);
		env.put(Context.SECURITY_CREDENTIALS, password);
		return new InitialContext(env);
	}

	/** The test application: its descriptors under hello-app and the compiled package hello in ejb/. */
	public static byte[] archive() throws IOException {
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

	/** Puts the test application under base/apps/hello and lists it in conf/modules.xml. */
	public void installApplication() throws IOException {
		Path app = base("apps/hello");
		copy(new File("target/test-classes/hello-app").toPath(), app);
		copy(new File("target/test-classes/hello").toPath(), app.resolve("ejb/hello"));
		Files.write(base("conf/modules.xml"), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<deployed-modules>\n"
				+ "  <deployed-object><type>application</type><path>apps/hello</path><auto-enable>true</auto-enable></deployed-object>\n"
				+ "</deployed-modules>\n")
				.getBytes(StandardCharsets.UTF_8));
	}

	public static void copy(Path from, Path to) throws IOException {
		try (Stream<Path> files = Files.walk(from)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path t = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p))
					Files.createDirectories(t);
				else
					Files.copy(p, t);
			}
		}
	}

	@Override
	public void close() throws Exception {
		if (process != null && process.isAlive()) {
			process.destroyForcibly();
			process.waitFor(30, TimeUnit.SECONDS);
		}
		try (Stream<Path> files = Files.walk(dir)) {
			files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
	}
}
