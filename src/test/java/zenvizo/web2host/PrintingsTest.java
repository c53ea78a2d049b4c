/*
 * Puts one printing row into an H2 in-memory database and checks that Printings returns its stored
 * bytes as text. The test installs Naming through the standard JNDI system property, so an
 * InitialContext created during the test hands out the shared data source under jdbc/zenvizoPrint.
 */
package zenvizo.web2host;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.After;
import org.junit.Test;

import zenvizo.connector.data.DBManagerRepository;

/**
 * A printing listed by EamListPrint (jdbc:&lt;O_ID&gt;, a row of ZENVIZO_W2H_PRINTINGS in the
 * repository schema) is served by Printings, which EamSeePrint extends.
 */
public class PrintingsTest {

    /**
     * Static so that Naming, which JNDI creates by class name, hands out the same data source the
     * test fills.
     */
    static JdbcDataSource print = new JdbcDataSource();

    /** The component's naming: jdbc/zenvizoPrint, nothing else. */
    public static class Naming implements InitialContextFactory {
        public Context getInitialContext(Hashtable<?, ?> env) {
            // The proxy answers only a lookup of the java:comp/env name with the data source;
            // every other call or name gets null.
            return (Context)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {Context.class},
                (p, m, a) -> "lookup".equals(m.getName()) && "java:comp/env/jdbc/zenvizoPrint".equals(a[0]) ? print : null);
        }
    }

    @After
    public void restore() {
        // Removes the factory so that later tests in the same VM do not get this reduced naming.
        System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
    }

    @Test
    public void servesAListedPrinting() throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after the setup connection closes,
        // so the rows stay visible to Printings.
        print.setURL("jdbc:h2:mem:printings;DB_CLOSE_DELAY=-1");
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, Naming.class.getName());
        try (Connection c = print.getConnection()) {
            DBManagerRepository.checkTables(c);
            PreparedStatement ps = c.prepareStatement("insert into ZENVIZO_W2H_PRINTINGS (O_ID, TOKEN, CDATE, OBJ) values (?, ?, ?, ?)");
            ps.setString(1, "P1");
            ps.setString(2, "T1");
            ps.setString(3, "" + System.currentTimeMillis());
            ps.setBytes(4, "invoice 4711".getBytes());
            ps.executeUpdate();
        }
        // T1 must match the inserted TOKEN, and "jdbc:P1" names the row whose O_ID is P1.
        assertEquals("invoice 4711", new Printings().getPrint("T1", "jdbc:P1"));
    }
}
