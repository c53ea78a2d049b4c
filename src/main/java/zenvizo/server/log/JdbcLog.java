/*
 * Stores server log records in relational tables through JDBC, using up to four tables named from
 * logTable: the main table, logTable_EVENT, logTable_DATA and logTable_DATA_ATTA. Every row is
 * keyed by TIME, SEQUENCE and SERVER_NAME. start() opens one long-lived connection, creates any
 * missing tables from the column descriptors and prepares the insert statements. logMessage() then
 * writes each record and its attribute lines, and saveData() stores serialized recovery data and
 * attachments. After every maxScan writes, rotate() sets a flag, and the next maintenance() call
 * trims old rows on a connection of its own, optionally writing them as SQL inserts to a backup
 * file.
 */
package zenvizo.server.log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.NotSerializableException;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.activation.DataHandler;
import javax.sql.DataSource;
import javax.xml.rpc.handler.soap.SOAPMessageContext;
import javax.xml.soap.AttachmentPart;

import zenvizo.jms.FSObjectMessage;
import zenvizo.jms.MailMessage;
import zenvizo.server.SerAttachmentPart;
import zenvizo.server.SerSOAPMessage;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.runtime.JdbcResource;
import zenvizo.server.deploy.runtime.JdbcSource;
import zenvizo.util.ClassVersion;
import zenvizo.util.FileContent;
import zenvizo.util.JBConnection;
import zenvizo.util.Serialization;

/**
 * <p> Log connector storing data in a relational database via JDBC.</p>
 */

@ClassVersion(
    date="07/07/2008",
    reason="ERRORMSG value truncated to 127 if longer.")
public class JdbcLog extends AbstractLog {

    /**
     * Columns of the log table: name, SQL type, "1" for primary key columns.
     */
    public String[][] logTableDescr = {
        {"TIME", "numeric(15) NOT NULL", "1"},
        {"SEQUENCE", "numeric(15) NOT NULL", "1"},
        {"EVENT_NAME", "varchar(64)", ""},
        {"EVENT_LEVEL", "varchar(64)", ""},
        {"EVENT_MODULE", "varchar(64)", ""},
        {"MESSAGE", "varchar(128) NULL", ""},
        {"NAME", "varchar(250) NULL", ""},
        {"METHOD", "varchar(250) NULL", ""},
        {"OBJECT_ID", "varchar(64) NULL", ""},
        {"SESS_ID", "varchar(32) NULL", ""},
        {"METH_ID", "varchar(32) NULL", ""},
        {"CONTAINER_ID", "varchar(32) NULL", ""},
        {"SESS_HEAD", "char(1) NULL", ""},
        {"ERROR", "char(1) NULL", ""},
        {"ERRORMSG", "varchar(128) NULL", ""},
        {"APPLICATION", "varchar(64) NULL", ""},
        {"SUB_MODULE", "varchar(64) NULL", ""},
        {"SERVER_NAME", "varchar(64) NOT NULL", "1"}
    };

    /**
     * Columns of the event table: name, SQL type, "1" for primary key columns.
     */
    public String[][] eventLogTableDescr = {
        {"TIME", "numeric(15) NOT NULL", "1"},
        {"SEQUENCE", "numeric(15) NOT NULL", "1"},
        {"EVTSEQ", "numeric(5) NOT NULL", "1"},
        {"HEAD", "char(1)", ""},
        {"MSG_TITLE", "varchar(64)", ""},
        {"MSG_VALUE", "varchar(255)", ""},
        {"SERVER_NAME", "varchar(64) NOT NULL", "1"}
    };

    /**
     * Columns of the data table: name, SQL type, "1" for primary key columns.
     * _BLOB_ is replaced by the binary type of the database product.
     */
    public String[][] dataTableDescr = {
        {"TIME", "numeric(15) NOT NULL", "1"},
        {"SEQUENCE", "numeric(15) NOT NULL", "1"},
        {"RECOVERY", "numeric(2)", ""},
        {"REF", "varchar(32)", ""},
        {"EVENT", "numeric(1)", ""},
        {"MODULE", "varchar(128)", ""},
        {"METHOD", "varchar(128)", ""},
        {"METHOD_ID", "varchar(32)", ""},
        {"ERROR", "varchar(128) NULL", ""},
        {"SERVER_NAME", "varchar(64) NOT NULL", "1"},
        {"DATA", "_BLOB_", ""},
    };

    /**
     * Columns of the data attachment table: name, SQL type, "1" for primary key columns.
     * _BLOB_ is replaced by the binary type of the database product.
     */
    public String[][] dataAttachmentTableDescr = {
        {"TIME", "numeric(15) NOT NULL", "1"},
        {"SEQUENCE", "numeric(15) NOT NULL", "1"},
        {"ATT_IDX", "numeric(3) NOT NULL", "1"},
        {"ATT_HDL", "varchar(32)", ""},
        {"ATT_NAME", "varchar(64)", ""},
        {"ATT_MIME", "varchar(64)", ""},
        {"SERVER_NAME", "varchar(64) NOT NULL", "1"},
        {"ATT_OBJ", "_BLOB_", ""},
    };

    // BLOB NAME per Database product
    public static String hsqlBinary = "LONGVARBINARY";
    /**
     * Used by checkTable in place of _BLOB_. The name is picked by matching the uppercased product
     * name from DatabaseMetaData, tried in this order: HSQL, H2, MYSQL, ORACLE,
     * SYBASE/ADAPTIVE/MICROSOFT, POSTGRES. A product that matches none of these keeps the literal
     * _BLOB_ text in the create statement.
     */
    public static String h2Binary = "BLOB";
    public static String mysqlBinary = "LONGBLOB";
    public static String oracleBinary = "LONG RAW";
    public static String sybaseBinary = "IMAGE";
    public static String postgresBinary = "BYTEA";


    /**
     * start() runs String.replace on this template, which swaps every occurrence of ZENVIZO_LOG
     * for logTable. The 18 placeholders follow the logTableDescr column order, and logMessage
     * binds them by position 1 to 18, so the template, the descriptor and those indexes must
     * change together.
     */
    String insertLogString
        = "insert into ZENVIZO_LOG"
        + "(TIME,"
        + "SEQUENCE,"
        + "EVENT_NAME,"
        + "EVENT_LEVEL,"
        + "EVENT_MODULE,"
        + "MESSAGE,"
        + "NAME,"
        + "METHOD,"
        + "OBJECT_ID,"
        + "SESS_ID,"
        + "METH_ID,"
        + "CONTAINER_ID,"
        + "SESS_HEAD,"
        + "ERROR,"
        + "ERRORMSG,"
        + "APPLICATION,"
        + "SUB_MODULE,"
        + "SERVER_NAME)"
        + " values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

    /**
     * After the table-name replacement, ZENVIZO_LOG_EVENT becomes logTable followed by _EVENT,
     * which is the name checkTable creates. EVTSEQ takes the running counter from logEvent, so it
     * keeps one record's lines apart under the same TIME and SEQUENCE.
     */
    String insertEventString
        = "insert into ZENVIZO_LOG_EVENT "
        + "(TIME,SEQUENCE,EVTSEQ,HEAD,MSG_TITLE,MSG_VALUE,SERVER_NAME)"
        + " values(?,?,?,?,?,?,?)";

    /**
     * The four delete templates are prepared on the maintenance connection in each maintenance()
     * run, and deleteEntryMaintenance uses them to remove one record from each table.
     */
    String deleteLogString
        = "delete from ZENVIZO_LOG"
        + " where TIME=? and SEQUENCE=? and SERVER_NAME=?";

    String deleteEventString
        = "delete from ZENVIZO_LOG_EVENT"
        + " where TIME=? and SEQUENCE=? and SERVER_NAME=?";

    /**
     * DATA is left out of this insert. The blob is written afterwards by insertDataBlobString as
     * an update on the same key, so the row has to be inserted first or the update changes
     * nothing.
     */
    String insertDataString
        = "insert into ZENVIZO_LOG_DATA "
        + "(TIME,SEQUENCE,RECOVERY,EVENT,MODULE,METHOD,METHOD_ID,ERROR,SERVER_NAME)"
        + " values(?,?,?,?,?,?,?,?,?)";

    /**
     * Binds the blob as parameter 1, then the key as 2 to 4. saveData fills them in that order.
     */
    String insertDataBlobString
        = "update ZENVIZO_LOG_DATA set DATA=?"
        + " where TIME=? and SEQUENCE=? and SERVER_NAME=?";

    String deleteDataString
        = "delete from ZENVIZO_LOG_DATA"
        + " where TIME=? and SEQUENCE=? and SERVER_NAME=?";

    /**
     * Follows the same two-step pattern as the data table: first the descriptive row, then the
     * ATT_OBJ blob set by an update. ATT_IDX is part of the key, so each attachment of a record
     * needs its own index.
     */
    String insertDataAttachmentString
        = "insert into ZENVIZO_LOG_DATA_ATTA "
        + "(TIME,SEQUENCE,ATT_IDX,ATT_HDL,ATT_NAME,ATT_MIME,SERVER_NAME)"
        + " values(?,?,?,?,?,?,?)";

