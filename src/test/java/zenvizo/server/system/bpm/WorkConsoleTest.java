package zenvizo.server.system.bpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.ServerException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;

import zenvizo.process.Storage;
import zenvizo.server.BootStrap;
import zenvizo.server.ServerProcess;
import zenvizo.server.ZenvizoAccess;
import zenvizo.server.system.bpm.backer.ActivityBacker;
import zenvizo.server.system.bpm.backer.AttachmentBacker;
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
		addWork();
		server.boot();
		CookieHandler.setDefault(new CookieManager());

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
		// after the log out, the work list asks for the login again
		post(page, "history.faces", "nav", "nav:_idcl=nav:logout");
		page = http(CONSOLE + "work.faces", null);
		assertTrue(page, page.contains("login:password") && !page.contains("<td>Review</td>"));
	}

	/**
	 * The actions of the lists and their forms, then the BPM tables after the server's stop: the row
	 * delegated to user admin, an attachment uploaded, a suspension with a date under 10 s ahead
	 * sent back to its form, a suspension and an abort of another session (which call the process bean
	 * of the test application; each on a new connection, which another Tomcat thread serves than the
	 * login's kept-alive one), and a purge of the history range.
	 */
	@Test
	public void listActions() throws Exception {
		server = new ServerProcess();
		server.installApplication();
		// the console calls the process bean of Order through its interfaces
		ServerProcess.copy(Paths.get("target/test-classes/hello"), server.base("repository/apps/system/WEB-INF/classes/hello"));
		addWork();
		server.boot();
		CookieHandler.setDefault(new CookieManager());
		String page = login(http(CONSOLE, null), "admin");
		page = act(page, "work", "delegate", 0);
		page = post(page, "activity.faces", "activity:formDelegate", "userName=user/clerk/admin");
		assertTrue(page, page.contains("Delegate to: admin"));
		post(page, "activity.faces", "activity:formDelegate", "activity:formDelegate:comment=yours&activity:formDelegate:ok=OK");

		page = act(http(CONSOLE + "work.faces", null), "work", "attachments", 0);
		page = post(page, "activity.faces", "activity:formAttach", "activity:formAttach:attachments_0:upload=Upload");
		page = upload(page, "scan.txt", "scanned");
		assertTrue(page, page.contains("scan.txt text/plain 7 admin"));

		page = act(http(CONSOLE + "work.faces", null), "work", "suspend", 0);
		SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
		String suspend = "activity:formSuspend:ok=OK&activity:formSuspend:comment=later&activity:formSuspend:date=";
		page = post(page, "activity.faces", "activity:formSuspend", suspend + gmt.format(new Date(System.currentTimeMillis() + 5000)));
		assertTrue(page, page.contains("The date must be at least 10 s ahead."));
		page = postApart(page, "activity.faces", "activity:formSuspend", suspend + gmt.format(new Date(System.currentTimeMillis() + 86400000)));
		assertTrue(page, page.contains("No activity is chosen"));

		page = act(http(CONSOLE + "work.faces", null), "work", "abort", 1);
		assertTrue(page, page.contains("Confirm abort of Order?"));
		page = postApart(page, "activity.faces", "activity:formConfirm", "activity:formConfirm:comment=stop&activity:formConfirm:ok=OK");
		assertTrue(page, page.contains("No activity is chosen"));

		page = http(CONSOLE + "work.faces", "nav_SUBMIT=1&nav:_idcl=nav:cats:3:choices:0:procChoice&processName=process/Granted/All"
				+ "&javax.faces.ViewState=" + viewState(page));
		page = act(page, "granted", "purge", 0);
		Matcher dates = Pattern.compile("name=\"activity:formPurge:(start|end)\" type=\"text\" value=\"([^\"]*)\"").matcher(page);
		String range = "activity:formPurge:ok=OK";
		while (dates.find())
			range += "&activity:formPurge:" + dates.group(1) + "=" + URLEncoder.encode(dates.group(2), "UTF-8");
		post(page, "activity.faces", "activity:formPurge", range);

		server.process.destroy();
		server.process.waitFor();
		Files.deleteIfExists(server.base("db/hsql/zenvizo.lck"));
		try (Connection con = DriverManager.getConnection("jdbc:hsqldb:file:" + server.base("db/hsql/zenvizo"), "sa", "")) {
			assertEquals("U admin yours", row(con, "select PRINC_TYPE, PRINCIPAL, COMMENT from ZENVIZO_BPM_DELEGATE"));
			assertEquals("scan scan.txt scanned", row(con, "select NAME, FILE_NAME, COMMENT from ZENVIZO_BPM_BLOBDATA"));
			assertEquals("S-1000000000-active S null S-1000000001-active A admin", row(con, "select SESSID, STATE, USER_NAME from ZENVIZO_BPM_WORK where STATE in ('S','A')"));
			assertEquals("S-1000000000-active S later S-1000000001-active A stop S-1000000001-active C aborted",
					row(con, "select SESSID, ACTION, coalesce(VALUE, COMMENT) from ZENVIZO_BPM_HISTORY where ACTION in ('S','A','C') order by SESSID, ACTION"));
			assertEquals("", row(con, "select SESSID from ZENVIZO_BPM_PROCESS"));
		}
	}

	/** The values of the query's rows, joined by spaces. */
	static String row(Connection con, String query) throws Exception {
		ResultSet rs = con.createStatement().executeQuery(query);
		StringBuilder sb = new StringBuilder();
		while (rs.next())
			for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
				sb.append(sb.length() > 0 ? " " : "").append(rs.getString(i));
		return sb.toString();
	}

	/** Clicks the action's link of the row of the list form, as its JavaScript posts it. */
	static String act(String page, String form, String action, int row) throws Exception {
		return post(page, form.equals("work") ? "work.faces" : form + ".faces", form, form + ":_idcl=" + form + ":acts:" + row + ":" + action.replace("-", "")
				+ "&actvitySelection:activity=" + row + "&jscook_action=" + action);
	}

	/** Posts the form of the page with the fields. */
	static String post(String page, String view, String form, String fields) throws Exception {
		return http(CONSOLE + view, form + "_SUBMIT=1&" + fields + "&javax.faces.ViewState=" + viewState(page));
	}

	/** Posts the form as post does, on a connection of its own. */
	static String postApart(String page, String view, String form, String fields) throws Exception {
		HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).cookieHandler(CookieHandler.getDefault()).build();
		HttpResponse<String> response = client.send(HttpRequest.newBuilder(URI.create(CONSOLE + view))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form + "_SUBMIT=1&" + fields + "&javax.faces.ViewState=" + viewState(page))).build(),
				HttpResponse.BodyHandlers.ofString());
		assertEquals(200, response.statusCode());
		return response.body();
	}

	/** Posts the upload form of the page with a file of that name and its comment, as a browser does. */
	static String upload(String page, String file, String comment) throws Exception {
		String f = "activity:formUpload";
		Matcher m = Pattern.compile("name=\"javax.faces.ViewState\" id=\"javax.faces.ViewState\" value=\"([^\"]*)\"").matcher(page);
		assertTrue(page, m.find());
		String[][] parts = { { f + "_SUBMIT", "1" }, { f + ":comment", comment }, { f + ":upload", "Upload" }, { "javax.faces.ViewState", m.group(1) } };
		StringBuilder body = new StringBuilder();
		for (String[] p : parts)
			body.append("--b\r\nContent-Disposition: form-data; name=\"" + p[0] + "\"\r\n\r\n" + p[1] + "\r\n");
		body.append("--b\r\nContent-Disposition: form-data; name=\"" + f + ":file\"; filename=\"" + file
				+ "\"\r\nContent-Type: text/plain\r\n\r\nscanned\r\n--b--\r\n");
		HttpURLConnection http = (HttpURLConnection) new URL(CONSOLE + "activity.faces").openConnection();
		http.setRequestProperty("Content-Type", "multipart/form-data; boundary=b");
		http.setDoOutput(true);
		try (OutputStream out = http.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, http.getResponseCode());
		try (InputStream in = http.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Role clerk of user admin; activity Review of process Order granted to role clerk, with two sessions of active work and work admin completed. */
	void addWork() throws Exception {
		Path principals = server.base("conf/principals.xml");
		Files.write(principals, new String(Files.readAllBytes(principals), StandardCharsets.UTF_8).replace("</principals>",
				"<role><role-name>clerk</role-name><user>admin</user></role>\n</principals>").getBytes(StandardCharsets.UTF_8));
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
			AttachmentBacker scan = new AttachmentBacker();
			scan.setName("scan");
			def.setAttachment(new AttachmentBacker[] { scan });
			backEnd.addActivityDef(def);
			backEnd.grantWork(def.getActivityId(), "R", "clerk", "EV");
			ActivityBacker work = new ActivityBacker();
			work.setProcess("Order");
			work.setProcessVersion(1);
			work.setActivity("Review");
			for (String sessid : new String[] { "S-1000000000-active", "S-1000000001-active" }) {
				work.setSessid(sessid);
				backEnd.addWork(work);
			}
			PreparedStatement ps = con.prepareStatement("insert into ZENVIZO_BPM_WORK (ID,SESSID,STATE,USER_NAME,UNTILTIME,CDATE) values(?,?,?,?,?,?)");
			ps.setString(1, def.getActivityId());
			ps.setString(2, "S-1000000000-completed");
			ps.setString(3, "C");
			ps.setString(4, "admin");
			ps.setLong(5, 0);
			ps.setLong(6, System.currentTimeMillis());
			ps.executeUpdate();
			// two ended instances, the range of a purge
			ps = con.prepareStatement("insert into ZENVIZO_BPM_PROCESS (PROC_NAME,PROC_VERS,SESSID,STATE_ID,START_T,END_T) values('Order',1,?,1,0,?)");
			for (int i = 1; i <= 2; i++) {
				ps.setString(1, "S-" + i);
				ps.setLong(2, System.currentTimeMillis() - i * 60000);
				ps.executeUpdate();
			}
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
