/*
 * Keeps the BPM tables of a relational database: it creates the missing tables, stores each
 * process instance's serialized engine, copies message contents between files and blob rows, and
 * deletes an instance's rows, optionally writing them first to a file as insert statements. It
 * also adds activity definitions read from a deployed process description, and removes a process's
 * definitions and instances. Each public operation takes a connection with open() and gives it
 * back with release(). release() closes only connections it did not receive in the constructor,
 * and work is committed only when autocommit is off. Every statement goes through fixSql, which
 * relies on the static binary type, so Oracle column quoting happens only once that type has been
 * set, as create() does.
 */
package zenvizo.process;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import zenvizo.process.bpel.Operation;
import zenvizo.process.bpel.Port;
import zenvizo.server.BootStrap;
import zenvizo.server.system.bpm.backer.ActivityBacker;
import zenvizo.server.system.bpm.backer.BackEnd;
import zenvizo.util.FileContent;
import zenvizo.util.SqlUtil;

/**
 * BPM database access of the process engine: creation of the BPM tables, process instance
 * contexts, message contents (blobs) and removal of instances.
 * <p>
 * Built on a connection, it works on that connection and never closes it. Built without one, it
 * takes a connection of the BPM repository for each operation and releases it afterwards.
 */
public class Storage extends StorageBase
{
    // --- Table definitions ---------------------------------------------
    //
    // Alert records written by the supervision log
    //
    public static String alertTable = "ZENVIZO_BPM_ALERT"
        + " (TIME numeric(15) NOT NULL,"
        + "PROC_NAME varchar(64),"
        + "OBJECT_ID varchar(250),"
        + "EVENT_NAME varchar(64),"
        + "PROC_VERS integer,"
        + "SUB_MODULE varchar(64),"
        + "LABEL varchar(64),"
        + "VALUE varchar(64))";

