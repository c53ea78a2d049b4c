package zenvizo.server.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.naming.Context;
import javax.resource.cci.MappedRecord;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import zenvizo.connector.DelegateCon;
import zenvizo.connector.MessageIndexedRecord;
import zenvizo.connector.MessageMappedRecord;
import zenvizo.connector.data.MessageQualifier;
import zenvizo.printer.AdtPrintServerDef;
import zenvizo.server.ServerProcess;
import zenvizo.server.system.data.DataEngineManagerHome;
import zenvizo.server.system.data.DomDataEngineManager;
import zenvizo.server.system.data.Recognizer;
import zenvizo.server.system.data.RecognizerHome;
import zenvizo.server.system.explorer.Explorer;
import zenvizo.server.system.explorer.ExplorerHome;
import zenvizo.server.system.jwt.JWTConnection;
import zenvizo.server.system.jwt.JWTConnectionManagement;
import zenvizo.server.system.jwt.JWTConnectionManagementHome;
import zenvizo.server.system.jwt.JWTCredentialMap;
import zenvizo.server.system.jwt.JWTUser;
import zenvizo.server.system.printer.PrinterManagement;
import zenvizo.server.system.printer.PrinterManagementHome;
import zenvizo.server.system.sql.SqlLess;
import zenvizo.server.system.sql.SqlLessHome;

/**
 * System beans of the started server, called as a client does through the client naming.
 */
public class SystemBeansTest {

	static ServerProcess server;
	static Context naming;

	@BeforeClass
	public static void boot() throws Exception {
		server = new ServerProcess().boot();
		naming = ServerProcess.naming("admin", "admin");
	}

	@AfterClass
	public static void stop() throws Exception {
		if (server != null)
			server.close();
	}

	/** A message record template: the fields cut by the separators; a template value is a nested record. */
	static MessageMappedRecord template(String name, String[] sep, String[] fields, Object[] templates) {
		MessageIndexedRecord rec = (MessageIndexedRecord) DelegateCon.createMessageIndexedRecord();
		rec.setRecordName(name);
		rec.getMetaData().setSeparator(sep);
		MessageMappedRecord m = (MessageMappedRecord) DelegateCon.createMessageMappedRecord(rec);
		for (int i = 0; i < fields.length; i++)
			m.add(fields[i], templates[i]);
		return m;
	}

	/** A key defined through the data-engine manager; the recognizer recognizes, extracts and formats with it. */
	@Test
	public void definitionsOfTheDataEngineManagerServeTheRecognizer() throws Exception {
		DomDataEngineManager manager = ((DataEngineManagerHome) naming.lookup("dataEngine/DataManager")).create();
		MessageQualifier order = new MessageQualifier();
		order.setName("order");
		order.setFormula(new String[] { "startsWith(\"ORD\")" });
		// the nested item has no separators of its own: it takes what its parent leaves
		MessageMappedRecord item = template("G5ITEM", null, new String[] { "article", "count" }, new Object[2]);
		order.setRecord(template("order", new String[] { ";", "," }, new String[] { "type", "number", "item", "note" },
				new Object[] { null, null, item, null }).getIndexedRecord());
		manager.put("SHOP", "order", order);
		assertTrue(manager.listKeys().containsKey("SHOP"));
		assertTrue(((DataEngineManagerHome) naming.lookup("acp/dataEngine/DataManager")).create().listKeys().containsKey("SHOP"));

		Recognizer recognizer = ((RecognizerHome) naming.lookup("dataEngine/Recognizer")).create();
		String message = "ORD;4711;chair,3;urgent";
		MappedRecord rec = recognizer.recognizeAndExtract(message, "SHOP");
		assertEquals("3", ((MappedRecord) rec.get("item")).get("count"));
		assertEquals(message, recognizer.formatString(rec));
		// without an iterator class for the key, the whole message is the one item
		assertEquals(message, recognizer.getMessageIterator(message, null).next());

		MappedRecord fresh = recognizer.getMappedRecord("order", "SHOP");
		fresh.put("type", "ORD");
		fresh.put("number", "1");
		((MappedRecord) fresh.get("item")).put("article", "desk");
		((MappedRecord) fresh.get("item")).put("count", "2");
		fresh.put("note", "");
		assertEquals("ORD;1;desk,2;", recognizer.formatString(fresh));
	}

