package zenvizo.server.system.bpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.ServerException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;

import zenvizo.process.Storage;
import zenvizo.server.BootStrap;
import zenvizo.server.ServerProcess;
import zenvizo.server.ZenvizoAccess;
import zenvizo.server.system.bpm.backer.ActivityBacker;
import zenvizo.server.system.bpm.backer.BackEnd;
import zenvizo.server.system.bpm.work.WorkManager;
import zenvizo.server.system.bpm.work.WorkManagerHome;

/**
 * The BPM work console at /console of a started server: the bean BpmWorkManager over JRMP, then
 * the login page, a refused login (whose user gets no work list) and an accepted one, and the work
 * and history lists showing the rows this test put into the BPM tables for the role clerk of user
 * admin.
 */
public class WorkConsoleTest {

	static final String CONSOLE = "http://127.0.0.1:18080/console/";

	ServerProcess server;

	@After
	public void stop() throws Exception {
		CookieHandler.setDefault(null);
		if (server != null)
			server.close();
	}

	@Test
	public void loginAndWorkLists() throws Exception {
		server = new ServerProcess();
		Path principals = server.base("conf/principals.xml");
		Files.write(principals, new String(Files.readAllBytes(principals), StandardCharsets.UTF_8).replace("</principals>",
				"<role><role-name>clerk</role-name><user>admin</user></role>\n</principals>").getBytes(StandardCharsets.UTF_8));
		addWork();
		server.boot();

		WorkManager manager = ((WorkManagerHome) ServerProcess.naming("admin", "admin").lookup("BpmWorkManager")).create();
		assertTrue(Arrays.asList(manager.getRoles("admin")).containsAll(Arrays.asList("clerk", "public")));
		assertEquals(Arrays.asList("admin"), Arrays.asList(manager.getUsers("clerk")));
		assertEquals(Arrays.asList("admin"), Arrays.asList((String[]) manager.getUsersByRole().get("clerk")));
		try {
			manager.authenticate("admin", "bad");
			fail("wrong password accepted");
		} catch (ServerException refused) {
			assertTrue(refused.getCause().getCause() instanceof SecurityException);
		}

		// Tomcat's own thread opens the connector once the contexts are started, after the boot's message
		for (long end = System.currentTimeMillis() + 60000;; Thread.sleep(200))
			try (Socket socket = new Socket("127.0.0.1", 18080)) {
				break;
			} catch (IOException notYet) {
				if (System.currentTimeMillis() > end)
					throw notYet;
			}
		CookieHandler.setDefault(new CookieManager());
		String page = http(CONSOLE, null);
		assertTrue(page.contains("login:password"));
		page = login(page, "bad");
		assertTrue(page, page.contains("Unknown user or wrong password: admin"));
		page = http(CONSOLE + "work.faces", null);
		assertTrue(page, page.contains("login:password") && !page.contains("<td>Review</td>"));
		page = login(page, "admin");
		assertTrue(page, page.contains("<h2>Active/All</h2>") && page.contains("<td>Review</td><td>Order</td>"));
		page = http(CONSOLE + "work.faces", "nav_SUBMIT=1&nav:_idcl=nav:cats:2:choices:0:procChoice&processName=process/History/All"
				+ "&javax.faces.ViewState=" + viewState(page));
		assertTrue(page, page.contains("<h2>History/All</h2>") && page.contains("<td>S-1000000000</td>"));
	}

	/** Activity Review of process Order granted to role clerk, with active work and work admin completed. */
	void addWork() throws Exception {
		final Object mutex = new Object();
		BootStrap.zenvizoAccess = new ZenvizoAccess() {
			public Object execute(String target, String signature, Object[] args) {
				return mutex;
			}
		};
		Class.forName("org.hsqldb.jdbcDriver");
		try (Connection con = DriverManager.getConnection("jdbc:hsqldb:file:" + server.base("db/hsql/zenvizo"), "sa", "")) {
			new Storage(con).create();
			BackEnd backEnd = new BackEnd(con);
			ActivityBacker def = new ActivityBacker();
			def.setProcess("Order");
			def.setProcessVersion(1);
			def.setActivity("Review");
			backEnd.addActivityDef(def);
			backEnd.grantWork(def.getActivityId(), "R", "clerk", "EV");
			ActivityBacker work = new ActivityBacker();
			work.setProcess("Order");
			work.setProcessVersion(1);
			work.setActivity("Review");
			work.setSessid("S-1000000000-active");
			backEnd.addWork(work);
			PreparedStatement ps = con.prepareStatement("insert into ZENVIZO_BPM_WORK (ID,SESSID,STATE,USER_NAME,UNTILTIME,CDATE) values(?,?,?,?,?,?)");
			ps.setString(1, def.getActivityId());
			ps.setString(2, "S-1000000000-completed");
			ps.setString(3, "C");
			ps.setString(4, "admin");
			ps.setLong(5, 0);
			ps.setLong(6, System.currentTimeMillis());
			ps.executeUpdate();
			con.createStatement().execute("SHUTDOWN");
		}
	}

	/** Posts the login form of the page with user admin and the password. */
	String login(String page, String password) throws Exception {
		return http(CONSOLE + "login.faces", "login_SUBMIT=1&login:ok=Log+in&login:user=admin&login:password=" + password
				+ "&processName=process/Active/All&javax.faces.ViewState=" + viewState(page));
	}

	static String viewState(String page) throws Exception {
		Matcher m = Pattern.compile("name=\"javax.faces.ViewState\" id=\"javax.faces.ViewState\" value=\"([^\"]*)\"").matcher(page);
		assertTrue(page, m.find());
		return URLEncoder.encode(m.group(1), "UTF-8");
	}

	/** The page at the URL, posted the form when there is one. */
	static String http(String url, String form) throws Exception {
		HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
		if (form != null) {
			http.setDoOutput(true);
			try (OutputStream out = http.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		assertEquals(200, http.getResponseCode());
		try (InputStream in = http.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