    /**
     * The key includes ATT_IDX, so only the attachment row just inserted with that index receives
     * the blob.
     */
    String insertDataAttachmentBlobString
        = "update ZENVIZO_LOG_DATA_ATTA set ATT_OBJ=?"
        + " where TIME=? and SEQUENCE=? and ATT_IDX=? and SERVER_NAME=?";

    /**
     * No ATT_IDX condition, so one call removes every attachment row of the record.
     */
    String deleteDataAttachmentString
        = "delete from ZENVIZO_LOG_DATA_ATTA"
        + " where TIME=? and SEQUENCE=? and SERVER_NAME=?";

    /**
     * The driver to use
     */
    String driver;

    /**
     * the name of the table to save records (default ZENVIZO_LOG)
     */
    String logTable = "ZENVIZO_LOG";

    /**
     * Detail of stack traces stored in the event table:
     * 0: first line only
     * 1: filtered stack frames
     * 2: all lines
     */
    int logLevel = 1;

    /**
     * Stored and returned only through setSystem and getSystem in this class.
     */
    boolean system;

    /**
     * the maximum number of rows the log table
     * should contain (when 0, not limited) (default 0)
     */
    int maxRowSize = 0;

    /**
     * The maximum age of records in milliseconds, 0 means no limit.
     */
    long maxHistory = 0;

    /**
     * The maximum number of session to store when 0 no maximum (default 0).
     */
    int maxSession = 0;

    /**
     * Maximum number of record before to check the maximum row
     * number or session. Default 1000.
     */
    int maxScan = 1000;

    /**
     * True means, save deleted records in a file.
     */
    boolean saveDeleted;

    /**
     * the directory to store deleted records
     * zenvizo.base/logs if undefined, relative paths are resolved under it
     */
    String backupDir;

    /**
     * The backup name, (default zenvizo_log.sql)
     * add a ? char to generate a file suffix based on date format
     * (yyyyMMdd_HHmmss).
     */
    String backupFile;

    /**
     * Should log save the data ?
     * control save data to data table (recovery data
     * from database) default true.
     */
    boolean saveData = true;

    /**
     * Should empty the log tables on start ?
     */
    boolean deleteOnStart;

    /**
     * Should stop on SQLException.
     */
    boolean stopOnError = true;

    /**
     * Performs a rotation on start (default true).
     */
    boolean rotateOnStart = true;

    /**
     * For hsqldb : will perform a CHECKPOINT DEFRAG on
     * each rotation (default false)
     */
    boolean defragOnRotate;

    /**
     * the connection used to persist record.
     */
    private Connection log;

    /**
     * The statement of records.
     */
    private PreparedStatement insertLog;

    /**
     * The statement of detail of record.
     */
    private PreparedStatement insertEvent;
    /**
     * Prepared in start() only when saveData is true. saveData() is the only user, and logMessage
     * reaches it only when saveData is set.
     */
    private PreparedStatement insertData;
    private PreparedStatement insertDataBlob;
    private PreparedStatement insertDataAttachment;
    private PreparedStatement insertDataAttachmentBlob;
    /**
     * Prepared again on each maintenance() run against that run's own connection, so they are
     * usable only while a maintenance run is in progress.
     */
    private PreparedStatement deleteLog;
    private PreparedStatement deleteEvent;
    private PreparedStatement deleteData;
    private PreparedStatement deleteDataAttachment;

    private String nl = System.getProperty("line.separator");

    /**
     * The stream of log when saveDeleted is enable.
     */
    private FileOutputStream backup;

    /**
     * Guards the session-count trim in maintenance(). It is cleared after one pass of that trim
     * completes, so the trim by session count runs at most once for each instance.
     */
    private boolean firstChunk = true;

    /**
     * Counts rows successfully inserted into the log table since the last rotation was scheduled.
     * It is reset to 0 when it passes maxScan.
     */
    private int msgWritten = 0;

    /**
     * Filled in call order by setConfigProperty. getConnection reads it through getConfigProperty
     * on every call.
     */
    private ArrayList cpList = new ArrayList();

    /**
     * When true, getConnection wraps each connection with the stack trace of its creation, and
     * stop() prints every entry still held in clients.
     */
    private boolean debug;
    /**
     * Used only to format timestamps in debug output.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyy HH:mm:ss:SSS");

    /**
     * Read from the zenvizo.name property at construction. Every row written carries it in
     * SERVER_NAME, which is part of each primary key.
     */
    String serverName = System.getProperty("zenvizo.name");

    /**
     * Extensions that getMimeType maps to text/plain. They are compared with the extension after
     * it has been lowercased.
     */
    String[] textPlain =
        {"txt", "xml", "xsl", "xsd", "hpr", "hl7", "hprim", "hpk", "html", "bat", "sh",
         "properties", "sql", "java"};
    /**
     * Built in start() by splitting mimeText at commas, with tokens kept exactly as split. It
     * stays null when mimeText is not set.
     */
    String[] mimeTextTab;

    /**
     * a comma separated list of additional extensions
     * stored as text/plain (i.e hpk,hl7)
     */
    String mimeText;
    /**
     * Set by getConnection. For a Driver it is the URL; for a DataSource it is built from the
     * serverName, portnumber and databaseName properties. start() prints it after connecting.
     */
    String signature;

    /**
     * Set by rotate() and cleared at the top of maintenance(), so each rotate request leads to at
     * most one maintenance run.
     */
    boolean doMaintenance;

    /**
     * Debug-only map from each connection opened by getConnection to the stack at its creation. It
     * is handed to JBConnection, and stop() prints whatever entries it still holds.
     */
    HashMap<Connection,StackTraceElement[]> clients = new HashMap<Connection,StackTraceElement[]>();