    // The BPM tables, name then column list
    //
    static String[][] tables =
    {
        { "ZENVIZO_BPM_ACT_DEF",
          "(ID varchar(64) NOT NULL,"
          + "PROC_NAME varchar(64) NOT NULL,"
          + "PROC_DESCR varchar(250),"
          + "PROC_VERS integer NOT NULL,"
          + "ACT_NAME varchar(64) NOT NULL,"
          + "ACT_DESCR varchar(250),"
          + "BRANCH varchar(64),"
          + "SEQUENCE integer,"
          + "START char(1),"
          + "ACTIVE char(1),"
          + "CDATE numeric(15),"
          + "REACTIVATE numeric(15),"
          + "COMMENT varchar(250),"
          + "PRIMARY KEY (ID))" },
        { "ZENVIZO_BPM_ATTACH_DEF",
          "(ID varchar(64) NOT NULL,"
          + "NAME varchar(64) NOT NULL,"
          + "DESCRIPTION varchar(250),"
          + "TYPE char(1),"
          + "READ_ONLY char(1),"
          + "PRIMARY KEY (ID,NAME))" },
        { "ZENVIZO_BPM_WORK",
          "(ID varchar(64) NOT NULL,"
          + "SESSID varchar(64) NOT NULL,"
          + "STATE char(1),"
          + "USER_NAME varchar(64),"
          + "UNTILTIME numeric(15),"
          + "CDATE numeric(15),"
          + "PRIMARY KEY (ID,SESSID))" },
        { "ZENVIZO_BPM_HISTORY",
          "(ID varchar(64) NOT NULL,"
          + "SESSID varchar(64) NOT NULL,"
          + "USER_NAME varchar(64),"
          + "ACTION char(1),"
          + "CDATE numeric(15),"
          + "TIMEOUT numeric(15),"
          + "VALUE varchar(2000),"
          + "COMMENT varchar(2000))" },
        { "ZENVIZO_BPM_GRANT",
          "(ID varchar(64) NOT NULL,"
          + "PRINC_TYPE char(1),"
          + "PRINCIPAL varchar(64),"
          + "CDATE numeric(15),"
          + "PERMISSION varchar(16))" },
        { "ZENVIZO_BPM_DELEGATE",
          "(ID varchar(64) NOT NULL,"
          + "SESSID varchar(64) NOT NULL,"
          + "USER_NAME varchar(64),"
          + "PRINC_TYPE char(1),"
          + "PRINCIPAL varchar(64),"
          + "PERMISSION varchar(16),"
          + "CDATE numeric(15),"
          + "EXPIRES numeric(19),"
          + "COMMENT varchar(250))" },
        { "ZENVIZO_BPM_PROCESS",
          "(PROC_NAME varchar(64) NOT NULL,"
          + "PROC_VERS integer,"
          + "SESSID varchar(64) NOT NULL,"
          + "STATE_ID integer,"
          + "START_T numeric(15),"
          + "END_T numeric(15),"
          + "HAS_CONTEXT char(1),"
          + "PRIMARY KEY (SESSID))" },
        { "ZENVIZO_BPM_CONTEXT",
          "(SESSID varchar(64) NOT NULL,"
          + "CONTEXT _BLOB_,"
          + "PRIMARY KEY (SESSID))" },
        { "ZENVIZO_BPM_BLOBDATA",
          "(PROC_NAME varchar(64) NOT NULL,"
          + "SESSID varchar(64) NOT NULL,"
          + "NAME varchar(250) NOT NULL,"
          + "FILE_NAME varchar(250),"
          + "COMMENT varchar(250),"
          + "MIME_TYPE varchar(64),"
          + "DATA_SIZE numeric(15),"
          + "USER_NAME varchar(64),"
          + "MODIFIED varchar(20),"
          + "DATA _BLOB_,"
          + "PRIMARY KEY (PROC_NAME,SESSID,NAME))" },
        { "ZENVIZO_BPM_CORR",
          "(SESSID varchar(64) NOT NULL,"
          + "PROC_NAME varchar(64),"
          + "NAME varchar(64),"
          + "VALUE varchar(250))" },
        { "ZENVIZO_BPM_ALERT", alertTable.substring(alertTable.indexOf('(')) }
    };

    // --- SQL statements ------------------------------------------------
    //
    // Get blob metadata
    //
    public static String getBlobInfo = "select FILE_NAME, COMMENT, MIME_TYPE, DATA_SIZE, USER_NAME, MODIFIED from ZENVIZO_BPM_BLOBDATA where PROC_NAME=? and SESSID=? and NAME=?";

    // Update blob
    //
    public static String updateBlob = "update ZENVIZO_BPM_BLOBDATA set FILE_NAME=?, COMMENT=?, MIME_TYPE=?, DATA_SIZE=?, USER_NAME=?, MODIFIED=?, DATA=? where PROC_NAME=? and SESSID=? and NAME=?";

    // Insert blob
    //
    public static String insertBlob = "insert into ZENVIZO_BPM_BLOBDATA (PROC_NAME, SESSID, NAME, FILE_NAME, COMMENT, MIME_TYPE, DATA_SIZE, USER_NAME, MODIFIED, DATA) values(?,?,?,?,?,?,?,?,?,?)";

    // Get blob
    //
    public static String getBlob = "select DATA from ZENVIZO_BPM_BLOBDATA where PROC_NAME=? and SESSID=? and NAME=?";

    // Delete the process row of an instance
    //
    public static String deleteContextProcess = "delete from ZENVIZO_BPM_PROCESS where SESSID=?";

    // Instance rows, table then condition, in removal order (the process row last)
    //
    static String[][] instanceRows =
    {
        { "ZENVIZO_BPM_WORK", "SESSID=?" },
        { "ZENVIZO_BPM_HISTORY", "SESSID=?" },
        { "ZENVIZO_BPM_DELEGATE", "SESSID=?" },
        { "ZENVIZO_BPM_BLOBDATA", "SESSID=? and PROC_NAME=?" },
        { "ZENVIZO_BPM_CORR", "SESSID=?" },
        { "ZENVIZO_BPM_CONTEXT", "SESSID=?" },
        { "ZENVIZO_BPM_PROCESS", "SESSID=? and PROC_NAME=?" }
    };

