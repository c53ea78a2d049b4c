/*
 * Exercises the BPM tables on a fresh in-memory HSQLDB database per test. Before each test a
 * ZenvizoAccess stub is put on BootStrap that answers only getBpmDatabaseMutex() with one shared
 * object and rejects every other call. Tests create the tables with Storage, add an activity
 * definition, a role grant and a work item through addWork, then read or remove them through
 * BackEnd and Storage. After each test the database is shut down.
 */
package zenvizo.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Collection;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zenvizo.server.BootStrap;
import zenvizo.server.ZenvizoAccess;
import zenvizo.server.system.bpm.backer.ActivityBacker;
import zenvizo.server.system.bpm.backer.BackEnd;

/**
 * The BPM tables made by Storage.create() on an in-memory HSQLDB database, used by the work
 * console back end (BackEnd) and by the removal of instances.
 */
public class StorageTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Raised before each connection, so the first test uses bpm1, the next bpm2, and no test sees
     * another's tables; it also names the archive database.
     */
    static int dbCount;

    Connection con;

    @Before
    public void open() throws Exception {
        Class.forName("org.hsqldb.jdbcDriver");
        con = DriverManager.getConnection("jdbc:hsqldb:mem:bpm" + (++dbCount), "sa", "");
        final Object mutex = new Object();
        // The bridge BackEnd and Storage use to reach the server's manager
        BootStrap.zenvizoAccess = new ZenvizoAccess() {
            public Object execute(String target, String signature, Object[] args) {
                if ("getBpmDatabaseMutex()".equals(signature))
                    return mutex;
                throw new IllegalArgumentException(target + "." + signature);
            }
        };
    }

    @After
    public void close() throws Exception {
        Statement st = con.createStatement();
        // SHUTDOWN ends the in-memory database and drops its data before the connection closes.
        st.execute("SHUTDOWN");
        con.close();
    }

    /** A work item for a granted role, written through BackEnd on freshly created tables. */
    @Test
    public void workItemWrittenAndReadBack() throws Exception {
        new Storage(con).create();
        BackEnd backEnd = addWork("S-1", 5000L);

        Collection work = backEnd.getWork("clerk", "bob", "Order");
        assertEquals(1, work.size());
        ActivityBacker ab = (ActivityBacker) work.iterator().next();
        assertEquals("S-1", ab.getSessid());
        assertEquals("Review", ab.getActivity());
        assertEquals(5000L, ab.getDueTime());
        // Work is filtered by role: the same user under role other sees nothing.
        assertEquals(0, backEnd.getWork("other", "bob", "Order").size());
    }

    /** A second create() on the existing tables leaves them and their rows alone. */
    @Test
    public void secondCreateKeepsTables() throws Exception {
        new Storage(con).create();
        BackEnd backEnd = addWork("S-1", 5000L);

        // The second create runs on tables that already hold rows; the work item must still be
        // found.
        new Storage(con).create();
        assertEquals(1, backEnd.getWork("clerk", "bob", "Order").size());
    }

    /**
     * Removing an instance deletes its rows and archives them as insert lines that load back into
     * an empty archive database; an unknown instance has nothing to remove.
     */
    @Test
    public void removedInstanceArchivedAndUnknownInstance() throws Exception {
        new Storage(con).create();
        BackEnd backEnd = addWork("S-1", 5000L);
        // A process row is inserted directly so removal has a ZENVIZO_BPM_PROCESS row to delete
        // and archive too.
        PreparedStatement ps = con.prepareStatement("insert into ZENVIZO_BPM_PROCESS (PROC_NAME,PROC_VERS,SESSID,STATE_ID,START_T,END_T,HAS_CONTEXT) values(?,?,?,?,?,?,?)");
        ps.setString(1, "Order");
        ps.setInt(2, 1);
        ps.setString(3, "S-1");
        ps.setInt(4, 1);
        ps.setLong(5, 100);
        ps.setLong(6, 200);
        ps.setString(7, "0");
        ps.executeUpdate();
        ps.close();

        File archive = tmp.newFile("Order.sql");
        FileOutputStream fos = new FileOutputStream(archive);
        // The archive stream is passed in and closed by the test only after removeProcess returns.
        new Storage(con).removeProcess("Order", "S-1", fos);
        fos.close();
        assertEquals(0, backEnd.getWork("clerk", "bob", "Order").size());
        assertEquals(0, count(con, "ZENVIZO_BPM_PROCESS"));

        Connection arc = DriverManager.getConnection("jdbc:hsqldb:mem:archive" + dbCount, "sa", "");
        try {
            // Only the tables are made, leaving the archive database empty before loading.
            new Storage(arc).createTables();
            Statement st = arc.createStatement();
            BufferedReader in = new BufferedReader(new FileReader(archive));
            String line;
            while ((line = in.readLine()) != null)
                st.executeUpdate(Storage.fixSql(line));
            in.close();
            assertEquals(1, count(arc, "ZENVIZO_BPM_WORK"));
            assertEquals(1, count(arc, "ZENVIZO_BPM_PROCESS"));
            // The archive also holds one history row, whose ACTION is T.
            ResultSet rs = st.executeQuery("select ACTION from ZENVIZO_BPM_HISTORY");
            assertTrue(rs.next());
            assertEquals("T", rs.getString(1));
            st.execute("SHUTDOWN");
        } finally {
            arc.close();
        }

        // Unknown instances: deleteSession returns false and getBlob throws
        // IllegalArgumentException.
        assertFalse(backEnd.deleteSession("unknown"));
        try {
            new Storage(con).getBlob("Order", "unknown", "> in", new File(tmp.getRoot(), "in").getPath());
            fail("content of an unknown instance");
        } catch (IllegalArgumentException expected) {
        }
    }

    /** Defines activity Review of process Order version 1 for role clerk and adds its work. */
    BackEnd addWork(String sessid, long due) throws Exception {
        BackEnd backEnd = new BackEnd(con);
        ActivityBacker def = new ActivityBacker();
        def.setProcess("Order");
        def.setProcessDescription("Orders");
        def.setProcessVersion(1);
        def.setActivity("Review");
        def.setDescription("Review the order");
        def.setSequence(1);
        backEnd.addActivityDef(def);
        // The activity id is read only after addActivityDef has stored the definition; the grant
        // ties it to role clerk.
        backEnd.grantWork(def.getActivityId(), "R", "clerk", "E");

        ActivityBacker work = new ActivityBacker();
        work.setProcess("Order");
        work.setProcessVersion(1);
        work.setActivity("Review");
        work.setSessid(sessid);
        // Due is set through setDue and read back through getDueTime, 5000 in the tests.
        work.setDue(due);
        backEnd.addWork(work);
        return backEnd;
    }

    static int count(Connection c, String table) throws Exception {
        Statement st = c.createStatement();
        ResultSet rs = st.executeQuery("select count(*) from " + table);
        rs.next();
        int n = rs.getInt(1);
        // Closing the statement also closes its result set.
        st.close();
        return n;
    }
}