	/**
	 * A print definition set through the printer bean is applied: the new port and command; the
	 * timestamp that a set returns passes the next set, and is stale after it.
	 */
	@Test
	public void printerDefinitionIsApplied() throws Exception {
		PrinterManagement printer = ((PrinterManagementHome) naming.lookup("mgmt/Printer")).create();
		AdtPrintServerDef def = (AdtPrintServerDef) printer.getPrintServerConf();
		File out = Files.createDirectory(server.dir.resolve("printed")).toFile();
		def.setConnectionURL("tcp://127.0.0.1:14201");
		def.setPrintCommand("cp -t " + out.getPath());
		long stamp = printer.setPrintServerConf(def);
		try (Socket s = new Socket("127.0.0.1", 14201); OutputStream o = s.getOutputStream()) {
			o.write("page 1".getBytes());
		}
		for (int i = 0; i < 100 && out.list().length == 0; i++)
			Thread.sleep(100);
		assertEquals("page 1", new String(Files.readAllBytes(out.listFiles()[0].toPath())));
		def.setLastModified(stamp);
		assertEquals(printer.setPrintServerConf(def), printer.getPrintServerConf().getLastModified());
		try {
			printer.setPrintServerConf(def);
			fail("stale timestamp accepted");
		} catch (IllegalStateException expected) {
		}
	}

	/** SqlLess deletes the chosen row of a table whose key columns are not in name order. */
	@Test
	public void sqlLessDeletesTheChosenRow() throws Exception {
		SqlLess sql = ((SqlLessHome) naming.lookup("mgmt/SqlLess")).create();
		sql.update("app", "create table PAIR (B int, A int, primary key (B, A))");
		sql.update("app", "insert into PAIR values (1, 2)");
		sql.update("app", "insert into PAIR values (2, 1)");
		sql.deleteData("app", "PAIR", new int[] { 1 }, 1);
		ArrayList rows = sql.viewData("app", "PAIR", null);
		assertEquals(2, rows.size());
		assertEquals("2", ((String[]) rows.get(1))[0]);
	}

	/** A JWT connection is created, listed, updated (its credentials read back) and deleted. */
	@Test
	public void jwtConnectionLifeCycle() throws Exception {
		JWTConnectionManagement connections = ((JWTConnectionManagementHome) naming.lookup("JWTConnection")).create();
		JWTUser admin = new JWTUser("admin", "admin", 2);
		JWTConnection jc = new JWTConnection("HOST1");
		jc.setUrl("tn3270://127.0.0.1:2323");
		JWTCredentialMap cm = new JWTCredentialMap();
		cm.setServerIdentity("SRV1");
		jc.setJWTCredentialMap(new JWTCredentialMap[] { cm });
		connections.createConnection(admin, jc);
		assertTrue(connections.listConnection(admin).contains("HOST1"));
		assertTrue(server.base("apps/TG_HOST1/connector/META-INF/ra.xml").toFile().exists());
		jc.setTimeoutWait(5);
		connections.updateConnection(admin, jc);
		JWTConnection read = connections.getConnection(admin, "HOST1");
		assertEquals(5, read.getTimeoutWait());
		assertEquals("SRV1", read.getJWTCredentialMap()[0].getServerIdentity());
		connections.deleteConnection(admin, "HOST1");
		assertNull(connections.listConnection(admin));
	}

	/** The explorer's name filters: a leading wildcard matches the name's end; a range passes names shorter than its bounds. */
	@Test
	public void explorerFiltersFileNames() throws Exception {
		File dir = Files.createDirectory(server.dir.resolve("explored")).toFile();
		for (String name : new String[] { "in.log.log", "b", "report-2.txt" })
			new File(dir, name).createNewFile();
		Explorer explorer = ((ExplorerHome) naming.lookup("mgmt/Explorer")).create();
		assertEquals("in.log.log", explorer.ListeRepertoireFile(dir.getPath(), "", "*.log", "", "", "")[0].getName());
		File[] range = explorer.ListeRepertoireFile(dir.getPath(), "", "report-1*", "report-3*", "", "");
		assertEquals(1, range.length);
		assertEquals("report-2.txt", range[0].getName());
	}
}