    // Context statements
    //
    static String deleteContext = "delete from ZENVIZO_BPM_CONTEXT where SESSID=?";
    /**
     * This one matches on both session id and process name, while setHasContext matches on the
     * session id alone. removeContext binds both values; updateProcess binds only the session id.
     */
    static String resetHasContext = "update ZENVIZO_BPM_PROCESS set HAS_CONTEXT='0' where SESSID=? and PROC_NAME=?";
    static String setHasContext = "update ZENVIZO_BPM_PROCESS set HAS_CONTEXT='1' where SESSID=?";
    /**
     * updateProcess tries this update first and falls back to insertContext only when the update
     * touched no row.
     */
    static String updateContext = "update ZENVIZO_BPM_CONTEXT set CONTEXT=? where SESSID=?";
    static String insertContext = "insert into ZENVIZO_BPM_CONTEXT (SESSID, CONTEXT) values(?,?)";

    // Definition statements
    //
    static String getDefinedActivity = "select ID from ZENVIZO_BPM_ACT_DEF where PROC_NAME=? and ACT_NAME=? and PROC_VERS=?";
    /**
     * Lists the instance ids of a process for deleteResources.
     */
    static String getProcessSessions = "select SESSID from ZENVIZO_BPM_PROCESS where PROC_NAME=?";

    // --- Constructors --------------------------------------------------
    //
    public Storage(Connection con)
    {
        // open() returns this connection for every operation, and release() never closes it
        // because it is the same object.
        connection = con;
        myConnection = false;
    }

    /**
     * connection stays null here, so each operation asks BootStrap for a fresh BPM connection, and
     * release() closes it afterwards.
     */
    public Storage()
    {
        myConnection = true;
    }

    // --- Tables --------------------------------------------------------
    //
    // Create the missing BPM tables in the BPM repository
    //
    public void create() throws SQLException
    {
        Connection con = open();
        // A null connection means none could be obtained. create then only logs and returns
        // instead of failing.
        if (con == null)
        {
            System.err.println("Storage: no BPM repository, BPM tables not created");
            return;
        }
        try
        {
            // getBinary stores the type in the static binary field shared by every Storage, so
            // later fixSql calls without an explicit type use it. The same value is passed on for
            // the _BLOB_ columns.
            getBinary(con.getMetaData());
            createTables(con, binary);
        }
        finally
        {
            release(con);
        }
    }

    // Create the missing BPM tables on the connection (an archive database), without changing
    // the binary type of the repository
    //
    public void createTables() throws SQLException
    {
        Connection con = open();
        try
        {
            // getBinaryType works out the type for this connection only and leaves the static
            // binary unchanged, so a database of another product does not change how repository
            // statements are rewritten.
            createTables(con, getBinaryType(con.getMetaData()));
        }
        finally
        {
            release(con);
        }
    }

