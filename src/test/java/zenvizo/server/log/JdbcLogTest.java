package zenvizo.server.log;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.Test;

import zenvizo.server.deploy.ConfigProperty;

public class JdbcLogTest {

    /** On a fresh database a call is inserted into the configured logTable ZLOGX. */
    @Test
    public void callLoggedUnderLogTable() throws Exception {
        JdbcLog log = start("zlog1");
        LogEvent e = new LogEvent();
        e.setEventName("call");
        e.setTime(1000);
        log.logMessage(new LogMessageEvent(e, log));
        log.stop();
        try (Connection c = DriverManager.getConnection("jdbc:hsqldb:mem:zlog1", "sa", "")) {
            ResultSet rs = c.createStatement().executeQuery("select EVENT_NAME from ZLOGX");
            rs.next();
            assertEquals("call", rs.getString(1));
        }
    }

    /** Without saveData the data tables are not created, and the log still starts and logs. */
    @Test
    public void startsWithoutSaveData() throws Exception {
        JdbcLog log = create("zlog3");
        log.setSaveData(false);
        log.start();
        LogEvent e = new LogEvent();
        e.setEventName("call");
        e.setTime(1000);
        log.logMessage(new LogMessageEvent(e, log));
        log.stop();
        assertEquals(1, count("zlog3", "select count(*) from ZLOGX"));
    }

    /** With maxSession 2 and three sessions, maintenance removes only the oldest session. */
    @Test
    public void maintenanceKeepsMaxSessionSessions() throws Exception {
        JdbcLog log = start("zlog4");
        log.setMaxSession(2);
        for (int t = 1000; t <= 3000; t += 1000) {
            LogEvent e = new LogEvent();
            e.setEventName("start");
            e.setEventLevel("start");
            e.setEventModule("manager");
            e.setTime(t);
            log.logMessage(new LogMessageEvent(e, log));
        }
        log.rotate();
        log.maintenance();
        log.stop();
        assertEquals(2, count("zlog4", "select count(*) from ZLOGX where EVENT_NAME='start'"));
    }

    static int count(String db, String sql) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:hsqldb:mem:" + db, "sa", "")) {
            ResultSet rs = c.createStatement().executeQuery(sql);
            rs.next();
            return rs.getInt(1);
        }
    }

    /** A JdbcLog on the in-memory HSQLDB database db, with logTable ZLOGX, keeping the calls' data. */
    public static JdbcLog start(String db) {
        JdbcLog log = create(db);
        log.setSaveData(true);
        log.start();
        return log;
    }

    /** A JdbcLog on the in-memory HSQLDB database db, with logTable ZLOGX, not started. */
    static JdbcLog create(String db) {
        System.setProperty("zenvizo.name", "test");
        JdbcLog log = new JdbcLog();
        log.setDriver("org.hsqldb.jdbcDriver");
        log.setConfigProperty(property("url", "jdbc:hsqldb:mem:" + db));
        log.setConfigProperty(property("user", "sa"));
        log.setConfigProperty(property("password", ""));
        log.setLogTable("ZLOGX");
        return log;
    }

    static ConfigProperty property(String name, String value) {
        ConfigProperty cp = new ConfigProperty();
        cp.setConfigPropertyName(name);
        cp.setConfigPropertyValue(value);
        return cp;
    }
}
