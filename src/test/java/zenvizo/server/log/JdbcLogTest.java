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

    /** A JdbcLog on the in-memory HSQLDB database db, with logTable ZLOGX, keeping the calls' data. */
    public static JdbcLog start(String db) {
        System.setProperty("zenvizo.name", "test");
        JdbcLog log = new JdbcLog();
        log.setDriver("org.hsqldb.jdbcDriver");
        log.setConfigProperty(property("url", "jdbc:hsqldb:mem:" + db));
        log.setConfigProperty(property("user", "sa"));
        log.setConfigProperty(property("password", ""));
        log.setLogTable("ZLOGX");
        log.setSaveData(true);
        log.start();
        return log;
    }

    static ConfigProperty property(String name, String value) {
        ConfigProperty cp = new ConfigProperty();
        cp.setConfigPropertyName(name);
        cp.setConfigPropertyValue(value);
        return cp;
    }
}