    /**
     * Works on the given connection and leaves releasing it to the caller.
     */
    void createTables(Connection con, String binaryType) throws SQLException
    {
        String prod = con.getMetaData().getDatabaseProductName().toUpperCase();
        // HSQLDB cached tables keep their rows on disk rather than all in memory. The same keyword
        // is added for H2.
        boolean cached = prod.indexOf("HSQL") >= 0 || prod.indexOf("H2") >= 0;

        Statement stmt = con.createStatement();
        try
        {
            for (int i = 0; i < tables.length; i++)
            {
                // Existing tables are skipped, so a repeated call adds only the missing ones and
                // never alters the columns of a table already there.
                if (SqlUtil.tableExists(con, tables[i][0]))
                    continue;
                StringBuilder sb = new StringBuilder("create ");
                if (cached)
                    sb.append("cached ");
                // On H2 the CONTEXT entry gives "create cached table ZENVIZO_BPM_CONTEXT (SESSID
                // varchar(64) NOT NULL,CONTEXT _BLOB_,PRIMARY KEY (SESSID))". fixSql then turns
                // _BLOB_ into BLOB. On Oracle it would also quote START and COMMENT.
                sb.append("table ").append(tables[i][0]).append(' ').append(tables[i][1]);
                stmt.executeUpdate(fixSql(sb.toString(), binaryType));
            }
        }
        finally
        {
            stmt.close();
        }
        // With autocommit on, each statement is already committed, so an explicit commit is needed
        // only when it is off.
        if (!con.getAutoCommit())
            con.commit();
    }

    // --- Process instances ---------------------------------------------
    //
    // Remove all the data of a process instance
    //
    public void removeProcess(String procName, String sessid) throws SQLException, IOException
    {
        // A null archive means the rows are deleted without being written anywhere.
        removeProcess(procName, sessid, null);
    }

    // Remove all the data of a process instance. With an archive, the rows are first written to it
    // as SQL insert statements, one a line.
    //
    public void removeProcess(String procName, String sessid, FileOutputStream archive) throws SQLException, IOException
    {
        Connection con = open();
        try
        {
            // Tables are handled in instanceRows order, with the process row last, and each table
            // is archived just before its delete, so the archive holds exactly the rows being
            // removed.
            for (int i = 0; i < instanceRows.length; i++)
            {
                if (archive != null)
                    archive(con, instanceRows[i][0], instanceRows[i][1], procName, sessid, archive);

                // Only the fixed table names and conditions of instanceRows are concatenated; the
                // values go in through placeholders.
                PreparedStatement ps = con.prepareStatement(fixSql("delete from " + instanceRows[i][0] + " where " + instanceRows[i][1]));
                // For ZENVIZO_BPM_BLOBDATA the condition "SESSID=? and PROC_NAME=?" gets the
                // session id at 1 and the process name at 2. For ZENVIZO_BPM_WORK only the session
                // id is bound.
                bind(ps, instanceRows[i][1], procName, sessid);
                ps.executeUpdate();
                ps.close();
            }
            // A single commit after all tables makes the deletes of the whole instance take effect
            // together when autocommit is off.
            if (!con.getAutoCommit())
                con.commit();
        }
        finally
        {
            release(con);
        }
    }

    // Remove the stored context of an instance, its history stays
    //
    public void removeContext(String procName, String sessid) throws SQLException
    {
        Connection con = open();
        try
        {
            // Deletes the context row by session id only; work, history and the other instance
            // rows stay.
            PreparedStatement ps = con.prepareStatement(fixSql(deleteContext));
            ps.setString(1, sessid);
            ps.executeUpdate();
            ps.close();

            // HAS_CONTEXT goes back to '0' only on the process row whose session id and process
            // name both match.
            ps = con.prepareStatement(fixSql(resetHasContext));
            ps.setString(1, sessid);
            ps.setString(2, procName);
            ps.executeUpdate();
            ps.close();

            if (!con.getAutoCommit())
                con.commit();
        }
        finally
        {
            release(con);
        }
    }

    // Store the engine of an instance again, serialized
    //
    public void updateProcess(ProcessEngine engine) throws SQLException, IOException
    {
        // The ProcessContext only supplies the session id used as the key. The whole engine is
        // what gets stored.
        ProcessContext pc = engine.getProcessContext();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bos);
        // Java serialization throws NotSerializableException if anything reachable from the engine
        // is not Serializable, before any database work starts.
        oos.writeObject(engine);
        // Closing the object stream flushes it into bos, so toByteArray returns the complete data.
        oos.close();
        byte[] buff = bos.toByteArray();