    /**
     * Insert the record in the log table if conditions are met
     * and schedule a rotation every maxScan records.
     * Insert the record details in the event table if laconic is false.
     */
    @Override
    public synchronized void logMessage(LogMessageEvent lme) {

        // Running EVTSEQ counter for this record's event rows. logEvent pre-increments it, so the
        // first event row gets 2.
        int idx = 1;

        LogEvent record = lme.getRecord();

        // A log that was never started, or has been stopped, drops messages without any output.
        if (log == null) {
            return;
        }
        // A message that carries no record acts as a stop request. It closes the connection, and
        // the check above then drops every later message.
        if (record == null) {
            stop();
            return;
        }
        // errorStr is derived before saveData and the filters, so the data table receives it even
        // for records the filters reject. A String gives its first line, a String[] its first
        // element, and anything else its toString(). The result is cut to 127 characters; for
        // example, a 200-character first line keeps characters 0 to 126.
        String errorStr = null;
        if (record.get("error") != null) {
            Object val = record.get("error");
            if (val instanceof String) {
                try {
                    LineNumberReader lnr =
                        new LineNumberReader(new StringReader((String) val));
                    errorStr = lnr.readLine();
                    if (errorStr != null && errorStr.length() > 127)
                        errorStr = errorStr.substring(0, 127);
                } catch (IOException ignore) {
                }
            } else if (val instanceof String[]) {
                errorStr = ((String[]) val)[0];
            } else {
                errorStr = val.toString();
            }
            if (errorStr != null && errorStr.length() > 127)
                errorStr = errorStr.substring(0, 127);
        }
        // Data is saved for records that have associated data or are recoverable, whether or not
        // the filters below accept them. It goes through the data-table statements, not insertLog.
        if (saveData &&
            (record.getAssociatedData() != null || record.getRecoverable()))
            saveData(record, errorStr);

        // checkFilters is inherited. A rejected record gets no log or event rows, but any data row
        // written just above remains.
        if (!checkFilters(record)) {
            return;
        }

        try {
            insertLog.setLong(1, record.getTime());
            insertLog.setLong(2, record.getSequence());
            insertLog.setString(3, record.getEventName());
            insertLog.setString(4, record.getEventLevel());
            insertLog.setString(5, record.getEventModule());
            String msg = record.getMessage();
            // Cuts MESSAGE to 128 characters to fit the varchar(128) column.
            insertLog.setString(6, msg != null && msg.length() > 128 ? msg.substring(0, 128) : msg);
            insertLog.setString(7, record.getName());
            insertLog.setString(8, (String) record.get("method"));
            // OBJECT_ID is reduced to fit varchar(64). The text after the last '.' is kept; if
            // that is still longer than 64, the text from the last space onward is kept (the space
            // included); then it is cut to 64. Example: "a.b.Foo" gives "Foo".
            String sid = record.getId();

            if (sid != null) {
                int dot;
                if ((dot = sid.lastIndexOf('.')) != -1) {
                    sid = sid.substring(dot + 1);
                }
                if (sid.length() > 64) {
                    dot = sid.lastIndexOf(' ');
                    if (dot != -1)
                        sid = sid.substring(dot);
                }
                if (sid.length() > 64)
                    sid = sid.substring(0, 64);

            }
            insertLog.setString(9, sid);
            insertLog.setString(10, record.getSessionId());
            insertLog.setString(11, (String) record.get("methodId"));
            insertLog.setString(12, (String) record.get("container-id"));
            // SESS_HEAD stores the session-head flag as "1" or "0".
            insertLog.setString(13, record.isSessHead() ? "1" : "0");
            // Event rows are written only when laconic is false and the record holds attributes.
            // Keys already stored in their own columns are skipped. These rows are inserted before
            // the main row at the end of this block, so a failure of that insert leaves them in
            // place.
            if (!this.laconic && !record.isEmpty()) {
                boolean fillLastCol = false;
                for (Iterator it = record.keySet().iterator(); it.hasNext();) {
                    String key = (String) it.next();
                    if ("method".equals(key))
                        continue;
                    if ("container-id".equals(key))
                        continue;
                    if ("application".equals(key))
                        continue;
                    if ("sub-module".equals(key))
                        continue;
                    if ("methodId".equals(key))
                        continue;
                    Object val = record.get(key);
                    // With traceErrors off, the event table receives only the error's first line
                    // or first array element. Other keys, linked-error included, pass through
                    // whole, and logEvent then applies its logLevel filtering.
                    if ("error".equals(key) && !traceErrors) {
                        if (val instanceof String) {
                            LineNumberReader lnr =
                                new LineNumberReader(new StringReader((String) val));
                            val = lnr.readLine();
                        } else if (val instanceof String[]) {
                            val = ((String[]) val)[0];
                        }
                    }
                    // logEvent returns the last index it used, so numbering carries on across keys
                    // and EVTSEQ stays unique within the record's key.
                    idx = logEvent(record.getTime(), record.getSequence(), idx, key, val);
                }
            }
            // ERROR is "1" whenever an error attribute exists, and ERRORMSG then receives the
            // truncated errorStr.
            insertLog.setString(14, record.get("error") != null ? "1" : "0");
            if (record.get("error") != null) {
                insertLog.setString(15, errorStr);
            } else {
                insertLog.setString(15, null);
            }
            insertLog.setString(16, (String) record.get("application"));
            insertLog.setString(17, (String) record.get("sub-module"));
            // serverName comes from the zenvizo.name system property. checkTable declares this
            // column NOT NULL, so if the property is unset, inserts into a table it created fail.
            insertLog.setString(18, serverName);
            insertLog.executeUpdate();
            msgWritten++;
            // rotate() only sets a flag; the deletion happens when maintenance() is next called.
            // With maxScan 1000, the 1001st successful write schedules it and resets the counter.
            // With maxScan 0, every write schedules it.
            if (msgWritten > maxScan) {
                rotate();
                msgWritten = 0;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            System.err.println("==================================");
            System.err.println(record.toString());
            System.err.println("==================================");
            showRecord(record.getTime(), record.getSequence());
            if (stopOnError) {
                stop();
                System.err.println("Stopping Jdbc log.");
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.err.println("==================================");
            System.err.println(record.toString());
            System.err.println("==================================");
            showRecord(record.getTime(), record.getSequence());
        }
    }

    /**
     * Prints to stderr the log-table row with this key, to help diagnose a failed insert. The
     * first two columns are read as longs and the rest as strings. Any failure here is only
     * printed.
     */
    private void showRecord(long t, long s) {
        try {
            PreparedStatement ps = log.prepareStatement(
                "select * from " + logTable
                + " where TIME=? and SEQUENCE=? and SERVER_NAME=?");

            ps.setLong(1, t);
            ps.setLong(2, s);
            ps.setString(3, serverName);
            ResultSet rs = ps.executeQuery();
            ResultSetMetaData rsm = rs.getMetaData();
            System.err.println("===== IN DB for " + t + " - " + s + " ========");
            while (rs.next()) {
                for (int i = 0; i < rsm.getColumnCount(); i++) {
                    System.err.print(rsm.getColumnName(i + 1) + " = ");
                    // Columns 1 and 2 are TIME and SEQUENCE in the logTableDescr order that
                    // checkTable uses.
                    if (i < 2)
                        System.err.println(rs.getLong(i + 1));
                    else
                        System.err.println(rs.getString(i + 1));
                }
            }
            System.err.println("==================================");
            ps.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * insert the record in the event log
     */
    private int logEvent(long t, long seq, int idx, String key, Object val) {
        // Writes one event row per line of the value and returns the last EVTSEQ used. Each
        // written row takes ++idx. Values that are neither String nor String[] write nothing and
        // return idx unchanged.
        String s = null;
        boolean isError = false;
        // Only error and linked-error values get stack-trace filtering; every line of any other
        // key is written.
        if ("error".equals(key) || "linked-error".equals(key))
            isError = true;
        try {
            // A String is split into lines. The first line is always written and flagged HEAD "1";
            // later lines are flagged "0".
            if (val instanceof String) {
                LineNumberReader lnr = new LineNumberReader(new StringReader((String) val));
                boolean first = true;
                int nbRec = 0;
                boolean alien = false;
                while ((s = lnr.readLine()) != null) {
                    boolean doLog = true;
                    // Filtering applies only to lines after the first. Level 0 drops them all.
                    // Level 1 filters frame lines as below. Level 2, or any other value, writes
                    // every line.
                    if (isError && !first) {
                        if (logLevel == 0) {
                            doLog = false;
                        } else if (logLevel == 1) {
                            // Example at level 1: "Ex", "at zenvizo.A", "at java.B", "at
                            // zenvizo.C", "at com.x.D", "at zenvizo.E" gives the rows Ex,
                            // zenvizo.A, zenvizo.C and com.x.D. The java frame is dropped, and
                            // zenvizo.E is dropped because a line from another package came before
                            // it.
                            String msg = s.trim();
                            if (msg.startsWith("at java") ||
                                msg.startsWith("at sun.")) {
                                doLog = false;
                            } else if (msg.startsWith("at zenvizo")) {
                                if (alien || nbRec > 3) {
                                    doLog = false;
                                }
                            } else {
                                // Any other line, such as a Caused by line or a frame from another
                                // package, is written. After it, later zenvizo frames are dropped.
                                alien = true;
                            }
                        } else if (logLevel == 2) {
                            doLog = true;
                        }
                    }
                    if (doLog) {
                        insertEvent.setLong(1, t);
                        insertEvent.setLong(2, seq);
                        // Pre-increment, so the index passed in is treated as already used.
                        insertEvent.setInt(3, ++idx);
                        insertEvent.setString(4, first ? "1" : "0");
                        insertEvent.setString(5, key);
                        // Cuts each line to 255 characters to fit the varchar(255) MSG_VALUE
                        // column.
                        if (s.length() > 255)
                            s = s.substring(0, 255);
                        insertEvent.setString(6, s);
                        insertEvent.setString(7, serverName);
                        insertEvent.executeUpdate();
                        nbRec++;
                    }
                    first = false;
                }
            } else if (val instanceof String[]) {
                for (int j = 0; j < ((String[]) val).length; j++) {
                    LineNumberReader lnr =
                        new LineNumberReader(new StringReader(((String[]) val)[j]));
                    int k = 0;
                    while ((s = lnr.readLine()) != null) {
                        insertEvent.setLong(1, t);
                        insertEvent.setLong(2, seq);
                        insertEvent.setInt(3, ++idx);
                        insertEvent.setString(4, k == 0 ? "1" : "0");
                        insertEvent.setString(5, key);
                        if (s.length() > 255)
                            s = s.substring(0, 255);
                        insertEvent.setString(6, s);
                        insertEvent.setString(7, serverName);
                        insertEvent.executeUpdate();
                        k++;
                    }
                }
            }
            // Returns the index of the last row written, and the caller passes it back for the
            // next key.
            return idx;
        } catch (SQLException e) {
            System.err.println("JdbcLog.insertEvent: " + e.getMessage());
            System.err.println("insertEventString=" + insertEventString);
            System.err.println("\tt=" + t + " seq=" + seq + " idx=" + idx + " key=" + key + " s=" + s);
            e.printStackTrace();
            // After a failure, the counter moves one past the last value used, so the next key
            // does not reuse it. Rows already written for this key remain.
            return ++idx;
        } catch (IOException e) {
            e.printStackTrace();
            return ++idx;
        }
    }

    /**
     * Fill a LogEvent from the record.
     */
    public static boolean fillLogEvent(ResultSet rs, LogEvent lv)
        throws SQLException {

        // Reads by column position in logTableDescr order, so rs must be on a row from a select *
        // of a table with that layout. Columns 11, 13, 14 and 18 are not read. Optional attributes
        // are put only when non-null.
        lv.eventName = rs.getString(3);
        lv.eventLevel = rs.getString(4);
        lv.eventModule = rs.getString(5);
        lv.id = rs.getString(9);
        lv.message = rs.getString(6);
        lv.sessId = rs.getString(10);
        lv.name = rs.getString(7);
        String value;
        if ((value = rs.getString(8)) != null)
            lv.put("method", value);
        if ((value = rs.getString(12)) != null)
            lv.put("container-id", value);
        lv.sequence = rs.getLong(2);
        lv.time = rs.getLong(1);
        if ((value = rs.getString(15)) != null)
            lv.put("error", value);
        if ((value = rs.getString(16)) != null)
            lv.put("application", value);
        if ((value = rs.getString(17)) != null)
            lv.put("sub-module", value);
        // Always returns true; failures surface as SQLException.
        return true;
    }

    /**
     * Write the record and its events as SQL insert statements in the backup file.
     */
    private void saveRecord(long t, long seq) throws SQLException {
        // Copies one record as SQL insert lines. Every non-null value is quoted with single quotes
        // doubled: O'Neil becomes 'O''Neil'. Nulls are written as null. Lines end with \r\n, and
        // bytes use the platform default charset. Only the log and event tables are copied.
        try {
            Statement stmt = log.createStatement();
            ResultSet rs = stmt.executeQuery(
                "select * from " + logTable
                + " where TIME=" + t + " and SEQUENCE=" + seq
                + " and SERVER_NAME='" + serverName + "'");

            // At most one main row is expected for the key. Event rows are looked up only when
            // that row exists.
            if (rs.next()) {
                ResultSetMetaData rsmd = rs.getMetaData();
                StringBuffer sb = new StringBuffer("insert into ");
                sb.append(logTable).append(" values(");
                for (int ii = 1; ii <= rsmd.getColumnCount(); ii++) {
                    if (ii > 1)
                        sb.append(",");
                    Object col = rs.getObject(ii);
                    if (col == null) {
                        sb.append("null");
                    } else {
                        sb.append("'").append(col.toString().replace("'", "''")).append("'");
                    }
                }

                sb.append(");").append("\r\n");
                backup.write(sb.toString().getBytes());

                if (!laconic) {
                    // Running another query on the same Statement closes rs under JDBC rules. rs
                    // is not read again after this point.
                    ResultSet rs2 = stmt.executeQuery(
                            "select * from " + logTable + "_EVENT where TIME=" + t
                            + " and SEQUENCE=" + seq + " and SERVER_NAME='" + serverName
                            + "' order by TIME");
                    ResultSetMetaData rsmd2 = rs2.getMetaData();
                    while (rs2.next()) {
                        sb = new StringBuffer("insert into ");
                        sb.append(logTable).append("_EVENT values(");
                        for (int ii = 1; ii <= rsmd2.getColumnCount(); ii++) {
                            if (ii > 1)
                                sb.append(",");
                            Object col = rs2.getObject(ii);
                            if (col == null) {
                                sb.append("null");
                            } else {
                                sb.append("'").append(col.toString().replace("'", "''")).append("'");
                            }
                        }

                        sb.append(");").append("\r\n");
                        backup.write(sb.toString().getBytes());
                    }
                    rs2.close();

                }
            }
            // Flushed after each record, so records already deleted are on disk even if a later
            // step fails. An IOException is only printed, but an SQLException goes to
            // deleteEntryMaintenance, which then skips deleting this record.
            backup.flush();
            rs.close();
            stmt.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Open the connection, check the tables and prepare the statements.
     */
    @Override
    public synchronized void start() {

        // Calling start again while a connection is open does nothing. After stop(), start opens a
        // fresh one.
        if (log != null)
            return;

        // mimeText is parsed only here, so setMimeText after start has no effect on getMimeType
        // until the next start.
        if (mimeText != null) {
            StringTokenizer sp = new StringTokenizer(mimeText, ",");
            ArrayList<String> l = new ArrayList<String>();
            while (sp.hasMoreTokens()) {
                l.add(sp.nextToken());
            }
            mimeTextTab = l.toArray(new String[l.size()]);
        }

        // A relative backupDir is placed under zenvizo.base/logs. Example: "old" becomes
        // <zenvizo.base>/logs/old. If the directory cannot be created, saveDeleted is turned off
        // and maintenance deletes without writing a backup.
        if (saveDeleted) {
            if (backupDir == null)
                backupDir = System.getProperty("zenvizo.base") +
                        File.separator + "logs";
            backupDir = backupDir.replace('/', File.separatorChar);
            File bd = new File(backupDir);
            if (!bd.isAbsolute()) {
                backupDir = System.getProperty("zenvizo.base") +
                        File.separator + "logs" + File.separator + backupDir;
                bd = new File(backupDir);
            }
            if (!bd.exists() && !bd.mkdirs())
                saveDeleted = false;
        }

        // Order matters. The connection is opened first, then checkTable creates missing tables,
        // then the statements are prepared, because preparing against a missing table can fail.
        try {
            log = getConnection();
            if (signature != null)
                System.err.println("JdbcLog " + signature + " started.");
            checkTable();
            insertLog = log.prepareStatement(insertLogString.replace("ZENVIZO_LOG", logTable));
            // The event and data statements are prepared only when their tables are in use. The
            // code that uses them checks the same flags.
            if (!laconic)
                insertEvent = log.prepareStatement(insertEventString.replace("ZENVIZO_LOG", logTable));
            if (saveData) {
                insertData = log.prepareStatement(insertDataString.replace("ZENVIZO_LOG", logTable));
                insertDataBlob = log.prepareStatement(insertDataBlobString.replace("ZENVIZO_LOG", logTable));
                insertDataAttachment = log.prepareStatement(insertDataAttachmentString.replace("ZENVIZO_LOG", logTable));
                insertDataAttachmentBlob = log.prepareStatement(insertDataAttachmentBlobString.replace("ZENVIZO_LOG", logTable));
            }
            // deleteOnStart takes precedence over rotateOnStart. The four deletes run in order,
            // and a failure in one (for example a _DATA table that does not exist) skips the rest
            // and is only printed.
            if (deleteOnStart) {
                try {
                    Statement stmt = log.createStatement();
                    stmt.execute("delete from " + logTable);
                    if (!laconic)
                        stmt.execute("delete from " + logTable + "_EVENT");
                    stmt.execute("delete from " + logTable + "_DATA");
                    stmt.execute("delete from " + logTable + "_DATA_ATTA");
                    stmt.close();
                } catch (SQLException sqle) {
                    sqle.printStackTrace();
                }
            } else if (rotateOnStart) {
                // Only schedules a rotation; nothing is deleted until maintenance() runs.
                rotate();
            }
        } catch (Exception e) {
            // Any failure closes what was opened and is rethrown as IllegalArgumentException with
            // the inherited name as its message. Failures inside checkTable are caught there and
            // do not reach this point.
            stop();
            throw new IllegalArgumentException(name, e);
        }
    }

    /**
     * @return a jdbc connection either driver or DataSource.
     */
    public Connection getConnection() throws SQLException {
        // Each call opens a new connection. start keeps one as log, and maintenance opens and
        // closes another on every run.
        Connection conn = null;

        // With no config properties, this throws IllegalArgumentException before the try, so it is
        // not converted into an SQLException.
        ConfigProperty[] cp = getConfigProperty();
        if (cp != null) {
            try {
                // driver names a class that is instantiated by reflection. It has to be a
                // java.sql.Driver or a javax.sql.DataSource.
                Object jdbc = Class.forName(driver).newInstance();
                if (jdbc instanceof Driver) {
                    String url = (String) ConfigProperty.getValue("url", cp);
                    signature = url;
                    String user = (String) ConfigProperty.getValue("user", cp);
                    String password = (String) ConfigProperty.getValue("password", cp);
                    // Without a user property, the URL alone is used; otherwise user and password
                    // go to DriverManager.
                    if (user == null)
                        conn = DriverManager.getConnection(url);
                    else
                        conn = DriverManager.getConnection(url, user, password);
                } else if (jdbc instanceof DataSource) {
                    // The DataSource is configured from the same properties. The signature is then
                    // built from them: serverName db1, portnumber 5432 and databaseName logs give
                    // "db1:5432/logs".
                    ConfigProperty.configure(jdbc, cp);
                    conn = ((DataSource) jdbc).getConnection();
                    StringBuffer sb = new StringBuffer();
                    Object o;
                    if ((o = ConfigProperty.getValue("serverName", cp)) != null)
                        sb.append(o);
                    if ((o = ConfigProperty.getValue("portnumber", cp)) != null)
                        sb.append(":").append(o);
                    if ((o = ConfigProperty.getValue("databaseName", cp)) != null)
                        sb.append("/").append(o);
                    signature = sb.toString();
                } else {
                    // Thrown inside the try, so the catch below reports it as an SQLException.
                    throw new IllegalArgumentException("unsupported driver " + driver);
                }
            } catch (Exception e) {
                // Every failure, including a missing class or failed instantiation, becomes an
                // SQLException that keeps the original as its cause.
                SQLException sex = new SQLException(e.getMessage());
                sex.initCause(e);
                throw sex;
            }
        } else {
            throw new IllegalArgumentException("no parameters defined");
        }
        // Only connections opened while debug is on are wrapped and recorded in clients.
        if (debug) {
               StackTraceElement[] ste = new Exception("JDBCLOG-CONN").getStackTrace();
               clients.put(conn, ste);
               return new JBConnection("JDBC-LOG", conn, clients);
           }
           return conn;
    }

    /**
     * check the tables, creates them if they do not exist.
     */
    private void checkTable() {
        try {
            // For each table, the exact name is looked up first and then its lowercase form, so a
            // database that stores unquoted names in lowercase is not asked to create the table
            // again. A table is created only when neither lookup finds it.
            DatabaseMetaData dbmd = log.getMetaData();
            ResultSet rs = dbmd.getTables(null, null, logTable, null);
            StringBuffer sb = null;
            if (!rs.next()) {
                rs.close();
                rs = dbmd.getTables(null, null, logTable.toLowerCase(), null);
                if (!rs.next()) {
                    Statement stmt = log.createStatement();
                    sb = new StringBuffer("create ");
                    // For drivers whose class name holds hsql or org.h2. past position 0, the
                    // cached keyword is added to the create statement.
                    if (driver.indexOf("hsql") > 0 || driver.indexOf("org.h2.") > 0)
                        sb.append(" cached ");
                    sb.append(" table ");
                    sb.append(logTable).append(" (");
                    for (int i = 0; i < logTableDescr.length; i++) {
                        sb.append(logTableDescr[i][0]);
                        sb.append(" ").append(logTableDescr[i][1]);
                        // Every column is followed by ", ", so the primary key clause closes the
                        // list. Example: "create table ZENVIZO_LOG (TIME numeric(15) NOT NULL, ...,
                        // primary key ( TIME,  SEQUENCE,  SERVER_NAME))".
                        sb.append(", ");
                    }
                    // Primary key columns are those marked "1" in the third descriptor field:
                    // TIME, SEQUENCE and SERVER_NAME for this table.
                    sb.append(" primary key (");
                    boolean hasKeyCol = false;
                    for (int i = 0; i < logTableDescr.length; i++) {
                        if ("1".equals(logTableDescr[i][2])) {
                            if (hasKeyCol)
                                sb.append(", ");
                            sb.append(" ").append(logTableDescr[i][0]);
                            hasKeyCol = true;
                        }
                    }
                    sb.append("))");
                    System.err.println("JdbcLog: " + sb.toString());
                    stmt.executeUpdate(sb.toString());
                    stmt.close();
                }
            }
            rs.close();

            // The event table is checked only when laconic is false, which matches when
            // insertEvent is prepared.
            if (!laconic) {
                String logEventTbl = logTable + "_EVENT";
                rs = dbmd.getTables(null, null, logEventTbl, null);
                if (!rs.next()) {
                    rs.close();
                    rs = dbmd.getTables(null, null, logEventTbl.toLowerCase(), null);
                    if (!rs.next()) {
                        Statement stmt = log.createStatement();
                        sb = new StringBuffer("create ");
                        if (driver.indexOf("hsql") > 0 || driver.indexOf("org.h2.") > 0)
                            sb.append(" cached ");
                        sb.append(" table ");
                        sb.append(logTable + "_EVENT").append(" (");
                        for (int i = 0; i < eventLogTableDescr.length; i++) {
                            sb.append(eventLogTableDescr[i][0]);
                            sb.append(" ").append(eventLogTableDescr[i][1]);
                            sb.append(", ");
                        }
                        sb.append(" primary key (");
                        boolean hasKeyCol = false;
                        for (int i = 0; i < eventLogTableDescr.length; i++) {
                            if ("1".equals(eventLogTableDescr[i][2])) {
                                if (hasKeyCol)
                                    sb.append(", ");
                                sb.append(" ").append(eventLogTableDescr[i][0]);
                                hasKeyCol = true;
                            }
                        }
                        sb.append("))");
                        System.err.println("JdbcLog: " + sb.toString());
                        stmt.executeUpdate(sb.toString());
                        stmt.close();
                    }
                }
                rs.close();
            }
            // The data and attachment tables are checked only when saveData is true. Their _BLOB_
            // columns take the product-specific binary type: on a product whose name contains
            // POSTGRES, DATA becomes BYTEA.
            if (saveData) {
                String logData = logTable + "_DATA";
                rs = dbmd.getTables(null, null, logData, null);
                // The product name is read once here and shared by both data-table create
                // statements below.
                String prod = dbmd.getDatabaseProductName().toUpperCase();
                if (!rs.next()) {
                    rs.close();
                    rs = dbmd.getTables(null, null, logData.toLowerCase(), null);
                    if (!rs.next()) {
                        Statement stmt = log.createStatement();
                        sb = new StringBuffer("create ");
                        if (driver.indexOf("hsql") > 0 || driver.indexOf("org.h2.") > 0)
                            sb.append(" cached ");
                        sb.append(" table ");
                        sb.append(logTable + "_DATA").append(" (");
                        for (int i = 0; i < dataTableDescr.length; i++) {
                            sb.append(dataTableDescr[i][0]).append(" ");
                            if ("_BLOB_".equals(dataTableDescr[i][1])) {
                                if (prod.indexOf("HSQL") >= 0) {
                                    sb.append(hsqlBinary);
                                } else if (prod.indexOf("H2") >= 0) {
                                    sb.append(h2Binary);
                                } else if (prod.indexOf("MYSQL") >= 0) {
                                    sb.append(mysqlBinary);
                                } else if (prod.indexOf("ORACLE") >= 0) {
                                    sb.append(oracleBinary);
                                } else if ((prod.indexOf("SYBASE") >= 0) ||
                                    (prod.indexOf("ADAPTIVE") >= 0) ||
                                    (prod.indexOf("MICROSOFT") >= 0)) {
                                    sb.append(sybaseBinary);
                                } else if (prod.indexOf("POSTGRES") >= 0) {
                                    sb.append(postgresBinary);
                                } else {
                                    sb.append(dataTableDescr[i][1]);
                                }
                            } else
                                sb.append(dataTableDescr[i][1]);
                            sb.append(", ");
                        }
                        sb.append(" primary key (");
                        boolean hasKeyCol = false;
                        for (int i = 0; i < dataTableDescr.length; i++) {
                            if ("1".equals(dataTableDescr[i][2])) {
                                if (hasKeyCol)
                                    sb.append(", ");
                                sb.append(" ").append(dataTableDescr[i][0]);
                                hasKeyCol = true;
                            }
                        }
                        sb.append("))");
                        System.err.println("JdbcLog: " + sb.toString());
                        stmt.executeUpdate(sb.toString());
                        stmt.close();
                    }
                }
                rs.close();

                String logAtta = logTable + "_DATA_ATTA";
                rs = dbmd.getTables(null, null, logAtta, null);
                if (!rs.next()) {
                    rs.close();
                    rs = dbmd.getTables(null, null, logAtta.toLowerCase(), null);
                    if (!rs.next()) {
                        Statement stmt = log.createStatement();
                        sb = new StringBuffer("create ");
                        if (driver.indexOf("hsql") > 0 || driver.indexOf("org.h2.") > 0)
                            sb.append(" cached ");
                        sb.append(" table ");
                        sb.append(logTable + "_DATA_ATTA").append(" (");
                        for (int i = 0; i < dataAttachmentTableDescr.length; i++) {
                            sb.append(dataAttachmentTableDescr[i][0]).append(" ");
                            if ("_BLOB_".equals(dataAttachmentTableDescr[i][1])) {
                                if (prod.indexOf("HSQL") >= 0) {
                                    sb.append(hsqlBinary);
                                } else if (prod.indexOf("H2") >= 0) {
                                    sb.append(h2Binary);
                                } else if (prod.indexOf("MYSQL") >= 0) {
                                    sb.append(mysqlBinary);
                                } else if (prod.indexOf("ORACLE") >= 0) {
                                    sb.append(oracleBinary);
                                } else if ((prod.indexOf("SYBASE") >= 0) ||
                                    (prod.indexOf("ADAPTIVE") >= 0) ||
                                    (prod.indexOf("MICROSOFT") >= 0)) {
                                    sb.append(sybaseBinary);
                                } else if (prod.indexOf("POSTGRES") >= 0) {
                                    sb.append(postgresBinary);
                                } else {
                                    sb.append(dataAttachmentTableDescr[i][1]);
                                }
                            } else
                                sb.append(dataAttachmentTableDescr[i][1]);
                            sb.append(", ");
                        }
                        sb.append(" primary key (");
                        boolean hasKeyCol = false;
                        for (int i = 0; i < dataAttachmentTableDescr.length; i++) {
                            if ("1".equals(dataAttachmentTableDescr[i][2])) {
                                if (hasKeyCol)
                                    sb.append(", ");
                                sb.append(" ").append(dataAttachmentTableDescr[i][0]);
                                hasKeyCol = true;
                            }
                        }
                        sb.append("))");
                        System.err.println("JdbcLog: " + sb.toString());
                        stmt.executeUpdate(sb.toString());
                        stmt.close();
                    }
                }

                // A commit is issued only in this branch and only when autocommit is off.
                if (!log.getAutoCommit())
                    log.commit();
            }
        } catch (Exception e) {
            // Failures are only printed. start then goes on to prepare statements, which fail if a
            // table is still missing.
            e.printStackTrace();
        }
    }

    /**
     * Schedules a maintenance.
     */
    public void rotate() {
        // Sets a flag only. The caller of maintenance() does the work, and several rotate calls
        // before a run lead to one run.
        doMaintenance = true;
    }

    /**
     * delete the rows exceeding maxSession, maxRowSize or older than maxHistory
     */
    @Override
    public void maintenance() {
        // The flag is cleared before any work, so a run that fails is not retried until rotate is
        // called again.
        if (!doMaintenance)
            return;
        doMaintenance = false;

        if (debug) {
            System.err.println("==> JdbcLog.maintenance '" + logTable + "' at "
                + sdf.format(new Date()));
        }
        Connection mlog = null;
        try {
            // Maintenance uses its own connection, which the finally block closes, so it does not
            // share log or the insert statements with logMessage.
            mlog = getConnection();
            deleteLog = mlog.prepareStatement(deleteLogString.replace("ZENVIZO_LOG", logTable));
            if (!laconic)
                deleteEvent = mlog.prepareStatement(deleteEventString.replace("ZENVIZO_LOG", logTable));
            if (saveData) {
                deleteData = mlog.prepareStatement(deleteDataString.replace("ZENVIZO_LOG", logTable));
                deleteDataAttachment = mlog.prepareStatement(deleteDataAttachmentString.replace("ZENVIZO_LOG", logTable));
            }
            if (saveDeleted) {
                // A '?' in the name is replaced by the current time in yyyyMMdd_HHmmss form.
                // Because backupFile itself is overwritten, the replacement happens on the first
                // run only, and later runs append to that same file.
                if (backupFile == null)
                    backupFile = "zenvizo_log.sql";
                int idx;
                if ((idx = backupFile.indexOf('?')) >= 0) {
                    SimpleDateFormat bck = new SimpleDateFormat("yyyyMMdd_HHmmss");
                    backupFile = backupFile.substring(0, idx) + bck.format(new Date()) +
                        backupFile.substring(idx + 1);
                }
                File bk = new File(backupDir, backupFile);
                if (!bk.exists())
                    bk.createNewFile();
                // Opened in append mode, so earlier backups in the file are kept.
                backup = new FileOutputStream(bk, true);
            }
            // The session trim runs only while firstChunk is true. It counts this server's rows
            // with EVENT_NAME and EVENT_LEVEL equal to start and EVENT_MODULE equal to manager,
            // treating each such row as one session.
            if (firstChunk && maxSession != 0) {
                Statement stmt = mlog.createStatement();
                StringBuffer sb = new StringBuffer("select count(*) from ");
                sb.append(logTable).append(" where ");
                sb.append("SERVER_NAME='").append(serverName).append("' and ");
                // Columns are taken from logTableDescr by position: 2 is EVENT_NAME, 3 is
                // EVENT_LEVEL, 4 is EVENT_MODULE, and 0 and 1 are TIME and SEQUENCE. Reordering
                // the descriptor changes these queries.
                sb.append(logTableDescr[2][0]).append("='start' and ");
                sb.append(logTableDescr[3][0]).append("='start' and ");
                sb.append(logTableDescr[4][0]).append("='manager'");
                if (debug)
                    System.err.println("JdbcLog: maxSession: " + sb.toString());
                ResultSet rs = stmt.executeQuery(sb.toString());
                int nbSess = 0;
                if (rs.next())
                    nbSess = rs.getInt(1);
                if (debug) {
                    System.err.println("JdbcLog: nbSess=" + nbSess
                        + " while maxSession=" + maxSession);
                }
                if (nbSess > maxSession) {
                    sb = new StringBuffer("select TIME from ");
                    sb.append(logTable).append(" where ");
                    sb.append("SERVER_NAME='").append(serverName).append("' and ");
                    sb.append(logTableDescr[2][0]).append("='start' and ");
                    sb.append(logTableDescr[3][0]).append("='start' and ");
                    sb.append(logTableDescr[4][0]).append("='manager'");
                    sb.append(" order by " + logTableDescr[0][0]);
                    // A fetch-size hint sized to the rows the loop below reads.
                    stmt.setFetchSize(nbSess - maxSession);
                    if (debug)
                        System.err.println("JdbcLog: maxSession: " + sb.toString());
                    rs = stmt.executeQuery(sb.toString());
                    long t = 0;
                    // Reads nbSess - maxSession + 1 start rows, oldest first. With 12 sessions and
                    // maxSession 10, t becomes the TIME of the third oldest start, and everything
                    // older than t is removed, which leaves 10 starts.
                    for (int n = 0; n <= nbSess - maxSession && rs.next(); n++) {
                        t = rs.getLong(1);
                    }
                    // t stays 0 when no row was read, and then nothing is deleted.
                    if (t != 0) {
                        // Without a backup, one bulk delete by time covers all four tables. With a
                        // backup, each older row is saved and deleted one at a time.
                        if (!saveDeleted) {
                            quickDeleteRows(mlog, t);
                        } else {
                            sb = new StringBuffer("select ");
                            sb.append(logTableDescr[0][0]);
                            sb.append(",").append(logTableDescr[1][0]);
                            sb.append(" from ").append(logTable);
                            sb.append(" where ");
                            sb.append("SERVER_NAME='").append(serverName).append("'");
                            sb.append(" and ").append(logTableDescr[0][0]);
                            sb.append(" < ").append(t);
                            sb.append(" order by ").append(logTableDescr[0][0]);
                            rs = stmt.executeQuery(sb.toString());
                            if (debug)
                                System.err.println("JdbcLog: maxSession : " + sb.toString());
                            int i = 0;
                            while (rs.next()) {
                                deleteEntryMaintenance(rs.getLong(1), rs.getInt(2));
                                i++;
                            }
                            if (debug)
                                System.err.println("\t" + i + " item deleted");
                        }
                    }
                }
                stmt.close();
                firstChunk = false;
            }
            // Counts this server's rows. When there are more than maxRowSize, the oldest rows by
            // TIME are removed.
            if (maxRowSize != 0) {
                Statement stmt = mlog.createStatement();

                ResultSet rs = stmt.executeQuery(
                    "select count(" + logTableDescr[0][0] + ") from " + logTable
                    + " where SERVER_NAME='" + serverName + "'");
                int rowIndex = 0;
                if (rs.next())
                    rowIndex = rs.getInt(1);
                rs.close();
                if (debug)
                    System.err.println("JdbcLog: rowIndex=" + rowIndex + " maxRowSize=" + maxRowSize);
                if (rowIndex > maxRowSize) {
                    StringBuffer sb = new StringBuffer("select ");
                    sb.append(logTableDescr[0][0]);
                    sb.append(",").append(logTableDescr[1][0]);
                    sb.append(" from ").append(logTable);
                    sb.append(" where SERVER_NAME='").append(serverName).append("'");
                    sb.append(" order by " + logTableDescr[0][0]);
                    stmt = mlog.createStatement();
                    // The number of oldest rows to remove. Without a backup, the TIME of the last
                    // of them is the cutoff passed to quickDeleteRows, which deletes strictly
                    // older rows.
                    int nbToDelete = rowIndex - maxRowSize;
                    rs = stmt.executeQuery(sb.toString());
                    if (debug)
                        System.err.println("JdbcLog: maxRowSize= " + sb.toString());
                    if (!saveDeleted) {
                        long minDate = 0;
                        for (int i = 0; i < nbToDelete && rs.next(); i++) {
                            minDate = rs.getLong(1);
                        }
                        quickDeleteRows(mlog, minDate);
                    } else {
                        // With a backup, exactly the nbToDelete oldest rows are saved and deleted
                        // one by one.
                        int i = 0;
                        for (i = 0; i < nbToDelete && rs.next(); i++) {
                            deleteEntryMaintenance(rs.getLong(1), rs.getInt(2));
                        }
                        if (debug)
                            System.err.println("\t" + i + " item deleted");
                    }
                    rs.close();
                    stmt.close();
                }
            }
            if (maxHistory != 0) {
                // The cutoff is now minus maxHistory. A maxHistory of 86400000 removes rows more
                // than 24 hours old.
                long minDate = System.currentTimeMillis() - maxHistory;
                if (debug)
                    System.err.println("JdbcLog: maxHistory " + minDate);
                if (!saveDeleted) {
                    quickDeleteRows(mlog, minDate);
                } else {
                    // Rows with TIME below the cutoff are read and passed one by one to
                    // deleteEntryMaintenance, which saves and deletes each under this server's
                    // name.
                    StringBuffer sb = new StringBuffer("select ");
                    sb.append(logTableDescr[0][0]);
                    sb.append(",").append(logTableDescr[1][0]);
                    sb.append(" from ").append(logTable);
                    sb.append(" where ");
                    sb.append(" ").append(logTableDescr[0][0]);
                    sb.append(" < ").append(minDate);
                    sb.append(" order by ").append(logTableDescr[0][0]);
                    Statement stmt = mlog.createStatement();
                    ResultSet rs = stmt.executeQuery(sb.toString());
                    int i = 0;
                    while (rs.next()) {
                        deleteEntryMaintenance(rs.getLong(1), rs.getInt(2));
                        i++;
                    }
                    if (debug)
                        System.err.println("\t" + i + " item deleted");
                    rs.close();
                    stmt.close();
                }
            }
            if (saveDeleted) {
                backup.close();
            }
            // CHECKPOINT DEFRAG is HSQLDB syntax. It is sent whatever the product when
            // defragOnRotate is set, and a failure is handled by the SQLException catch below.
            if (defragOnRotate) {
                Statement stmt = mlog.createStatement();
                stmt.execute("CHECKPOINT DEFRAG");
                if (debug)
                    System.err.println("\tDEFRAG");
            }
        } catch (SQLException e) {
            // A failure ends this run, and the trims after the failing step are skipped until the
            // next rotate.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // mlog is null if getConnection failed; the catch absorbs the resulting exception, as
            // it does for the backup close.
            try { mlog.close(); } catch (Exception ignore) {}
            try { if (backup != null) backup.close(); } catch (Exception ignore) {}
        }
    }

    private void deleteEntryMaintenance(long t, long seq) {
        // Uses the statements prepared by the current maintenance run, so it is valid only during
        // maintenance(). A failure at any step is printed and skips the remaining steps for this
        // record.
        try {
            // The record is written to the backup before any delete. If that write throws
            // SQLException, the record is left in the tables.
            if (saveDeleted)
                saveRecord(t, seq);
            // Deletes the same key from each table in use. The attachment delete removes every
            // ATT_IDX of the record.
            deleteLog.setLong(1, t);
            deleteLog.setLong(2, seq);
            deleteLog.setString(3, serverName);
            deleteLog.executeUpdate();
            if (!laconic) {
                deleteEvent.setLong(1, t);
                deleteEvent.setLong(2, seq);
                deleteEvent.setString(3, serverName);
                deleteEvent.executeUpdate();
            }
            if (saveData) {
                deleteData.setLong(1, t);
                deleteData.setLong(2, seq);
                deleteData.setString(3, serverName);
                deleteData.executeUpdate();

                deleteDataAttachment.setLong(1, t);
                deleteDataAttachment.setLong(2, seq);
                deleteDataAttachment.setString(3, serverName);
                deleteDataAttachment.executeUpdate();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * delete all the rows older than minDate
     */
    public void quickDeleteRows(long minDate) throws SQLException {
        // Runs on the logging connection opened by start, so it needs a started log.
        quickDeleteRows(log, minDate);
    }

    /**
     * delete all the rows older than minDate
     */
    public void quickDeleteRows(Connection conn, long minDate)
        throws SQLException {

        // Issues one delete per table in use with the same strict cutoff on TIME, limited to this
        // server. With minDate 1000, a row at TIME 999 is deleted and one at 1000 is kept.
        if (debug) {
            System.err.println("\tDeleteRows in '" + logTable + "' for "
                + sdf.format(new Date(minDate)));
        }
        StringBuffer sb = new StringBuffer("delete from ");
        sb.append(logTable);
        sb.append(" where SERVER_NAME='").append(serverName).append("'");
        sb.append(" and ").append(logTableDescr[0][0]);
        sb.append(" < ").append(minDate);
        Statement stmt = conn.createStatement();
        int i = stmt.executeUpdate(sb.toString());
        if (debug && i != 0)
            System.err.println("\t" + i + " item deleted in " + logTable + " table");
        // The event and data tables are touched only when they are in use, which matches how
        // checkTable created them.
        if (!laconic) {
            sb = new StringBuffer("delete from ");
            sb.append(logTable).append("_EVENT");
            sb.append(" where SERVER_NAME='").append(serverName).append("'");
            sb.append(" and ").append(logTableDescr[0][0]);
            sb.append(" < ").append(minDate);
            i = stmt.executeUpdate(sb.toString());
            if (debug && i != 0)
                System.err.println("\t" + i + " item deleted in " + logTable + "_EVENT table");
        }
        if (saveData) {
            sb = new StringBuffer("delete from ");
            sb.append(logTable).append("_DATA");
            sb.append(" where SERVER_NAME='").append(serverName).append("'");
            sb.append(" and ").append(logTableDescr[0][0]);
            sb.append(" < ").append(minDate);
            i = stmt.executeUpdate(sb.toString());
            if (debug && i != 0)
                System.err.println("\t" + i + " item deleted in " + logTable + "_DATA table");
            sb = new StringBuffer("delete from ");
            sb.append(logTable).append("_DATA_ATTA");
            sb.append(" where SERVER_NAME='").append(serverName).append("'");
            sb.append(" and ").append(logTableDescr[0][0]);
            sb.append(" < ").append(minDate);
            i = stmt.executeUpdate(sb.toString());
            if (debug && i != 0)
                System.err.println("\t" + i + " item deleted in " + logTable + "_DATA_ATTA table");
        }
        stmt.close();
   }

    /**
     * Should be called when the LogServer is stopped.
     * Should close the current connection.
     */
    @Override
    public synchronized void stop() {
        // Stopping an already stopped log does nothing.
        if (log == null)
            return;
        // Each statement is closed and set to null separately, so one failed close does not keep
        // the others open.
        if(insertLog!=null) {
            try { insertLog.close(); } catch(Exception ignore) { }
            insertLog=null;
        }
        if(deleteLog!=null) {
            try { deleteLog.close(); } catch(Exception ignore) { }
            deleteLog=null;
        }
        if(insertEvent!=null) {
            try { insertEvent.close(); } catch(Exception ignore) { }
            insertEvent=null;
        }
        if(deleteEvent!=null) {
            try { deleteEvent.close(); } catch(Exception ignore) { }
            deleteEvent=null;
        }
        // Closing the connection comes after the statements. Setting log to null makes logMessage
        // drop messages, makes isStopped true and lets start reconnect.
        try {
            log.close();
        } catch (Exception ignore) { }
        log = null;
       // In debug mode, prints every connection still recorded in clients together with the stack
       // that opened it.
       if (debug) {
                   try {
                       Connection cnx;
                       StackTraceElement[] ste;
                       for (Iterator it = clients.keySet().iterator(); it.hasNext(); ) {
                           cnx = (Connection) it.next();
                           ste = clients.get(cnx);
                           System.err.println("JBCONN " + cnx + " remains - called by :");
                           for (int i = 0; i < ste.length; i++) {
                               System.err.println("  " + ste[i].toString());
                           }
                       }
                   } catch (Exception e) {
                       e.printStackTrace();
                   }

               }
    }

    @Override
    public synchronized boolean isStopped() {
        // True before the first start and after stop.
        return log == null;
    }

    @Override
    public String toString() {
        return "jdbc";
    }

    public void setConfigProperty(ConfigProperty cp) {
        // Properties accumulate across calls, and every later getConnection uses all of them.
        cpList.add(cp);
    }

    private ConfigProperty[] getConfigProperty() {
        ConfigProperty[] cp = null;
        // Returns null for an empty list, which makes getConnection throw "no parameters defined".
        if (cpList.size() > 0) {
            cp = new ConfigProperty[cpList.size()];
            for (int i = 0; i < cpList.size(); i++) {
                cp[i] = (ConfigProperty) cpList.get(i);
            }
        }
        return cp;
    }

    public JdbcResource getJdbcResource() {
        // Describes this log's driver and connection properties as one auto-enabled resource with
        // a single source.
        JdbcResource rsc = new JdbcResource();
        rsc.setAutoEnable(true);
        rsc.setDriver(driver);
        JdbcSource[] t = new JdbcSource[1];
        t[0] = new JdbcSource();
        t[0].setAutoEnable(true);
        t[0].setConfigProperty(getConfigProperty());
        rsc.setJdbcSource(t);
        return rsc;
    }

    public void setDriver(String s) {
        driver = s;
    }

    public String getDriver() {
        return driver;
    }

    public void setLogTable(String s) {
        // The table name is read when start prepares statements and creates tables, so a change
        // takes effect at the next start.
        logTable = s;
    }

    public String getLogTable() {
        return logTable;
    }

    public void setSystem(boolean b) {
        system = b;
    }

    public boolean getSystem() {
        return system;
    }

    public void setLogLevel(int i) {
        // 0 keeps the first error line, 1 filters stack frames, 2 keeps all lines. Any other value
        // behaves like 2 in logEvent.
        logLevel = i;
    }

    public int getLogLevel() {
        return logLevel;
    }

    public void setMaxHistory(long i) {
        // In milliseconds; 0 turns the age trim off.
        maxHistory = i;
    }

    public long getMaxHistory() {
        return maxHistory;
    }

    public void setMaxRowSize(int i) {
        maxRowSize = i;
    }

    public int getMaxRowSize() {
        return maxRowSize;
    }

    public void setMaxSession(int i) {
        maxSession = i;
    }

    public int getMaxSession() {
        return maxSession;
    }

    public void setMaxScan(int i) {
        // Number of successful writes after which logMessage schedules a rotation.
        maxScan = i;
    }

    public int getMaxScan() {
        return maxScan;
    }

    public void setDeleteOnStart(boolean b) {
        deleteOnStart = b;
    }

    public boolean getDeleteOnStart() {
        return deleteOnStart;
    }

    public void setStopOnError(boolean b) {
        stopOnError = b;
    }

    public boolean getStopOnError() {
        return stopOnError;
    }

    public void setRotateOnStart(boolean b) {
        rotateOnStart = b;
    }

    public boolean getRotateOnStart() {
        return rotateOnStart;
    }

    public void setDefragOnRotate(boolean b) {
        defragOnRotate = b;
    }

    public boolean getDefragOnRotate() {
        return defragOnRotate;
    }

    public void setSaveDeleted(boolean b) {
        saveDeleted = b;
    }

    public boolean getSaveDeleted() {
        return saveDeleted;
    }

    public void setSaveData(boolean b) {
        saveData = b;
    }

    public boolean getSaveData() {
        return saveData;
    }

    public void setBackupDir(String s) {
        backupDir = s;
    }

    public String getBackupDir() {
        return backupDir;
    }

    public void setBackupFile(String s) {
        // A '?' in the name is replaced by a timestamp on the first maintenance run that writes a
        // backup.
        backupFile = s;
    }

    public String getBackupFile() {
        return backupFile;
    }

    public void setMimeText(String s) {
        // Parsed only in start().
        mimeText = s;
    }

    public String getMimeText() {
        return mimeText;
    }

    public void setDebug(boolean b) {
        // Affects connections opened after the change; stop() prints only connections recorded
        // while debug was on.
        debug = b;
    }

    public boolean getDebug() {
        return debug;
    }

    /**
     * Save Record data in the data table.
     * for recovery purpose
     */
    public void saveData(LogEvent record, String errorStr) {
        try {
            // Records for the method ejbRemove() write no data rows at all.
            if ("ejbRemove()".equals(record.get("method"))) {
                return;
            }
            // The data row is inserted first because the blob below is written by an update on its
            // key.
            insertData.setLong(1, record.getTime());
            insertData.setLong(2, record.getSequence());
            // RECOVERY is 0 for recoverable records and -1 otherwise.
            insertData.setInt(3, record.getRecoverable() ? 0 : -1);
            // EVENT is 1 when the event name is call and 0 otherwise.
            insertData.setInt(4, "call".equals(record.getEventName()) ? 1 : 0);
            insertData.setString(5, record.getName());
            insertData.setString(6, (String) record.get("method"));
            insertData.setString(7, (String) record.get("methodId"));
            insertData.setString(8, errorStr);
            insertData.setString(9, serverName);
            insertData.executeUpdate();

            // Recoverable records without associated data keep a data row with an empty DATA
            // column.
            if (record.getAssociatedData() != null) {
                // If serialization throws NotSerializableException, the last catch below skips
                // everything else for this record. The data row inserted above stays without its
                // blob.
                insertDataBlob.setBytes(1,
                                        Serialization.getByteBuffer(
                    record.getAssociatedData()));
                insertDataBlob.setLong(2, record.getTime());
                insertDataBlob.setLong(3, record.getSequence());
                insertDataBlob.setString(4, serverName);

                insertDataBlob.executeUpdate();
                // When there are SOAP attachments, index 0 stores the whole serialized message
                // context, and each attachment is then stored at index 1, 2 and so on. A failure
                // here is printed and stops the remaining attachments, but the data row and blob
                // stay.
                if (record.getAssociatedDataMessageContext() != null) {
                    try {
                        SOAPMessageContext mc =
                            (SOAPMessageContext) record.getAssociatedDataMessageContext();
                        SerSOAPMessage msg = (SerSOAPMessage) mc.getMessage();
                        Iterator it = msg.getSerAttachments();
                        // hasNext does not move the iterator, so the loop below still visits every
                        // attachment.
                        if (it.hasNext()) {
                            insertDataAttachment.setLong(1, record.getTime());
                            insertDataAttachment.setLong(2, record.getSequence());
                            insertDataAttachment.setInt(3, 0);
                            insertDataAttachment.setString(4, "SOAPMessageContext");
                            insertDataAttachment.setString(5, null);
                            insertDataAttachment.setString(6, null);
                            insertDataAttachment.setString(7, serverName);
                            insertDataAttachment.executeUpdate();

                            insertDataAttachmentBlob.setBytes(1,
                                Serialization.getByteBuffer(mc));
                            insertDataAttachmentBlob.setLong(2, record.getTime());
                            insertDataAttachmentBlob.setLong(3, record.getSequence());
                            insertDataAttachmentBlob.setInt(4, 0);
                            insertDataAttachmentBlob.setString(5, serverName);
                            insertDataAttachmentBlob.executeUpdate();
                        }
                        int idx = 1;
                        while (it.hasNext()) {
                            SerAttachmentPart sap = (SerAttachmentPart) it.next();
                            DataHandler dl = sap.getDataHandler();
                            AttachmentPart ap = msg.fromSerial(sap);
                            // Attachment content must be a FileInputStream. Any other type throws
                            // here, and the inner catch ends the attachment loop.
                            byte[] buff = FileContent.getContent(
                                (FileInputStream)ap.getContent());
                            String name = null;
                            // A name header with exactly one value is used as the name; otherwise
                            // the name is attachment_ followed by the index, such as attachment_3.
                            String[] tab = ap.getMimeHeader("name");
                            if (tab != null && tab.length == 1) {
                                name = tab[0];
                            } else {
                                name = "attachment_" + idx;
                            }
                            String mime = ap.getContentType();
                            // The last Content-Type header value, when present, overrides
                            // getContentType().
                            tab = ap.getMimeHeader("Content-Type");
                            if (tab != null) {
                                mime = tab[tab.length - 1];
                            }
                            // Only the generic binary type is refined from the extension:
                            // report.TXT becomes text/plain through getMimeType.
                            if ("application/octet-stream".equals(mime)) {
                                int dot = name.lastIndexOf('.');
                                if (dot != -1) {
                                    mime = getMimeType(name.substring(dot + 1));
                                }
                            }
                            insertDataAttachment.setLong(1, record.getTime());
                            insertDataAttachment.setLong(2, record.getSequence());
                            insertDataAttachment.setInt(3, idx);
                            // ATT_HDL stores the DataHandler's name; the mail branch below leaves
                            // it null.
                            insertDataAttachment.setString(4, dl.getName());
                            insertDataAttachment.setString(5, name);
                            insertDataAttachment.setString(6, mime);
                            insertDataAttachment.setString(7, serverName);
                            insertDataAttachment.executeUpdate();

                            insertDataAttachmentBlob.setBytes(1, buff);
                            insertDataAttachmentBlob.setLong(2, record.getTime());
                            insertDataAttachmentBlob.setLong(3, record.getSequence());
                            insertDataAttachmentBlob.setInt(4, idx);
                            insertDataAttachmentBlob.setString(5, serverName);
                            insertDataAttachmentBlob.executeUpdate();

                            idx++;
                        }
                    } catch (Exception ignore) {
                        ignore.printStackTrace();
                    }
                }
                // Only associated data shaped as an array whose first element wraps a MailMessage
                // takes this path.
                MailMessage mm = getMailMessage(record.getAssociatedData());
                if (mm != null) {
                    // Mail attachment files are read from <zenvizo.base>/var/tmp by file name, and
                    // each file is deleted once it is stored.
                    StringBuffer sb = new StringBuffer(System.getProperty(
                        "zenvizo.base"));
                    sb.append(File.separator);
                    sb.append("var");
                    sb.append(File.separator);
                    sb.append("tmp");
                    File baseDir = new File(sb.toString());
                    baseDir.mkdirs();
                    // Attachments are stored at indexes 1 to count. The path from
                    // getAttachmentFile is used only for its file name under the tmp directory.
                    for (int i = 0; i < mm.getAttachmentCount(); i++) {
                        String name = mm.getAttachmentName(i);
                        insertDataAttachment.setLong(1, record.getTime());
                        insertDataAttachment.setLong(2, record.getSequence());
                        insertDataAttachment.setInt(3, i + 1);
                        insertDataAttachment.setString(4, null);
                        insertDataAttachment.setString(5, name);
                        insertDataAttachment.setString(6, null);
                        insertDataAttachment.setString(7, serverName);
                        insertDataAttachment.executeUpdate();

                        File att = mm.getAttachmentFile(i);
                        File file = new File(baseDir, att.getName());

                        byte[] buff = FileContent.getContent(file);

                        insertDataAttachmentBlob.setBytes(1, buff);
                        insertDataAttachmentBlob.setLong(2, record.getTime());
                        insertDataAttachmentBlob.setLong(3, record.getSequence());
                        insertDataAttachmentBlob.setInt(4, i + 1);
                        insertDataAttachmentBlob.setString(5, serverName);
                        insertDataAttachmentBlob.executeUpdate();
                        file.delete();
                    }
                }
            }
        } catch (NotSerializableException e) {
            // associated data that cannot be serialized is not saved
        } catch (SQLException e) {
            // An SQL failure here has the same effect as in logMessage: with stopOnError set, the
            // connection is closed and later messages are dropped.
            e.printStackTrace();
            System.err.println("==================================");
            System.err.println(record.toString());
            System.err.println("==================================");
            if (stopOnError) {
                stop();
                System.err.println("Stopping Jdbc log.");
            }
        } catch (Exception e) {
            // Other failures are reported without stopping the log. logMessage still goes on to
            // write the main row.
            e.printStackTrace();
            System.err.println("==================================");
            System.err.println(record.toString());
            System.err.println("==================================");
        }
    }

    /**
     * @return text/plain for known text extensions, application/octet-stream otherwise.
     */
    private String getMimeType(String ext) {
        // The extension is lowercased first, so "TXT" matches the built-in "txt".
        ext = ext.toLowerCase();
        for (int i = 0; i < textPlain.length; i++) {
            if (textPlain[i].equals(ext)) {
                return "text/plain";
            }
        }
        // Configured entries are compared as typed in mimeText, after the built-in list.
        if (mimeTextTab != null) {
            for (int i = 0; i < mimeTextTab.length; i++) {
                if (mimeTextTab[i].equals(ext)) {
                    return "text/plain";
                }
            }

        }
        return "application/octet-stream";
    }

    /**
     * @return the MailMessage if o is an array whose first element is an
     * FSObjectMessage containing the MailMessage, or null.
     */
    private MailMessage getMailMessage(Object o) throws Exception {
        // Null associated data gives null, so saveData skips mail attachments.
        if (o == null) {
            return null;
        } else if (o instanceof Object[]) {
            // Only the first element is inspected. An empty array throws, and saveData's final
            // catch reports it.
            Object obj = ((Object[]) o)[0];
            if (obj instanceof FSObjectMessage &&
                ((FSObjectMessage) obj).getObject() instanceof MailMessage) {
                return (MailMessage) ((FSObjectMessage) obj).getObject();
            }
        }
        return null;
    }
}
