/*
 * Saves a call event whose associated data is an Object[] through a JdbcLog started by
 * JdbcLogTest.start. It then reads the stored bytes straight from the ZLOGX_DATA table over a new
 * HSQLDB connection and deserializes them with EjbObjectInputStream and the test's class loader,
 * expecting the same arguments back.
 */
package zenvizo.server.system.log;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.Test;

import zenvizo.server.log.JdbcLog;
import zenvizo.server.log.JdbcLogTest;
import zenvizo.server.log.LogEvent;

public class LoggedDataTest {

    /**
     * A call's arguments (an Object[]) saved by the JDBC log decode through the log-data bean's
     * stream and the application's loader.
     */
    @Test
    public void loggedArgumentsDecoded() throws Exception {
        Object[] args = { "order", Integer.valueOf(7), new String[] { "x" } };
        JdbcLog log = JdbcLogTest.start("zlog2");
        LogEvent e = new LogEvent();
        e.setEventName("call");
        e.setAssociatedData(args);
        log.saveData(e, null);
        log.stop();
        // Opens the in-memory database zlog2 that the log was started on and wrote to.
        try (Connection c = DriverManager.getConnection("jdbc:hsqldb:mem:zlog2", "sa", "")) {
            ResultSet rs = c.createStatement().executeQuery("select DATA from ZLOGX_DATA");
            rs.next();
            Object o = new EjbObjectInputStream(new ByteArrayInputStream(rs.getBytes(1)),
                    getClass().getClassLoader()).readObject();
            // assertArrayEquals compares element by element and descends into the nested String[],
            // so the content must survive, not the identity.
            assertArrayEquals(args, (Object[]) o);
        }
    }
}