        Connection con = open();
        try
        {
            PreparedStatement ps = con.prepareStatement(fixSql(updateContext));
            ps.setBytes(1, buff);
            ps.setString(2, pc.getSessid());
            int n = ps.executeUpdate();
            ps.close();
            // No updated row means this session has no context row yet, so the same bytes are
            // inserted instead. Update then insert acts as an upsert.
            if (n == 0)
            {
                ps = con.prepareStatement(fixSql(insertContext));
                ps.setString(1, pc.getSessid());
                ps.setBytes(2, buff);
                ps.executeUpdate();
                ps.close();
            }

            // Marks the process row as having a context. If there is no process row for the
            // session, the update simply matches nothing.
            ps = con.prepareStatement(fixSql(setHasContext));
            ps.setString(1, pc.getSessid());
            ps.executeUpdate();
            ps.close();

            if (!con.getAutoCommit())
                con.commit();
        }
        finally
        {
            release(con);
        }
    }

    // --- Message contents ----------------------------------------------
    //
    // Write the content of a message to a file
    //
    public void getBlob(String proc, String sessid, String message, String filePath) throws SQLException, IOException
    {
        Connection con = open();
        try
        {
            // PROC_NAME, SESSID and NAME form the primary key of ZENVIZO_BPM_BLOBDATA, so at most
            // one row comes back.
            PreparedStatement ps = con.prepareStatement(fixSql(getBlob));
            ps.setString(1, proc);
            ps.setString(2, sessid);
            ps.setString(3, message);
            ResultSet rs = ps.executeQuery();
            try
            {
                // A missing row raises IllegalArgumentException rather than SQLException, and the
                // target file is not touched because it is opened only after this check.
                if (!rs.next())
                    throw new IllegalArgumentException(proc + "#" + sessid + ": no content for " + message);
                InputStream is = rs.getBinaryStream(1);
                // FileOutputStream truncates an existing file. When DATA is null the stream is
                // null and the file is left empty.
                OutputStream os = new FileOutputStream(filePath);
                try
                {
                    if (is != null)
                    {
                        byte[] buff = new byte[8192];
                        int len;
                        // Copies in 8 KB chunks until read reports the end of the stream.
                        while ((len = is.read(buff)) > 0)
                            os.write(buff, 0, len);
                        is.close();
                    }
                }
                finally
                {
                    // The output is closed even when the copy fails, which may leave a partly
                    // written file.
                    os.close();
                }
            }
            finally
            {
                // Result set and statement are closed before the connection is released.
                rs.close();
                ps.close();
            }
        }
        finally
        {
            release(con);
        }
    }

    // Store a file as the content of a message, replacing the previous one
    //
    public void setBlob(String proc, String sessid, String message, String fileName, File content) throws SQLException, IOException
    {
        Connection con = open();
        // Starts as null so that the finally block closes the file only if it was opened.
        InputStream is = null;
        try
        {
            is = new FileInputStream(content);
            PreparedStatement ps = con.prepareStatement(fixSql(getBlobInfo));
            ps.setString(1, proc);
            ps.setString(2, sessid);
            ps.setString(3, message);
            ResultSet rs = ps.executeQuery();
            // COMMENT, MIME_TYPE and USER_NAME (columns 2, 3 and 5 of getBlobInfo) are carried
            // over from an existing row, so replacing the content keeps them. A new row gets null
            // comment and type.
            boolean found = rs.next();
            String comment = found ? rs.getString(2) : null;
            String type = found ? rs.getString(3) : null;
            String user = found ? rs.getString(5) : null;
            rs.close();
            ps.close();

            // Applies both to a new row and to an existing row whose USER_NAME is null.
            if (user == null)
                user = "anonymous";
            // The file length serves as DATA_SIZE and as the stream length. A 10240-byte file
            // gives DATA_SIZE 10240, and 10240 bytes are read from the stream.
            int size = (int) content.length();
            // File.lastModified gives milliseconds since the epoch, or 0 if it cannot be read. It
            // is stored as decimal text.
            String modified = Long.toString(content.lastModified());
            if (found)
            {
                // In the update, parameters 1 to 7 are the new values and 8 to 10 the key. In the
                // insert below, the key comes first.
                ps = con.prepareStatement(fixSql(updateBlob));
                ps.setString(1, fileName);
                setString(ps, 2, comment);
                setString(ps, 3, type);
                ps.setLong(4, size);
                ps.setString(5, user);
                ps.setString(6, modified);
                // The stream is read while executeUpdate runs, so it must stay open until then;
                // the finally block closes it afterwards.
                ps.setBinaryStream(7, is, size);
                ps.setString(8, proc);
                ps.setString(9, sessid);
                ps.setString(10, message);
            }
            else
            {
                ps = con.prepareStatement(fixSql(insertBlob));
                ps.setString(1, proc);
                ps.setString(2, sessid);
                ps.setString(3, message);
                ps.setString(4, fileName);
                setString(ps, 5, comment);
                setString(ps, 6, type);
                ps.setLong(7, size);
                ps.setString(8, user);
                ps.setString(9, modified);
                ps.setBinaryStream(10, is, size);
            }
            ps.executeUpdate();
            ps.close();

            if (!con.getAutoCommit())
                con.commit();
        }
        finally
        {
            if (is != null)
                is.close();
            release(con);
        }
    }

    // --- Deployment ----------------------------------------------------
    //
    // Deploy the resources of a business process: the BPM tables, and the definitions of the
    // activities of its work ports that are not defined yet for its version
    //
    public void deployResources(String processName, boolean tables, boolean activities, boolean debug) throws Exception
    {
        // create() uses the repository connection and sets the static binary type before any
        // statement below is rewritten.
        if (tables)
            create();
        if (!activities)
            return;

        // Reads and parses the process description before a connection is taken, so a missing or
        // bad file fails with nothing opened.
        zenvizo.process.bpel.Process proc = loadProcess(processName);
        Port[] ports = proc.getDefinitions().getPort();
        Connection con = open();
        try
        {
            // BackEnd writes the definitions on this same connection.
            BackEnd backEnd = new BackEnd(con);
            // One statement is reused for every operation, with its parameters bound again each
            // time.
            PreparedStatement ps = con.prepareStatement(fixSql(getDefinedActivity));
            // sequence counts every operation of every work port in declaration order, including
            // those already defined. With work ports A (x, y) and B (z), x gets 1, y 2 and z 3,
            // and z keeps 3 even if y is skipped.
            int sequence = 0;
            for (int i = 0; ports != null && i < ports.length; i++)
            {
                // Other ports and work ports without operations are skipped and do not advance the
                // sequence.
                if (!"work".equals(ports[i].getType()) || ports[i].getOperation() == null)
                    continue;
                Operation[] op = ports[i].getOperation();
                for (int j = 0; j < op.length; j++)
                {
                    ++sequence;
                    ps.setString(1, proc.getName());
                    ps.setString(2, op[j].getName());
                    ps.setInt(3, proc.getVersion());
                    ResultSet rs = ps.executeQuery();
                    // The check is by process, activity and version. A new version therefore
                    // defines all its activities again, while redeploying the same version adds
                    // only new ones.
                    boolean defined = rs.next();
                    rs.close();
                    if (defined)
                        continue;

                    ActivityBacker ab = new ActivityBacker();
                    ab.setProcess(proc.getName());
                    ab.setProcessDescription(proc.getDescription());
                    ab.setProcessVersion(proc.getVersion());
                    ab.setActivity(op[j].getName());
                    ab.setDescription(ports[i].getDescription());
                    ab.setSequence(sequence);
                    // The operations of an inbound work port start the process
                    ab.setStartable(ports[i].isReceive());
                    // The port's description is used as the activity description for every
                    // operation of that port.
                    backEnd.addActivityDef(ab);
                    if (debug)
                        System.err.println("Storage: activity " + op[j].getName() + " of " + proc.getName() + " defined");
                }
            }
            ps.close();
        }
        finally
        {
            release(con);
        }
    }

    // Remove all the data of a business process
    //
    public void deleteResources(String processName) throws Exception
    {
        // Removes both definitions and instances, without debug output.
        deleteResources(processName, true, true, false);
    }

    // Remove the data of a business process: its activity definitions (with their grants,
    // delegations, work and history) and its instances
    //
    public void deleteResources(String processName, boolean definitions, boolean instances, boolean debug) throws Exception
    {
        Connection con = open();
        try
        {
            if (instances)
            {
                // All session ids are read and the result set is closed before any delete runs
                // against the same tables.
                List sessions = new ArrayList();
                PreparedStatement ps = con.prepareStatement(fixSql(getProcessSessions));
                ps.setString(1, processName);
                ResultSet rs = ps.executeQuery();
                while (rs.next())
                    sessions.add(rs.getString(1));
                rs.close();
                ps.close();

                // This Storage gets con from open() and its release() never closes it, so the loop
                // keeps working on this connection. With autocommit off, each instance is
                // committed on its own.
                Storage storage = new Storage(con);
                for (int i = 0; i < sessions.size(); i++)
                    storage.removeProcess(processName, (String) sessions.get(i));
                if (debug)
                    System.err.println("Storage: " + sessions.size() + " instances of " + processName + " removed");
            }
            if (definitions)
            {
                // The returned flag is only used for the debug message.
                boolean found = new BackEnd(con).deleteWorkFlow(processName);
                if (debug && found)
                    System.err.println("Storage: activities of " + processName + " removed");
            }
        }
        finally
        {
            release(con);
        }
    }

    // Read the description of a deployed business process
    //
    static zenvizo.process.bpel.Process loadProcess(String processName) throws Exception
    {
        // Path is <zenvizo.base>/apps/<processName>/META-INF/process.xml. If the property is
        // unset, new StringBuilder(null) throws NullPointerException.
        StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
        sb.append(File.separator).append("apps");
        sb.append(File.separator).append(processName);
        sb.append(File.separator).append("META-INF");
        sb.append(File.separator).append("process.xml");
        String xml = new String(FileContent.getContent(sb.toString()));
        zenvizo.process.bpel.Process proc = new zenvizo.process.bpel.Process();
        proc.load(xml);
        return proc;
    }

    // --- Connection ----------------------------------------------------
    //
    // Nothing to release: each operation gives back the connection it took, and a connection
    // given to the constructor stays open
    //
    public void close()
    {
    }

    // Connection for one operation
    //
    Connection open() throws SQLException
    {
        // A connection given to the constructor is reused for every operation.
        if (connection != null)
            return connection;
        // Built with a null connection, there is nothing to fall back on, so null is returned and
        // create() reports the missing repository.
        if (!myConnection)
            return null;
        // A new connection for each call. release() closes it because it differs from the
        // connection field.
        return (Connection) BootStrap.zenvizoAccess.execute("manager", "getBpmConnection()", null);
    }

    // End of one operation
    //
    void release(Connection con) throws SQLException
    {
        // Accepts null and closes only connections that are not the constructor's own.
        if (con != null && con != connection)
            con.close();
    }

    // --- Support -------------------------------------------------------
    //
    // Bind the instance in a condition of instanceRows
    //
    static void bind(PreparedStatement ps, String condition, String procName, String sessid) throws SQLException
    {
        // Every condition in instanceRows starts with SESSID=?, so the session id is always
        // parameter 1, and the process name is parameter 2 when PROC_NAME appears.
        ps.setString(1, sessid);
        if (condition.indexOf("PROC_NAME") >= 0)
            ps.setString(2, procName);
    }

    static void setString(PreparedStatement ps, int index, String value) throws SQLException
    {
        // Null values are bound with setNull and the VARCHAR type instead of being passed to
        // setString.
        if (value != null)
            ps.setString(index, value);
        else
            ps.setNull(index, Types.VARCHAR);
    }

    // Write the rows of one table as insert statements
    //
    static void archive(Connection con, String table, String condition, String procName, String sessid, OutputStream out) throws SQLException, IOException
    {
        // select * takes the column list from the metadata, so the insert statements follow the
        // table's actual layout.
        PreparedStatement ps = con.prepareStatement(fixSql("select * from " + table + " where " + condition));
        bind(ps, condition, procName, sessid);
        ResultSet rs = ps.executeQuery();
        ResultSetMetaData md = rs.getMetaData();
        int cols = md.getColumnCount();

        // The header is built once per table, for example "insert into ZENVIZO_BPM_CORR
        // (SESSID,PROC_NAME,NAME,VALUE) values(".
        StringBuilder head = new StringBuilder("insert into ").append(table).append(" (");
        for (int i = 1; i <= cols; i++)
        {
            if (i > 1)
                head.append(',');
            head.append(md.getColumnName(i));
        }
        head.append(") values(");

        // With no matching rows nothing is written, not even the header.
        while (rs.next())
        {
            StringBuilder sb = new StringBuilder(head);
            for (int i = 1; i <= cols; i++)
            {
                if (i > 1)
                    sb.append(',');
                literal(sb, rs, i, md.getColumnType(i));
            }
            // Each statement ends with a line end and no semicolon. literal() rewrites line ends
            // inside values, so one row always stays on one line.
            sb.append(")\n");
            out.write(sb.toString().getBytes("UTF-8"));
        }
        rs.close();
        ps.close();
    }

    // Append the SQL literal of one column. Binary values are written in hexadecimal; line ends
    // inside texts are rebuilt with CHAR() so that a statement stays on one line.
    //
    static void literal(StringBuilder sb, ResultSet rs, int col, int type) throws SQLException
    {
        // The literal form is chosen from the JDBC type reported by the metadata.
        switch (type)
        {
        case Types.BINARY:
        case Types.VARBINARY:
        case Types.LONGVARBINARY:
        case Types.BLOB:
            byte[] b = rs.getBytes(col);
            if (b == null)
            {
                sb.append("NULL");
                return;
            }
            sb.append('\'');
            for (int i = 0; i < b.length; i++)
            {
                // Masking with 15 after the shift handles negative bytes. 0xA5 is -91, and -91 >>
                // 4 is -6; masked with 15 that gives 10, written as 'a'. The bytes 0x0F, 0xA5
                // become '0fa5' in lowercase.
                sb.append(Character.forDigit((b[i] >> 4) & 15, 16));
                sb.append(Character.forDigit(b[i] & 15, 16));
            }
            sb.append('\'');
            return;
        case Types.TINYINT:
        case Types.SMALLINT:
        case Types.INTEGER:
        case Types.BIGINT:
        case Types.NUMERIC:
        case Types.DECIMAL:
        case Types.REAL:
        case Types.FLOAT:
        case Types.DOUBLE:
            // Numbers are written unquoted, in the driver's text form.
            String n = rs.getString(col);
            sb.append(n == null ? "NULL" : n);
            return;
        // Any other type, including character and date columns, is written as its getString text
        // between quotes.
        default:
            String s = rs.getString(col);
            if (s == null)
            {
                sb.append("NULL");
                return;
            }
            sb.append('\'');
            for (int i = 0; i < s.length(); i++)
            {
                char c = s.charAt(i);
                // A quote is doubled, so it's becomes 'it''s'.
                if (c == '\'')
                    sb.append("''");
                else if (c == '\n' || c == '\r')
                    sb.append("'||CHAR(").append((int) c).append(")||'");
                else
                    sb.append(c);
            }
            sb.append('\'');
        }
    }
}
