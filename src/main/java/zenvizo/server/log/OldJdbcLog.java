/*
 * Writes server log events into up to four JDBC tables: a main row per event keyed by TIME and
 * SEQUENCE, an _EVENT table holding the record's other entries one text line per row, and _DATA
 * and _DATA_ATTA tables holding serialized associated data and SOAP or mail attachments. start()
 * opens the shared connection, runs checkTable() to create or extend the tables and build every
 * SQL string, and only then prepares the statements that logMessage() and saveData() use under the
 * object's lock. Once more than maxScan rows have been written, or at start, rotate() sets a flag
 * that maintenance() consumes on its own connection to trim rows by session count, row count and
 * age. When saveDeleted is set, saveRecord() rebuilds each deleted event and appends it to a
 * backup file. stop() closes the shared connection and sets it to null, the state that isStopped()
 * reports and that the early returns test.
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
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.activation.DataHandler;
import javax.sql.DataSource;
import javax.xml.rpc.handler.soap.SOAPMessageContext;
import javax.xml.soap.AttachmentPart;

import zenvizo.jms.FSObjectMessage;
import zenvizo.jms.MailMessage;
import zenvizo.server.Manager;
import zenvizo.server.SerAttachmentPart;
import zenvizo.server.SerSOAPMessage;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.runtime.JdbcResource;
import zenvizo.server.deploy.runtime.JdbcSource;
import zenvizo.util.FileContent;
import zenvizo.util.Serialization;

/**
 * Old log that writes events, associated data and attachments
 * to JDBC tables.
 */
public class OldJdbcLog extends AbstractLog {

    /**
     * Each row is {column name, SQL type, "1" when the column belongs to the primary key}.
     * checkTable() builds the CREATE TABLE and the insert string from this array in row order, so
     * the parameter indexes 1 to 18 in logMessage() and the read positions in fillLogEvent()
     * depend on this order staying as it is.
     */
    public String[][] logTableDescr = {
        {"TIME", "numeric(15) NOT NULL", "1"},
        {"SEQUENCE", "numeric(15) NOT NULL", "1"},
        {"EVENT_NAME", "varchar(64)", "" },
        {"EVENT_LEVEL", "varchar(64)", "" },
        {"EVENT_MODULE", "varchar(64)", "" },
        {"MESSAGE", "varchar(128) NULL", "" },
        {"NAME", "varchar(250) NULL", "" },
        {"METHOD", "varchar(250) NULL", "" },
        {"OBJECT_ID", "varchar(64) NULL", "" },
        {"SESS_ID", "varchar(32) NULL", "" },
        {"METH_ID", "varchar(32) NULL", "" },
        {"CONTAINER_ID", "varchar(32) NULL", "" },
        {"SESS_HEAD", "char(1) NULL", "" },
        {"ERROR", "char(1) NULL", "" },
        {"ERRORMSG", "varchar(128) NULL", "" },
        {"APPLICATION", "varchar(64) NULL", "" },
        {"SUB_MODULE", "varchar(64) NULL", "" },
        {"SERVER_NAME", "varchar(64) NULL", "" }
    };

    /**
     * Columns of the logTable + "_EVENT" table. EVTSEQ takes the running counter from logEvent(),
     * and because the key is TIME, SEQUENCE and EVTSEQ, every line stored for one event needs its
     * own EVTSEQ value. HEAD is "1" on the first line of a value and "0" on the lines after it.
     */
    public String[][] eventLogTableDescr = {
        {"TIME", "numeric(15) NOT NULL", "1"},
        {"SEQUENCE", "numeric(15) NOT NULL", "1"},
        {"EVTSEQ", "numeric(5) NOT NULL", "1"},
        {"HEAD", "char(1)", "" },
        {"MSG_TITLE", "varchar(64)", "" },
        {"MSG_VALUE", "varchar(255)", "" }
    };

    /**
     * Data table structure
     * RECOVERY:
     *   0:recoverable
     *  -1:not recoverable
     *
     * EVENT:
     *  0:other
     *  1:call
     */
    public String[][] dataTableDescr = {
        {"TIME", "numeric(15) NOT NULL", "1"},
        {"SEQUENCE", "numeric(15) NOT NULL", "1"},
        {"RECOVERY", "numeric(2)", "" },
        {"REF", "varchar(32)", "" },
        {"EVENT", "numeric(1)", "" },
        {"MODULE", "varchar(128)", "" },
        {"METHOD", "varchar(128)", "" },
        {"METHOD_ID", "varchar(32)", "" },
        {"ERROR", "varchar(128) NULL", "" },
        {"DATA", "_BLOB_", "" }
    };

    /**
     * Columns of logTable + "_DATA_ATTA", one row per stored attachment. ATT_IDX is 0 for the
     * serialized SOAP message context and counts from 1 for the parts. As in the data table,
     * "_BLOB_" marks the column whose type checkTable() picks from the database product name.
     */
    public String[][] dataAttachmentTableDescr = {
        {"TIME", "numeric(15) NOT NULL", "1"},
        {"SEQUENCE", "numeric(15) NOT NULL", "1"},
        {"ATT_IDX", "numeric(3) NOT NULL", "1"},
        {"ATT_HDL", "varchar(32)", "" },
        {"ATT_NAME", "varchar(64)", "" },
        {"ATT_MIME", "varchar(64)", "" },
        {"ATT_OBJ", "_BLOB_", "" }
    };

    /** Standard Blob name for HSQL Driver */
    public static String hsqlBinary = "LONGVARBINARY";

    /** Standard Blob name for MySQL Driver */
    public static String mysqlBinary = "LONGBLOB";

    /** Standard Blob name for ORACLE Driver */
    public static String oracleBinary = "LONG RAW";

    /** Standard Blob name for SYBASE Driver */
    public static String sybaseBinary = "IMAGE";

    /** Jdbc driver name */
    String driver;

    /** log table name */
    String logTable = "ZENVIZO_LOG";

    /**
     * logLevel level for error traces:
     * <ul>
     * <li><b>0</b>: only the first line is logged</li>
     * <li><b>1</b>: java and sun frames are skipped, zenvizo frames are limited</li>
     * <li><b>2</b>: full trace</li>
     * </ul>
     * by default equal to 1
     */
    int logLevel = 1;

    /** do system event trace */
    boolean system;

    /** maximum number of lines in table (0 mean no max) */
    int maxRowSize = 0;

    /** maximum age of rows in milliseconds (0 mean no max) */
    long maxHistory = 0;

    /**
     * maximum number of sessions in table (0 mean no maximum)
     */
    int maxSession = 0;

    /** number of messages written between two rotates */
    int maxScan = 1000;

    /** if true, save deleted rows in file */
    boolean saveDeleted = false;

    /** backup directory */
    String backupDir;

    /** backup file */
    String backupFile;

    /** save data in a specific table */
    boolean saveData = true;

    /** delete log tables content on start */
    boolean deleteOnStart = false;

    /** do not continue when error on jdbc access */
    boolean stopOnError = true;

    /** request a maintenance on start */
    boolean rotateOnStart = true;

    /**
     * defragment database files after maintenance
     */
    boolean defragOnRotate = false;

    /**
     * Shared connection opened by start(). A null value means the log is stopped, and
     * logMessage(), saveRecord() and stop() return at once when it is null.
     */
    private Connection log;
    /**
     * These statements are prepared on the shared connection by start(). The _EVENT pair is
     * prepared only when laconic is false and the data and attachment ones only when saveData is
     * true, so the others stay null.
     */
    private PreparedStatement insertLog;
    private PreparedStatement insertEvent;
    private PreparedStatement insertData;
    private PreparedStatement insertDataBlob;
    private PreparedStatement deleteData;
    private PreparedStatement insertDataAttachment;
    private PreparedStatement insertDataAttachmentBlob;
    private PreparedStatement deleteDataAttachment;
    private PreparedStatement deleteLog;
    private PreparedStatement deleteEvent;

    /**
     * SQL text built by checkTable() from logTable and the column arrays. start() prepares the
     * statements from these strings, and maintenance() prepares the delete strings again on its
     * own connection.
     */
    private String insertLogString;
    private String insertEventString;
    private String deleteLogString;
    private String deleteEventString;
    private String insertDataString;
    private String insertDataBlobString;
    private String deleteDataString;
    private String insertDataAttachmentString;
    private String insertDataAttachmentBlobString;
    private String deleteDataAttachmentString;

    /**
     * Delete statements prepared afresh by each maintenance() run on its own connection and used
     * by deleteEntryMaintenance().
     */
    private PreparedStatement delLog;
    private PreparedStatement delEvent;
    private PreparedStatement delData;
    private PreparedStatement delDataAtta;

    /**
     * Line separator used by saveRecord() to join the continuation lines of a value read back from
     * the _EVENT table.
     */
    private String nl = System.getProperty("line.separator");

    /**
     * Backup stream that maintenance() opens in append mode when saveDeleted is true. saveRecord()
     * writes to it and maintenance() closes it at the end of the run.
     */
    private FileOutputStream backup;
    /**
     * Cleared after the first maintenance() run that has maxSession set, so trimming by session
     * count happens at most once per log object.
     */
    private boolean firstChunk = true;
    /**
     * Set to true after saveRecord() has written an entry to the backup file.
     */
    private boolean backupNotEmpty;
    /**
     * Rows inserted into the main table since the last rotate() request made by logMessage().
     */
    private int msgWritten = 0;
    /**
     * ConfigProperty objects added by setConfigProperty(), in the order they were added.
     * getConfigProperty() turns them into the array that getConnection() reads.
     */
    private ArrayList cpList = new ArrayList();

    /**
     * Read from the deployment config in start(). When true, maintenance() and quickDeleteRows()
     * trace their queries and delete counts on System.err.
     */
    private boolean debug;

    /**
     * Used only to format times in the debug traces.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyy HH:mm:ss:SSS");

    /**
     * Read once when the object is created and written into SERVER_NAME for every inserted row. It
     * stays null when the property is not set.
     */
    String serverName = System.getProperty("zenvizo.name");

    /**
     * Extensions that getMimeType() maps to text/plain. They are compared against the lower-cased
     * extension, so each entry here must be lower case.
     */
    String[] textPlain = new String[] {
        "txt", "xml", "xsl", "xsd", "hpr", "hl7", "hprim", "hpk", "html",
        "bat", "sh", "properties", "sql", "java"
    };

    /**
     * comma separated list of extra file extensions
     * stored as text/plain attachments
     */
    String mimeText;
    /**
     * Filled by start() by splitting mimeText on commas. Tokens are kept exactly as written, with
     * no trimming, so entries must have no spaces and be lower case to match in getMimeType().
     */
    String[] mimeTextTab;

    /** Logger signature */
    String signature;

    /**
     * Set when a maintenance is pending.
     */
    boolean doMaintenance;

    /**
     * Log a message.
     */
    @Override
    public synchronized void logMessage(LogMessageEvent lme) {
        // Running EVTSEQ counter. logEvent() increments it before each insert, so the first _EVENT
        // row of a record gets EVTSEQ 2.
        int idx = 1;
        LogEvent record = lme.getRecord();

        // A stopped log drops messages without any output.
        if (log == null) {
            return;
        }

        // A message with no record asks the log to stop.
        if (record == null) {
            stop();
            return;
        }

        // errorStr keeps only the first line of the error, cut to 127 characters, and is used for
        // ERRORMSG here and for the ERROR column of the _DATA row. A multi-line stack trace gives
        // its exception line, a String[] gives its first element, and any other type gives its
        // toString().
        String errorStr = null;
        if (record.get("error") != null) {
            Object val = record.get("error");
            if (val instanceof String) {
                try {
                    LineNumberReader lnr = new LineNumberReader(
                            new StringReader((String)val));
                    errorStr = lnr.readLine();
                } catch (IOException ignore) {}
            } else if (val instanceof String[]) {
                errorStr = ((String[])val)[0];
            } else {
                errorStr = val.toString();
            }
            // 127 characters stays within the varchar(128) columns that receive errorStr.
            if (errorStr != null && errorStr.length() > 127) {
                errorStr = errorStr.substring(0, 127);
            }
        }
        // The data row is written before the filter check, so a record with associated data, or
        // one marked recoverable, reaches the _DATA table even when checkFilters() rejects its
        // main row.
        if (saveData
        && (record.getAssociatedData() != null
        || record.getRecoverable())) {
            saveData(record, errorStr);
        }

        // A record the inherited filters reject gets no main row and no _EVENT rows.
        if (!checkFilters(record)) {
            return;
        }

        try {
            // Parameter indexes follow the row order of logTableDescr: 1 TIME, 2 SEQUENCE, then
            // EVENT_NAME through CONTAINER_ID, with 13 SESS_HEAD.
            insertLog.setLong(1, record.getTime());
            insertLog.setLong(2, record.getSequence());
            insertLog.setString(3, record.getEventName());
            insertLog.setString(4, record.getEventLevel());
            insertLog.setString(5, record.getEventModule());
            String msg = record.getMessage();
            // The message is cut to 128 characters to fit the varchar(128) MESSAGE column. For
            // example, a 300-character message keeps its first 128 characters.
            insertLog.setString(6, msg != null && msg.length() > 128 ? msg.substring(0, 128) : msg);
            insertLog.setString(7, record.getName());
            insertLog.setString(8, (String)record.get("method"));
            insertLog.setString(9, record.getId());
            insertLog.setString(10, record.getSessionId());
            insertLog.setString(11, (String)record.get("methodId"));
            insertLog.setString(12, (String)record.get("container-id"));
            insertLog.setString(13, (record.isSessHead())?"1":"0");

            // Every entry of the record except the five keys skipped below goes to the _EVENT
            // table. Those five are stored in columns of the main row. In laconic mode the _EVENT
            // statements were never prepared, so this block must stay guarded.
            if (!laconic && !record.isEmpty()) {
                boolean fillLastCol = false;
                Iterator it = record.keySet().iterator();
                while (it.hasNext()) {
                    String key = (String)it.next();
                    if ("method".equals(key)) {
                        continue;
                    }
                    if ("container-id".equals(key)) {
                        continue;
                    }
                    if ("application".equals(key)) {
                        continue;
                    }
                    if ("sub-module".equals(key)) {
                        continue;
                    }
                    if ("methodId".equals(key)) {
                        continue;
                    }

                    Object val = record.get(key);
                    // When traceErrors is false, only the first line of the error goes to the
                    // _EVENT table. For a String[] only its first element is kept, which
                    // logEvent() then writes as a single value.
                    if ("error".equals(key) && !traceErrors) {
                        if (val instanceof String) {
                            LineNumberReader lnr = new LineNumberReader(
                                    new StringReader((String)val));
                            val = lnr.readLine();
                        } else if (val instanceof String[]) {
                            val = ((String[])val)[0];
                        }
                    }
                    // The returned counter carries on into the next key, so lines from different
                    // keys of one record get distinct EVTSEQ values and do not collide on the
                    // primary key.
                    idx = logEvent(
                        record.getTime(),
                        record.getSequence(),
                        idx,
                        key,
                        val);
                }
            }

            // ERROR is the "1"/"0" flag. ERRORMSG gets the first-line text computed above, or null
            // when there is no error.
            insertLog.setString(14, (record.get("error")!=null)?"1":"0");
            if (record.get("error") != null) {
                insertLog.setString(15, errorStr);
            } else {
                insertLog.setString(15, null);
            }
            insertLog.setString(16, (String)record.get("application"));
            insertLog.setString(17, (String)record.get("sub-module"));
            insertLog.setString(18, serverName);
            // The main row is inserted after its _EVENT rows. If this insert fails, the _EVENT
            // rows already written stay in their table.
            insertLog.executeUpdate();
            msgWritten++;
            // With the default maxScan of 1000, the 1001st insert since the last request calls
            // rotate(). That only sets the flag, and the rows are trimmed the next time
            // maintenance() is called.
            if (msgWritten > maxScan) {
                rotate();
                msgWritten = 0;
            }
            return;

        } catch (SQLException e) {
            // The failing record is printed, then showRecord() prints whatever the main table
            // already holds under the same TIME and SEQUENCE, which shows the row a duplicate key
            // would clash with. With stopOnError set, stop() nulls the connection and later
            // messages are dropped.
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
            // Errors other than SQL ones, such as a ClassCastException on a non-String "method"
            // value, are printed, and the log keeps running.
            e.printStackTrace();
            System.err.println("==================================");
            System.err.println(record.toString());
            System.err.println("==================================");
            showRecord(record.getTime(), record.getSequence());
            /** skip errors */
         }
    }

    /**
     * Debug helper that reads back the main-table rows with this TIME and SEQUENCE on the shared
     * connection. It prints every column to System.err, reading the first two as long and the rest
     * as strings, and any failure is only printed.
     */
    private void showRecord(long t, long s) {
        try {
            PreparedStatement ps = log.prepareStatement(
                    "select * from " + logTable + " where TIME=? and SEQUENCE=?");
            ps.setLong(1, t);
            ps.setLong(2, s);
            ResultSet rs = ps.executeQuery();
            ResultSetMetaData rsm = rs.getMetaData();
            System.err.println("===== IN DB for " + t + " - " + s + " ========");
            while (rs.next()) {
                for (int i=0; i<rsm.getColumnCount(); i++) {
                    System.err.print(rsm.getColumnName(i+1) + " = ");
                    if (i<2) {
                        System.err.println(rs.getLong(i+1));
                    } else {
                        System.err.println(rs.getString(i+1));
                    }
                }
            }
            System.err.println("==================================");
            ps.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes one _EVENT row per text line of val and returns the last EVTSEQ used. A String is
     * split into lines, with error lines after the first filtered by logLevel. A String[] has each
     * element split into lines without filtering. Any other type writes nothing and returns idx
     * unchanged.
     */
    private int logEvent(long t, long seq, int idx, String key, Object val) {
        String s = null;

        boolean isError = false;
        // Both "error" and "linked-error" values get the logLevel filtering of stack trace lines.
        if ("error".equals(key) || "linked-error".equals(key)) {
            isError = true;
        }

        try {
            if (val instanceof String) {
                LineNumberReader lnr = new LineNumberReader(
                    new StringReader((String)val));
                boolean first = true;
                int nbRec = 0;
                boolean alien = false;
                while ((s = lnr.readLine()) != null) {
                    boolean doLog = true;
                    // The first line of an error, its message line, is always written. Only the
                    // lines after it are filtered.
                    if (isError && !first) {
                        if (logLevel == 0) {
                            doLog = false;
                        } else if (logLevel == 1) {
                            // Lines starting "at java" (this also catches javax) or "at sun." are
                            // dropped. zenvizo frames are kept only while no other kind of line has
                            // been seen and at most 4 rows have been written, since nbRec counts
                            // the first line too. Lines of any other kind are kept and set alien.
                            // Example: message, at zenvizo.a, at zenvizo.b, at zenvizo.c, at zenvizo.d
                            // writes the first four and drops zenvizo.d.
                            String msg = s.trim();
                            if (msg.startsWith("at java")
                            || msg.startsWith("at sun.")) {
                                doLog = false;
                            } else if (msg.startsWith("at zenvizo")) {
                                if (alien || nbRec > 3) {
                                    doLog = false;
                                }
                            } else {
                                alien = true;
                            }
                        } else if (logLevel == 2) {
                            doLog = true;
                        }
                    }
                    // Skipped lines use no EVTSEQ value, so the numbers stay consecutive. For
                    // example, a message plus two "at java" frames at level 1 writes one row.
                    if (doLog) {
                        insertEvent.setLong(1, t);
                        insertEvent.setLong(2, seq);
                        insertEvent.setInt(3, ++idx);
                        // HEAD "1" marks the first line of the value. saveRecord() relies on it to
                        // tell a new value from a continuation line when it rebuilds the record.
                        insertEvent.setString(4, (first)?"1":"0");
                        insertEvent.setString(5, key);
                        if (s.length() > 255) {
                            s = s.substring(0, 255);
                        }
                        insertEvent.setString(6, s);
                        insertEvent.executeUpdate();
                        nbRec++;
                    }
                    // first is cleared even when the first line was skipped, which cannot happen
                    // for errors because the first line is never filtered.
                    first = false;
                }
            } else if (val instanceof String[]) {
                // Each array element starts over with HEAD "1". For example, {"a", "b\nc"} writes
                // (HEAD 1, "a"), (HEAD 1, "b") and (HEAD 0, "c"), which saveRecord() reads back as
                // the array {"a", "b" + nl + "c"}.
                for (int j=0; j<((String[])val).length; j++) {
                    LineNumberReader lnr = new LineNumberReader(
                        new StringReader(((String[])val)[j]));
                    int k = 0;
                    while ((s = lnr.readLine()) != null) {
                        insertEvent.setLong(1, t);
                        insertEvent.setLong(2, seq);
                        insertEvent.setInt(3, ++idx);
                        insertEvent.setString(4, (k == 0)?"1":"0");
                        insertEvent.setString(5, key);
                        if (s.length() > 255) {
                            s = s.substring(0, 255);
                        }
                        insertEvent.setString(6, s);
                        insertEvent.executeUpdate();
                        k++;
                    }
                }
            }
            // On success the caller gets the last EVTSEQ written, to continue from.
            return idx;
        } catch (SQLException e) {
            // A failed insert prints the SQL and the values that were bound, and the remaining
            // lines of this value are not written.
            System.err.println("JdbcLog.insertEvent: " + e.getMessage());
            System.err.println("insertEventString=" + insertEventString);
            System.err.println("\tt=" + t + " seq=" + seq + " idx=" + idx
                    + " key=" + key + " s=" + s);
            e.printStackTrace();
            // One more than the counter at the failure is returned, so the caller's next insert
            // moves past the number that failed.
            idx++;
            return idx;
        } catch (IOException e) {
            e.printStackTrace();
            idx++;
            return idx;
        }
    }

    /**
     * Removes one event from every enabled table through the statements on the shared connection.
     * The backup must come first because saveRecord() reads the rows that are about to be deleted.
     */
    private void deleteEntry(long t, long seq) {
        try {
            // saveRecord() writes to the backup stream, which only maintenance() opens.
            if (saveDeleted) {
                saveRecord(t, seq);
            }
            deleteLog.setLong(1, t);
            deleteLog.setLong(2, seq);
            deleteLog.executeUpdate();

            // The _EVENT and data deletes run only for the tables whose statements start()
            // prepared.
            if (!laconic) {
                deleteEvent.setLong(1, t);
                deleteEvent.setLong(2, seq);
                deleteEvent.executeUpdate();
            }

            if (saveData) {
                deleteData.setLong(1, t);
                deleteData.setLong(2, seq);
                deleteData.executeUpdate();

                deleteDataAttachment.setLong(1, t);
                deleteDataAttachment.setLong(2, seq);
                deleteDataAttachment.executeUpdate();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fill LogEvent with data of rs
     */
    public static boolean fillLogEvent(ResultSet rs, LogEvent lv) throws SQLException {
        // Reads by column position in logTableDescr order: 3 to 5 are the event name, level and
        // module, 6 MESSAGE, 7 NAME, 9 OBJECT_ID and 10 SESS_ID. METH_ID (11), SESS_HEAD, ERROR
        // and SERVER_NAME are not read back. The method returns true in every case that does not
        // throw.
        lv.eventName = rs.getString(3);
        lv.eventLevel = rs.getString(4);
        lv.eventModule = rs.getString(5);

        lv.id = rs.getString(9);
        lv.message = rs.getString(6);
        lv.sessId = rs.getString(10);
        lv.name = rs.getString(7); /* name */

        String value;
        // Optional columns become map entries only when they are non-null, so a null column leaves
        // the key absent instead of storing null.
        if ((value = rs.getString(8)) != null) {
            lv.put("method", value);
        }
        if ((value = rs.getString(12)) != null) {
            lv.put("container-id", value);
        }

        lv.sequence = rs.getLong(2);
        lv.time = rs.getLong(1);
        // ERRORMSG holds only the first line of the error. saveRecord() drops it when the full
        // text can be rebuilt from the _EVENT table.
        if ((value = rs.getString(15)) != null) {
            lv.put("error", value);
        }
        if ((value = rs.getString(16)) != null) {
            lv.put("application", value);
        }
        if ((value = rs.getString(17)) != null) {
            lv.put("sub-module", value);
        }
        return true;
    }

    /**
     * Save entry from log table
     */
    private synchronized void saveRecord(long t, long seq) {
        // Rebuilds one logged event from the tables through the shared connection, not the
        // maintenance one, and appends its toString() form to the backup. If the log has been
        // stopped it returns without writing anything.
        try {
            if (log == null) {
                return;
            }
            Statement stmt = log.createStatement();
            // TIME and SEQUENCE are written into the SQL as quoted literals, for example
            // TIME='1200' and SEQUENCE='7'. The database has to compare these strings with the
            // numeric columns.
            ResultSet rs = stmt.executeQuery(
                  "select * from "+logTable
                + " where " + logTableDescr[0][0] + "='" + t + "'"
                + " and " + logTableDescr[1][0] + "='" + seq + "'");

            if (rs.next()) {
                LogEvent lv = new LogEvent();

                fillLogEvent(rs, lv);
                // The one-line ERRORMSG value is removed so that the "error" rows in _EVENT, read
                // in EVTSEQ order, rebuild the full text in its place.
                if (!laconic) {
                    lv.remove("error");
                    ResultSet rs2 = stmt.executeQuery(
                        "select * from " +logTable + "_EVENT"
                      + " where " + eventLogTableDescr[0][0] + "='" + t + "'"
                      + " and " + eventLogTableDescr[1][0] + "='" + seq + "'"
                      + " order by " + eventLogTableDescr[2][0]);

                    // The second query reuses stmt, which under JDBC closes rs. rs is not read
                    // again after this point.
                    while (rs2.next()) {
                        String head = rs2.getString(4);
                        String key = rs2.getString(5);
                        String value  = rs2.getString(6);
                        Object o1;
                        // A new key takes its first line as a String. With a String already
                        // present, a HEAD "1" row turns it into a two-element array and a HEAD "0"
                        // row is joined to it with nl. With an array present, each further row is
                        // added as a new element. For example, rows (1 "a"), (0 "b"), (1 "c") give
                        // {"a" + nl + "b", "c"}.
                        if ((o1 = lv.get(key)) == null) {
                            lv.put(key, value);
                        } else if (o1 instanceof String) {
                            if ("1".equals(head)) {
                                String[] tab = new String[2];
                                tab[0] = (String)o1;
                                tab[1] = value;
                                lv.put(key, tab);
                            } else {
                                // Continuation lines are joined with the platform line separator,
                                // not with the separators of the original text.
                                value = o1 + nl + value;
                                lv.put(key, value);
                            }
                        } else if (o1 instanceof String[]) {
                            // The array grows by one for each further row, whatever its HEAD
                            // value.
                            String[] tab = new String[((String[])o1).length+1];
                            System.arraycopy((String[])o1, 0, tab, 0, ((String[])o1).length);
                            tab[tab.length - 1] = value;
                            lv.put(key, tab);
                        }
                    }
                    rs2.close();
                }
                // toString() is encoded with the platform default charset. An event with no main
                // row writes nothing but still flushes below.
                backup.write(lv.toString().getBytes());
                backupNotEmpty = true;
            }
            // The stream is flushed after each event, so the rows saved before a failure are on
            // disk.
            backup.flush();
            rs.close();
            stmt.close();
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Opens the connection, checks the tables and prepares the statements.
     */
    @Override
    public synchronized void start() {
        // A second start() while the connection is open does nothing.
        if (log != null) {
            return;
        }

        // If the deployment config cannot be reached, debug stays false.
        try {
            debug = Manager.getInstance().getZenvizoServer()
                    .getDeploymentConfig().getDebug();
        } catch (Exception ignore) {}

        // Example: mimeText "csv,log" gives mimeTextTab {"csv", "log"}, and getMimeType() then
        // maps these extensions to text/plain as well.
        if (mimeText != null) {
            StringTokenizer sp = new StringTokenizer(mimeText, ",");
            ArrayList l = new ArrayList();
            while (sp.hasMoreTokens()) {
                l.add(sp.nextToken());
            }
            mimeTextTab = (String[])l.toArray(new String[l.size()]);
        }

        // backupDir defaults to <zenvizo.base>/logs, and a relative value is resolved under that
        // directory. If the directory cannot be created, saving deleted rows is turned off without
        // a message.
        if (saveDeleted) {
            if (backupDir == null) {
                backupDir = System.getProperty("zenvizo.base")
                            + File.separator + "logs";
            }
            backupDir = backupDir.replace('/', File.separatorChar);
            File bd = new File(backupDir);
            if (!bd.isAbsolute()) {
                backupDir = System.getProperty("zenvizo.base")
                            + File.separator + "logs" + File.separator + backupDir;
                bd = new File(backupDir);
            }

            if (!bd.exists()) {
                if (!bd.mkdirs()) {
                    saveDeleted = false;
                }
            }
        }
        try {
            // getConnection() also sets signature, which is printed just below.
            log = getConnection();

            if (signature != null) {
                System.err.println("JdbcLog " + signature + " started.");
            }
            // checkTable() must run before the prepares because it builds every SQL string they
            // use. It catches its own errors and still builds the strings, so a failure in it
            // shows up later, when preparing or executing fails.
            checkTable();

            insertLog = log.prepareStatement(insertLogString);
            // The _EVENT and data statements are prepared only for the tables in use. Code that
            // uses them must keep the same laconic and saveData guards.
            if (!laconic) {
                insertEvent = log.prepareStatement(insertEventString);
                deleteEvent = log.prepareStatement(deleteEventString);
            }
            if (saveData) {
                insertData = log.prepareStatement(insertDataString);
                insertDataBlob = log.prepareStatement(insertDataBlobString);
                deleteData = log.prepareStatement(deleteDataString);
                insertDataAttachment = log.prepareStatement(insertDataAttachmentString);
                insertDataAttachmentBlob = log.prepareStatement(insertDataAttachmentBlobString);
                deleteDataAttachment = log.prepareStatement(deleteDataAttachmentString);
            }
            deleteLog = log.prepareStatement(deleteLogString);

            // All four tables are emptied in one try block, the data tables even when saveData is
            // false. If one delete fails, for example because a table is missing, the rest are
            // skipped and the error is printed.
            if (deleteOnStart) {
                try {
                    Statement stmt = log.createStatement();
                    stmt.execute("delete from " + logTable);
                    if (!laconic) {
                        stmt.execute("delete from " + logTable + "_EVENT");
                    }
                    // The _DATA tables exist only if a start with saveData true created them.
                    stmt.execute("delete from " + logTable + "_DATA");
                    stmt.execute("delete from " + logTable + "_DATA_ATTA");
                    stmt.close();
                } catch (SQLException sqle) {
                    sqle.printStackTrace();
                }
            } else if (rotateOnStart) {
                // Only a flag is set here. The trimming happens at the next maintenance() call,
                // and it is skipped when deleteOnStart has already emptied the tables.
                rotate();
            }
        } catch (Exception e) {
            // Whatever was opened is closed, and the failure is rethrown with the log's inherited
            // name as the message, so the log stays stopped.
            stop();
            throw new IllegalArgumentException(name, e);
        }
    }

    /**
     * Creates a jdbc connection with specified driver and parameters.
     */
    public Connection getConnection()
    throws SQLException {
        // Opens a new connection on each call, once from start() and once per maintenance() run.
        // The driver class is created with its no-argument constructor and must be either a
        // java.sql.Driver or a javax.sql.DataSource.
        Connection conn = null;
        Object jdbc;
        // With no properties set, this throws IllegalArgumentException before the try, so it is
        // not wrapped in SQLException.
        ConfigProperty[] cp = getConfigProperty();
        if (cp == null) {
            throw new IllegalArgumentException("no parameters defined");
        }

        try  {
            // Any failure from here on, including an unknown driver class or the
            // unsupported-driver case below, is rethrown as SQLException carrying only the message
            // text.
            jdbc = Class.forName(driver).newInstance();

            if (jdbc instanceof Driver) {
                String url = (String)ConfigProperty.getValue("url", cp);
                signature = url;
                String user = (String)ConfigProperty.getValue("user", cp);
                String password = (String)ConfigProperty.getValue("password", cp);
                // Without a "user" property the URL-only form is used. Otherwise user and password
                // are passed, and password may be null.
                if (user == null) {
                    conn = DriverManager.getConnection(url);
                } else {
                    conn = DriverManager.getConnection(url, user, password);
                }
            } else if (jdbc instanceof DataSource) {
                // ConfigProperty.configure() applies the properties to the DataSource before it is
                // asked for a connection.
                ConfigProperty.configure(jdbc, cp);
                conn = ((DataSource)jdbc).getConnection();
                StringBuffer sb = new StringBuffer();
                Object o;
                // For a DataSource, signature is built from the properties. For example,
                // serverName "db1", portnumber 5432 and databaseName "logs" give "db1:5432/logs",
                // and any missing part is left out.
                if ((o = ConfigProperty.getValue("serverName", cp)) != null) {
                    sb.append(o);
                }
                if ((o = ConfigProperty.getValue("portnumber", cp)) != null) {
                    sb.append(":").append(o);
                }
                if ((o = ConfigProperty.getValue("databaseName", cp)) != null) {
                    sb.append("/").append(o);
                }
                signature = sb.toString();
            } else {
                throw new IllegalArgumentException("unsupported driver " + driver);
            }
            return conn;
        } catch (Exception e) {
            // The original exception is not attached as a cause, so only its message reaches the
            // caller.
            throw new SQLException(e.getMessage());
        }
    }

    /**
     * check if table is present with the right structure
     * and create it if necessary
     */
    private void checkTable() {
        // For each table in use: if the metadata lists no table of that name, it is created from
        // its column array. Otherwise only the columns checked below are looked for and added with
        // ALTER TABLE when absent. Afterwards the insert, update and delete strings are built from
        // logTable.
        ResultSet rs;

        try {
            DatabaseMetaData dbmd = log.getMetaData();
            // The table is looked up by the name exactly as given in logTable, with no catalog or
            // schema.
            rs = dbmd.getTables(null, null, logTable, null);
            if (!rs.next()) {
                Statement stmt = log.createStatement();
                StringBuffer sb = new StringBuffer("create ");

                /** force hsql to create a cached table by default */
                if (driver.indexOf("hsql") > 0) {
                    // indexOf("hsql") > 0 needs the text after the first character. For example,
                    // "org.hsqldb.jdbcDriver" has it at index 4 and gets a cached table, while a
                    // class name starting with "hsql" would not.
                    sb.append(" cached ");
                }
                sb.append(" table ");

                sb.append(logTable).append(" (");
                for (int i=0; i<logTableDescr.length; i++) {
                    sb.append(logTableDescr[i][0]);
                    sb.append(" ").append(logTableDescr[i][1]);
                    sb.append(", ");
                }
                // Every column is followed by ", ", so the primary key clause closes the list,
                // e.g. "create  table ZENVIZO_LOG (TIME numeric(15) NOT NULL, ..., SERVER_NAME
                // varchar(64) NULL,  primary key ( TIME,  SEQUENCE))".
                sb.append(" primary key (");
                boolean value = false;
                for (int i=0; i<logTableDescr.length; i++) {
                    // Key columns are those marked "1". For the main table the result is "primary
                    // key ( TIME,  SEQUENCE)".
                    if ("1".equals(logTableDescr[i][2])) {
                        if (value) {
                            sb.append(", ");
                        }
                        sb.append(" ").append(logTableDescr[i][0]);
                        value = true;
                    }
                }
                sb.append("))");
                System.err.println("JdbcLog: " + sb.toString());
                stmt.executeUpdate(sb.toString());
                stmt.close();
            } else {
                // Only the five columns that may be missing from an existing table are checked.
                // Every other column in logTableDescr is expected to be present already.
                rs = dbmd.getColumns(null, null, logTable, null);
                boolean foundErrormsg = false;
                boolean foundMethodid = false;
                boolean foundApplication = false;
                boolean foundSubmodule = false;
                boolean foundServerName = false;
                while (rs.next()) {
                    String colName = rs.getString(4);
                    rs.getString(6);
                    rs.getString(7);
                    if ("ERRORMSG".equals(colName)) {
                        foundErrormsg = true;
                    } else if ("METH_ID".equals(colName)) {
                        foundMethodid = true;
                    } else if ("APPLICATION".equals(colName)) {
                        foundApplication = true;
                    } else if ("SUB_MODULE".equals(colName)) {
                        foundSubmodule = true;
                    } else if ("SERVER_NAME".equals(colName)) {
                        foundServerName = true;
                    }
                }

                /** add errormsg column if not exists */
                if (!foundErrormsg) {
                    // Each added column is appended with ALTER TABLE, and the statement is echoed
                    // to System.err. An error here ends the remaining checks through the catch at
                    // the end of the method.
                    StringBuffer sb = new StringBuffer("ALTER TABLE ");
                    sb.append(logTable)
                      .append(" ADD COLUMN ERRORMSG VARCHAR(128)");
                    Statement stmt = log.createStatement();
                    System.err.println("JdbcLog: " + sb.toString());
                    stmt.executeUpdate(sb.toString());
                    stmt.close();
                }

                if (!foundMethodid) {
                    StringBuffer sb = new StringBuffer("ALTER TABLE ");
                    sb.append(logTable)
                      .append(" ADD COLUMN METH_ID VARCHAR(32)");
                    Statement stmt = log.createStatement();
                    System.err.println("JdbcLog: " + sb.toString());
                    stmt.executeUpdate(sb.toString());
                    stmt.close();
                }

                if (!foundApplication) {
                    StringBuffer sb = new StringBuffer("ALTER TABLE ");
                    sb.append(logTable)
                      .append(" ADD COLUMN APPLICATION VARCHAR(64)");
                    Statement stmt = log.createStatement();
                    System.err.println("JdbcLog: " + sb.toString());
                    stmt.executeUpdate(sb.toString());
                    stmt.close();
                }

                if (!foundSubmodule) {
                    StringBuffer sb = new StringBuffer("ALTER TABLE ");
                    sb.append(logTable)
                      .append(" ADD COLUMN SUB_MODULE VARCHAR(64)");
                    Statement stmt = log.createStatement();
                    System.err.println("JdbcLog: " + sb.toString());
                    stmt.executeUpdate(sb.toString());
                    stmt.close();
                }

                if (!foundServerName) {
                    StringBuffer sb = new StringBuffer("ALTER TABLE ");
                    sb.append(logTable)
                      .append(" ADD COLUMN SERVER_NAME VARCHAR(64)");
                    Statement stmt = log.createStatement();
                    System.err.println("JdbcLog: " + sb.toString());
                    stmt.executeUpdate(sb.toString());
                    stmt.close();
                }
            }
            rs.close();

            // The _EVENT table is looked at only when laconic is false, and an existing one is
            // never altered.
            if (!laconic) {
                rs = dbmd.getTables(null, null, logTable + "_EVENT", null);
                if (!rs.next()) {
                    Statement stmt = log.createStatement();
                    StringBuffer sb = new StringBuffer("create ");
                    /** force hsql to create a cached table by default */
                    if (driver.indexOf("hsql") > 0) {
                        sb.append(" cached ");
                    }
                    sb.append(" table ");

                    sb.append(logTable + "_EVENT").append(" (");
                    for (int i=0; i<eventLogTableDescr.length; i++) {
                        sb.append(eventLogTableDescr[i][0]);
                        sb.append(" ").append(eventLogTableDescr[i][1]);
                        sb.append(", ");
                    }
                    sb.append(" primary key (");
                    boolean value = false;
                    for (int i=0; i<eventLogTableDescr.length; i++) {
                        if ("1".equals(eventLogTableDescr[i][2])) {
                            if (value) {
                                sb.append(", ");
                            }
                            sb.append(" ").append(eventLogTableDescr[i][0]);
                            value = true;
                        }
                    }
                    sb.append("))");
                    System.err.println("JdbcLog: " + sb.toString());
                    stmt.executeUpdate(sb.toString());
                    stmt.close();

                }
                rs.close();
            }

            if (saveData) {
                /** DATA table */
                rs = dbmd.getTables(null, null, logTable + "_DATA", null);
                // The product name is upper-cased once and used for the binary column type of both
                // data tables.
                String prod = dbmd.getDatabaseProductName().toUpperCase();
                if (!rs.next()) {
                    Statement stmt = log.createStatement();
                    StringBuffer sb = new StringBuffer("create ");
                    /** force hsql to create a cached table by default */
                    if (driver.indexOf("hsql") > 0) {
                        sb.append(" cached ");
                    }
                    sb.append(" table ");

                    sb.append(logTable + "_DATA").append(" (");
                    for (int i=0; i<dataTableDescr.length; i++) {
                        sb.append(dataTableDescr[i][0]).append(" ");
                        if ("_BLOB_".equals(dataTableDescr[i][1])) {
                            /** blob type depends on the database product */
                            if (prod.indexOf("HSQL") >= 0) {
                                // Binary type by product: HSQL gives LONGVARBINARY, MYSQL
                                // LONGBLOB, ORACLE LONG RAW, and SYBASE, ADAPTIVE or MICROSOFT
                                // give IMAGE. The names are matched as substrings of the
                                // upper-cased product name.
                                sb.append(hsqlBinary);
                            } else if (prod.indexOf("MYSQL") >= 0) {
                                sb.append(mysqlBinary);
                            } else if (prod.indexOf("ORACLE") >= 0) {
                                sb.append(oracleBinary);
                            } else if (prod.indexOf("SYBASE") >= 0
                            || prod.indexOf("ADAPTIVE") >= 0
                            || prod.indexOf("MICROSOFT") >= 0) {
                                sb.append(sybaseBinary);
                            } else {
                                // A product matching none of these gets the column description
                                // text itself as its type.
                                sb.append(dataTableDescr[i][1]);
                            }
                        } else {
                            sb.append(dataTableDescr[i][1]);
                        }
                        sb.append(", ");
                    }
                    sb.append(" primary key (");
                    boolean value = false;
                    for (int i=0; i<dataTableDescr.length; i++) {
                        if ("1".equals(dataTableDescr[i][2])) {
                            if (value) {
                                sb.append(", ");
                            }
                            sb.append(" ").append(dataTableDescr[i][0]);
                            value = true;
                        }
                    }
                    sb.append("))");
                    System.err.println("JdbcLog: " + sb.toString());
                    stmt.executeUpdate(sb.toString());
                    stmt.close();
                } else {
                    // An existing _DATA table is extended with any of the six later columns it
                    // lacks. The added columns are appended after the existing ones.
                    rs = dbmd.getColumns(null, null, logTable + "_DATA", null);
                    boolean foundRecovery = false;
                    boolean foundModule = false;
                    boolean foundMethod = false;
                    boolean foundMethodId = false;
                    boolean foundError = false;
                    boolean foundEvent = false;
                    while (rs.next()) {
                        String colName = rs.getString(4);
                        rs.getString(6);
                        rs.getString(7);
                        if ("RECOVERY".equals(colName)) {
                            foundRecovery = true;
                        } else if ("MODULE".equals(colName)) {
                            foundModule = true;
                        } else if ("METHOD".equals(colName)) {
                            foundMethod = true;
                        } else if ("METHOD_ID".equals(colName)) {
                            foundMethodId = true;
                        } else if ("ERROR".equals(colName)) {
                            foundError = true;
                        } else if ("EVENT".equals(colName)) {
                            foundEvent = true;
                        }
                    }

                    /** add missing columns */
                    if (!foundRecovery) {
                        StringBuffer sb = new StringBuffer("ALTER TABLE ");
                        sb.append(logTable)
                          .append("_DATA ADD COLUMN RECOVERY numeric(2)");
                        Statement stmt = log.createStatement();
                        System.err.println("JdbcLog: " + sb.toString());
                        stmt.executeUpdate(sb.toString());
                        stmt.close();
                    }
                    if (!foundModule) {
                        StringBuffer sb = new StringBuffer("ALTER TABLE ");
                        sb.append(logTable)
                          .append("_DATA ADD COLUMN MODULE varchar(128)");
                        Statement stmt = log.createStatement();
                        System.err.println("JdbcLog: " + sb.toString());
                        stmt.executeUpdate(sb.toString());
                        stmt.close();
                    }
                    if (!foundMethod) {
                        StringBuffer sb = new StringBuffer("ALTER TABLE ");
                        sb.append(logTable)
                          .append("_DATA ADD COLUMN METHOD varchar(128)");
                        Statement stmt = log.createStatement();
                        System.err.println("JdbcLog: " + sb.toString());
                        stmt.executeUpdate(sb.toString());
                        stmt.close();
                    }
                    if (!foundMethodId) {
                        StringBuffer sb = new StringBuffer("ALTER TABLE ");
                        sb.append(logTable)
                          .append("_DATA ADD COLUMN METHOD_ID varchar(32)");
                        Statement stmt = log.createStatement();
                        System.err.println("JdbcLog: " + sb.toString());
                        stmt.executeUpdate(sb.toString());
                        stmt.close();
                    }
                    if (!foundError) {
                        StringBuffer sb = new StringBuffer("ALTER TABLE ");
                        sb.append(logTable)
                          .append("_DATA ADD COLUMN ERROR varchar(128)");
                        Statement stmt = log.createStatement();
                        System.err.println("JdbcLog: " + sb.toString());
                        stmt.executeUpdate(sb.toString());
                        stmt.close();
                    }
                    if (!foundEvent) {
                        StringBuffer sb = new StringBuffer("ALTER TABLE ");
                        sb.append(logTable)
                          .append("_DATA ADD COLUMN EVENT numeric(1)");
                        Statement stmt = log.createStatement();
                        System.err.println("JdbcLog: " + sb.toString());
                        stmt.executeUpdate(sb.toString());
                        stmt.close();
                    }
                }
                rs.close();

                /** DATA_ATTACHMENT table */
                rs = dbmd.getTables(null, null, logTable + "_DATA_ATTA", null);
                // The attachment table is created with the same product-dependent binary type as
                // DATA.
                if (!rs.next()) {
                    Statement stmt = log.createStatement();
                    StringBuffer sb = new StringBuffer("create ");
                    /** force hsql to create a cached table by default */
                    if (driver.indexOf("hsql") > 0) {
                        sb.append(" cached ");
                    }
                    sb.append(" table ");

                    sb.append(logTable + "_DATA_ATTA").append(" (");
                    for (int i=0; i<dataAttachmentTableDescr.length; i++) {
                        sb.append(dataAttachmentTableDescr[i][0])
                          .append(" ");
                        if ("_BLOB_".equals(dataAttachmentTableDescr[i][1])) {
                            /** blob type depends on the database product */
                            if (prod.indexOf("HSQL") >= 0) {
                                sb.append(hsqlBinary);
                            } else if (prod.indexOf("MYSQL") >= 0) {
                                sb.append(mysqlBinary);
                            } else if (prod.indexOf("ORACLE") >= 0) {
                                sb.append(oracleBinary);
                            } else if (prod.indexOf("SYBASE") >= 0
                            || prod.indexOf("ADAPTIVE") >= 0
                            || prod.indexOf("MICROSOFT") >= 0) {
                                sb.append(sybaseBinary);
                            } else {
                                sb.append(dataAttachmentTableDescr[i][1]);
                            }
                        } else {
                            sb.append(dataAttachmentTableDescr[i][1]);
                        }
                        sb.append(", ");
                    }
                    sb.append(" primary key (");
                    boolean value = false;
                    for (int i=0; i<dataAttachmentTableDescr.length; i++) {
                        if ("1".equals(dataAttachmentTableDescr[i][2])) {
                            if (value) {
                                sb.append(", ");
                            }
                            sb.append(" ").append(dataAttachmentTableDescr[i][0]);
                            value = true;
                        }
                    }
                    sb.append("))");
                    System.err.println("JdbcLog: " + sb.toString());
                    stmt.executeUpdate(sb.toString());
                    stmt.close();
                } else {
                    // Only ATT_MIME is checked on an existing attachment table.
                    rs = dbmd.getColumns(null, null, logTable + "_DATA_ATTA", null);
                    boolean found = false;
                    while (rs.next()) {
                        String colName = rs.getString(4);
                        rs.getString(6);
                        rs.getString(7);
                        if ("ATT_MIME".equals(colName)) {
                            found = true;
                        }
                    }
                    if (!found) {
                        StringBuffer sb = new StringBuffer("ALTER TABLE ");
                        sb.append(logTable)
                          .append("_DATA_ATTA ADD COLUMN ATT_MIME varchar(64)");
                        Statement stmt = log.createStatement();
                        System.err.println("JdbcLog: " + sb.toString());
                        stmt.executeUpdate(sb.toString());
                        stmt.close();
                    }
                }

            }
        } catch (Exception e) {
            // Any error in the checks is only printed, and the SQL strings are still built below,
            // so start() goes on to prepare statements.
            e.printStackTrace();
        }

        // Produces, for the default table, "insert into ZENVIZO_LOG
        // (TIME,SEQUENCE,...,SERVER_NAME) values(?,...,?)" with one placeholder for each of the 18
        // columns.
        StringBuffer sb = new StringBuffer("insert into ");
        sb.append(logTable).append(" (");
        for (int i=0; i<logTableDescr.length; i++) {
            sb.append(logTableDescr[i][0]);
            if (i < logTableDescr.length - 1) {
                sb.append(",");
            }
        }
        sb.append(") values(");
        for (int i=0; i<logTableDescr.length; i++) {
            sb.append("?");
            if (i < logTableDescr.length - 1) {
                sb.append(",");
            }
        }
        sb.append(")");

        insertLogString = sb.toString();
        // Deletes rows by key, for example "delete from ZENVIZO_LOG where TIME=? and SEQUENCE=?".
        deleteLogString = "delete from " + logTable
                          + " where " + logTableDescr[0][0] + "=? and "
                          + logTableDescr[1][0] + "=?";

        // The _EVENT insert has six placeholders in eventLogTableDescr order, matching the indexes
        // used in logEvent().
        sb = new StringBuffer("insert into ");
        sb.append(logTable).append("_EVENT (");
        for (int i=0; i<eventLogTableDescr.length; i++) {
            sb.append(eventLogTableDescr[i][0]);
            if (i < eventLogTableDescr.length - 1) {
                sb.append(",");
            }
        }
        sb.append(") values(");
        for (int i=0; i<eventLogTableDescr.length; i++) {
            sb.append("?");
            if (i < eventLogTableDescr.length - 1) {
                sb.append(",");
            }
        }
        sb.append(")");

        insertEventString = sb.toString();
        deleteEventString = "delete from " + logTable
                          + "_EVENT where " + eventLogTableDescr[0][0] + "=? and "
                          + eventLogTableDescr[1][0] + "=?";

        /** create without data blob col */
        insertDataString = "insert into " + logTable
                  + "_DATA (TIME,SEQUENCE,RECOVERY,EVENT,MODULE,METHOD,METHOD_ID,ERROR) "
                  + "values(?,?,?,?,?,?,?,?)";

        // DATA is written by this second statement after saveData() has inserted the row, matched
        // on TIME and SEQUENCE.
        insertDataBlobString = "update " + logTable + "_DATA set DATA=? where TIME=? and SEQUENCE=?";

        sb = new StringBuffer("delete from ");
        sb.append(logTable).append("_DATA where ");
        sb.append(dataTableDescr[0][0]).append("=? and ");
        sb.append(dataTableDescr[1][0]).append("=?");

        deleteDataString = sb.toString();

        /** create without object blob col */
        insertDataAttachmentString = "insert into " + logTable
              + "_DATA_ATTA (TIME,SEQUENCE,ATT_IDX,ATT_HDL,ATT_NAME,ATT_MIME) values(?,?,?,?,?,?)";

        // The attachment bytes are written by this update after the row insert, matched on TIME,
        // SEQUENCE and ATT_IDX.
        insertDataAttachmentBlobString = "update " + logTable + "_DATA_ATTA set ATT_OBJ=? where TIME=? and SEQUENCE=? and ATT_IDX=?";
        sb = new StringBuffer("delete from ");
        sb.append(logTable).append("_DATA_ATTA where ");
        // The key names come from dataTableDescr, whose first two columns are also TIME and
        // SEQUENCE.
        sb.append(dataTableDescr[0][0]).append("=? and ");
        sb.append(dataTableDescr[1][0]).append("=?");

        deleteDataAttachmentString = sb.toString();
    }


    /**
     * Requests a maintenance on the next call to maintenance().
     */
    public void rotate() {
        // Only sets the flag. It takes no lock and does no database work, and the next
        // maintenance() call clears the flag and does the trimming.
        doMaintenance = true;
    }

    /**
     * Deletes old rows according to maxSession, maxRowSize and maxHistory.
     */
    @Override
    public void maintenance() {
        // Without a pending rotate() request this returns at once. The flag is cleared before any
        // work, so a failed run is not retried until the next request.
        if (!doMaintenance) {
            return;
        }
        doMaintenance = false;

        if (debug) {
            System.err.println("==> JdbcLog.maintenance '" + logTable
                + "' at " + sdf.format(new Date()));
        }

        int rowIndex;
        long t;
        // maintenance() is not synchronized. Its deletes go through mlog and its own del*
        // statements, while saveRecord() still reads through the shared connection.
        Connection mlog = null;
        try {
            /** get a new connection for this maintenance period */
            mlog = getConnection();
            delLog = mlog.prepareStatement(deleteLogString);
            if (!laconic) {
                delEvent = mlog.prepareStatement(deleteEventString);
            }
            if (saveData) {
                delData = mlog.prepareStatement(deleteDataString);
                delDataAtta = mlog.prepareStatement(deleteDataAttachmentString);
            }

            // A '?' in the file name is replaced by the current time as yyyyMMdd_HHmmss, so
            // "log_?.xml" becomes "log_" plus that stamp plus ".xml". The field keeps the replaced
            // name, so later runs append to the same file.
            if (saveDeleted) {
                if (backupFile == null) {
                    backupFile = "log_zenvizo.xml";
                }
                int idx;
                if ((idx = backupFile.indexOf('?')) >= 0) {
                    SimpleDateFormat bck = new SimpleDateFormat("yyyyMMdd_HHmmss");
                    backupFile = backupFile.substring(0, idx)
                        + bck.format(new Date())
                        + backupFile.substring(idx + 1);
                }

                // backupDir was resolved by start(). If it could not be created there, start()
                // turned saveDeleted off.
                File bk = new File(backupDir, backupFile);
                if (!bk.exists()) {
                    bk.createNewFile();
                }

                // The file is opened in append mode, so each run adds to what earlier runs saved.
                backup = new FileOutputStream(bk, true);
            }

            // Sessions are counted as main-table rows whose EVENT_NAME and EVENT_LEVEL are 'start'
            // and whose EVENT_MODULE is 'manager'.
            if (firstChunk && maxSession != 0) {
                Statement stmt = mlog.createStatement();
                StringBuffer sb = new StringBuffer("select count(*) from ");
                sb.append(logTable).append(" where ");
                sb.append(logTableDescr[2][0]).append("='start' and ");
                sb.append(logTableDescr[3][0]).append("='start' and ");
                sb.append(logTableDescr[4][0]).append("='manager'");
                if (debug) {
                    System.err.println("JdbcLog: maxSession: " + sb.toString());
                }
                ResultSet rs = stmt.executeQuery(sb.toString());
                int nbSess = 0;
                if (rs.next()) {
                    nbSess = rs.getInt(1);
                }
                if (debug) {
                    System.err.println("JdbcLog: nbSess=" + nbSess
                        + " while maxSession=" + maxSession);
                }
                // Trimming happens only when the count is above the limit. A count equal to
                // maxSession deletes nothing.
                if (nbSess > maxSession) {
                    sb = new StringBuffer("select ");
                    sb.append(logTableDescr[0][0]);
                    sb.append(" from ");
                    sb.append(logTable).append(" where ");
                    sb.append(logTableDescr[2][0]).append("='start' and ");
                    sb.append(logTableDescr[3][0]).append("='start' and ");
                    sb.append(logTableDescr[4][0]).append("='manager'");
                    sb.append(" order by ").append(logTableDescr[1][0]);

                    // setFetchSize is only a hint to the driver.
                    stmt.setFetchSize(nbSess - maxSession);

                    if (debug) {
                        System.err.println("JdbcLog: maxSession: " + sb.toString());
                    }
                    rs = stmt.executeQuery(sb.toString());
                    t = 0;
                    // t ends as the TIME of the oldest start row to keep in SEQUENCE order, and
                    // rows with an earlier TIME are deleted. 0 means no row was read.
                    int n = 0;
                    // Example: nbSess 10 and maxSession 3 read start rows while n <= 7, so 8 rows
                    // are read and t is the TIME of the 8th. Deleting TIME < t leaves the 8th, 9th
                    // and 10th starts and everything logged after the 8th.
                    while (n <= nbSess - maxSession && rs.next()) {
                        t = rs.getLong(1);
                        n++;
                    }
                    if (t != 0) {
                        if (!saveDeleted) {
                            // Without a backup, one bulk delete by TIME clears every table in use.
                            quickDeleteRows(mlog, t);
                        } else {
                            // With a backup, each row older than t is saved and deleted one at a
                            // time, oldest TIME first.
                            sb = new StringBuffer("select ");
                            sb.append(logTableDescr[0][0]);
                            sb.append(",");
                            sb.append(logTableDescr[1][0]);
                            sb.append(" from ");
                            sb.append(logTable).append(" where ");
                            sb.append(logTableDescr[0][0]);
                            sb.append(" < ").append(t);
                            sb.append(" order by ").append(logTableDescr[0][0]);

                            rs = stmt.executeQuery(sb.toString());
                            if (debug) {
                                System.err.println("JdbcLog: maxSession : "
                                        + sb.toString());
                            }
                            int i = 0;
                            while (rs.next()) {
                                // SEQUENCE is read with getInt and widened to long for the delete.
                                deleteEntryMaintenance(
                                    rs.getLong(1),
                                    rs.getInt(2));
                                i++;
                            }
                            if (debug) {
                                System.err.println("\t" + i + " item deleted");
                            }
                        }
                    }
                }
                stmt.close();
                firstChunk = false;
            }

            // The oldest rows by TIME are removed until the row count comes down toward
            // maxRowSize.
            if (maxRowSize != 0) {
                Statement stmt = mlog.createStatement();
                ResultSet rs = stmt.executeQuery(
                       "select count(" + logTableDescr[0][0] + ")"
                        + " from " + logTable);
                rowIndex = 0;
                if (rs.next()) {
                    rowIndex = rs.getInt(1);
                }

                rs.close();
                if (debug) {
                    System.err.println("JdbcLog: rowIndex=" + rowIndex
                        + " maxRowSize=" + maxRowSize);
                }
                // Example: 1200 rows with maxRowSize 1000 gives nbToDelete 200.
                if (rowIndex > maxRowSize) {
                    StringBuffer sb = new StringBuffer("select ");
                    sb.append(logTableDescr[0][0]);
                    sb.append(",");
                    sb.append(logTableDescr[1][0]);
                    sb.append(" from ").append(logTable);
                    sb.append(" order by ").append(logTableDescr[0][0]);
                    stmt = mlog.createStatement();
                    int nbToDelete = rowIndex - maxRowSize;
                    rs = stmt.executeQuery(sb.toString());
                    if (debug) {
                        System.err.println("JdbcLog: maxRowSize= "
                                           + sb.toString());
                    }
                    if (!saveDeleted) {
                        long minDate = 0;
                        int i = 0;
                        while (i < nbToDelete && rs.next()) {
                            minDate = rs.getLong(1);
                            i++;
                        }
                        // minDate is the TIME of the 200th oldest row in the example. Only rows
                        // with TIME strictly below it are removed, so that row and any sharing its
                        // TIME stay. If no row was read, minDate stays 0.
                        quickDeleteRows(mlog, minDate);
                    } else {
                        // With a backup, exactly nbToDelete rows are saved and deleted one by one
                        // in TIME order.
                        int i = 0;
                        while (i < nbToDelete && rs.next()) {
                            deleteEntryMaintenance(
                                rs.getLong(1),
                                rs.getInt(2));
                            i++;
                        }
                        if (debug) {
                            System.err.println("\t" + i + " item deleted");
                        }
                    }
                    rs.close();
                    stmt.close();
                }
            }

            if (maxHistory != 0) {
                // Example: a maxHistory of 86400000 removes rows whose TIME is more than 24 hours
                // before now.
                long minDate = System.currentTimeMillis() - maxHistory;
                if (debug) {
                    System.err.println("JdbcLog: maxHistory " + minDate);
                }

                // As in the other limits, the bulk delete is used unless deleted rows must be
                // saved.
                if (!saveDeleted) {
                    quickDeleteRows(mlog, minDate);
                } else {
                    StringBuffer sb = new StringBuffer("select ");
                    sb.append(logTableDescr[0][0]);
                    sb.append(",");
                    sb.append(logTableDescr[1][0]);
                    sb.append(" from ").append(logTable);
                    sb.append(" where ").append(logTableDescr[0][0]);
                    sb.append(" < ").append(minDate);
                    sb.append(" order by ").append(logTableDescr[0][0]);
                    Statement stmt = mlog.createStatement();
                    ResultSet rs = stmt.executeQuery(sb.toString());
                    int i = 0;
                    while (rs.next()) {
                        deleteEntryMaintenance(
                            rs.getLong(1),
                            rs.getInt(2));
                        i++;
                    }
                    if (debug) {
                        System.err.println("\t" + i + " item deleted");
                    }
                    rs.close();
                    stmt.close();
                }
            }

            // The backup is closed here on success and again in the finally block.
            if (saveDeleted) {
                backup.close();
            }
            // CHECKPOINT DEFRAG is an HSQLDB statement, and defragOnRotate only makes sense with
            // that database.
            if (defragOnRotate) {
                Statement stmt = mlog.createStatement();
                stmt.execute("CHECKPOINT DEFRAG");
                if (debug)
                System.err.println("\tDEFRAG");
            }
            mlog.close();
        } catch (SQLException e) {
            // Errors are printed and not rethrown. The finally block still closes the backup and
            // the maintenance connection.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The backup stream is closed even when the run failed partway.
            if (saveDeleted && backup != null) {
                try {
                    backup.close();
                } catch (IOException ignore) {}
            }
            if (mlog != null) {
                try {
                    mlog.close();
                } catch (SQLException ignore) {}
            }
        }
    }

    /**
     * Same removal as deleteEntry(), but through the statements maintenance() prepared on its own
     * connection. saveRecord() runs before the deletes, while the rows still exist.
     */
    private void deleteEntryMaintenance(long t, long seq) {
        try {
            if (saveDeleted) {
                // saveRecord() reads through the shared connection and takes the object's lock for
                // each row, and it saves nothing once the log is stopped.
                saveRecord(t, seq);
            }
            delLog.setLong(1, t);
            delLog.setLong(2, seq);
            delLog.executeUpdate();

            if (!laconic) {
                delEvent.setLong(1, t);
                delEvent.setLong(2, seq);
                delEvent.executeUpdate();
            }

            if (saveData) {
                delData.setLong(1, t);
                delData.setLong(2, seq);
                delData.executeUpdate();

                delDataAtta.setLong(1, t);
                delDataAtta.setLong(2, seq);
                delDataAtta.executeUpdate();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Delete all rows before minDate.
     */
    public void quickDeleteRows(long minDate)
    throws SQLException {
        // Uses the shared connection and throws NullPointerException if the log is stopped.
        quickDeleteRows(log, minDate);
    }

    /**
     * Deletes by TIME alone in every table in use, so all rows of an event go together. The
     * comparison is strict: a row whose TIME equals minDate is kept.
     */
    public void quickDeleteRows(Connection conn, long minDate)
    throws SQLException {

        if (debug) {
            System.err.println("\tDeleteRows in '" + logTable
                    + "' for " + sdf.format(new Date(minDate)));
        }
        StringBuffer sb = new StringBuffer("delete from ");
        sb.append(logTable);
        // minDate is written into the SQL as a number, for example "delete from ZENVIZO_LOG where
        // TIME < 1200".
        sb.append(" where TIME < ").append(minDate);
        Statement stmt = conn.createStatement();
        int i = stmt.executeUpdate(sb.toString());
        if (debug && i != 0) {
            System.err.println("\t" + i + " item deleted in " + logTable + " table");
        }

        // The _EVENT table is left alone in laconic mode, as it was neither checked nor created.
        if (!laconic) {
            sb = new StringBuffer("delete from ");
            sb.append(logTable).append("_EVENT");
            sb.append(" where TIME < ").append(minDate);
            i = stmt.executeUpdate(sb.toString());
            if (debug && i != 0) {
                System.err.println("\t" + i + " item deleted in " + logTable + "_EVENT table");
            }
        }

        // The data tables are trimmed only when saveData is true.
        if (saveData) {
            sb = new StringBuffer("delete from ");
            sb.append(logTable).append("_DATA");
            sb.append(" where TIME < ").append(minDate);
            i = stmt.executeUpdate(sb.toString());
            if (debug && i != 0) {
                System.err.println("\t" + i + " item deleted in " + logTable + "_DATA table");
            }

            sb = new StringBuffer("delete from ");
            sb.append(logTable).append("_DATA_ATTA");
            sb.append(" where TIME < ").append(minDate);
            i = stmt.executeUpdate(sb.toString());
            if (debug && i != 0) {
                System.err.println("\t" + i + " item deleted in " + logTable + "_DATA_ATTA table");
            }
        }
        stmt.close();
    }

    /**
     * Closes the statements and the connection.
     */
    @Override
    public synchronized void stop() {
        // Calling stop() on a stopped log does nothing.
        if (log == null) {
            return;
        }
        try {
            if (insertLog != null) {
                insertLog.close();
                insertLog = null;
            }
            if (deleteLog != null) {
                deleteLog.close();
                deleteLog = null;
            }
            if (insertEvent != null) {
                insertEvent.close();
                insertEvent = null;
            }
            if (deleteEvent != null) {
                deleteEvent.close();
                deleteEvent = null;
            }
            // Statement close errors skip the remaining closes, but log is still set to null after
            // the catch, so the log ends up stopped either way.
            log.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // From here isStopped() returns true, and logMessage() drops events until start() opens a
        // new connection.
        log = null;
    }

    @Override
    public synchronized boolean isStopped() {
        // Stopped means there is no shared connection, either before start() or after stop() or a
        // failed start().
        return log == null;
    }

    @Override
    public String toString() {
        return "jdbc";
    }

    public void setConfigProperty(ConfigProperty cp) {
        // Properties accumulate in call order and duplicates are kept. Nothing is cleared, so
        // calling this again adds to the list.
        cpList.add(cp);
    }

    /**
     * Returns null when no property was added, which getConnection() rejects. Otherwise it returns
     * a new array in insertion order.
     */
    private ConfigProperty[] getConfigProperty() {
        ConfigProperty[] cp = null;
        if (cpList.size() > 0) {
            cp = new ConfigProperty[cpList.size()];
            for (int i=0; i<cpList.size(); i++) {
                cp[i] = (ConfigProperty)cpList.get(i);
            }
        }
        return cp;
    }

    /**
     * Returns a jdbc description for this log.
     */
    public JdbcResource getJdbcResource() {
        // Describes this log's database as a resource with the same driver and one source carrying
        // the same properties. Both are marked for auto-enable.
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
        this.driver = s;
    }

    public String getDriver() {
        return driver;
    }

    /**
     * The table name is read when start() runs checkTable(), so a change after start() reaches the
     * SQL only after a restart.
     */
    public void setLogTable(String s) {
        this.logTable = s;
    }

    public String getLogTable() {
        return logTable;
    }

    public void setSystem(boolean b) {
        this.system = b;
    }

    public boolean getSystem() {
        return system;
    }

    /**
     * 0 keeps only the first error line, 1 filters java, sun and zenvizo frames, and any other
     * value keeps every line.
     */
    public void setLogLevel(int i) {
        this.logLevel = i;
    }

    public int getLogLevel() {
        return logLevel;
    }

    /**
     * The value is in milliseconds. 0 disables trimming by age.
     */
    public void setMaxHistory(long i) {
        this.maxHistory = i;
    }

    public long getMaxHistory() {
        return maxHistory;
    }

    public void setMaxRowSize(int i) {
        this.maxRowSize = i;
    }

    public int getMaxRowSize() {
        return maxRowSize;
    }

    public void setMaxSession(int i) {
        this.maxSession = i;
    }

    public int getMaxSession() {
        return maxSession;
    }

    /**
     * rotate() is requested on the insert after the count passes this value, so a value of 0
     * requests it on every insert.
     */
    public void setMaxScan(int i) {
        this.maxScan = i;
    }

    public int getMaxScan() {
        return maxScan;
    }

    public void setDeleteOnStart(boolean b) {
        this.deleteOnStart = b;
    }

    public boolean getDeleteOnStart() {
        return deleteOnStart;
    }

    public void setStopOnError(boolean b) {
        this.stopOnError = b;
    }

    public boolean getStopOnError() {
        return stopOnError;
    }

    public void setRotateOnStart(boolean b) {
        this.rotateOnStart = b;
    }

    public boolean getRotateOnStart() {
        return rotateOnStart;
    }

    public void setDefragOnRotate(boolean b) {
        this.defragOnRotate = b;
    }

    public boolean getDefragOnRotate() {
        return defragOnRotate;
    }

    public void setSaveDeleted(boolean b) {
        this.saveDeleted = b;
    }

    public boolean getSaveDeleted() {
        return saveDeleted;
    }

    public void setSaveData(boolean b) {
        this.saveData = b;
    }

    public boolean getSaveData() {
        return saveData;
    }

    public void setBackupDir(String s) {
        this.backupDir = s;
    }

    public String getBackupDir() {
        return backupDir;
    }

    /**
     * A '?' in the name is replaced by a timestamp at the first maintenance() run that saves rows.
     */
    public void setBackupFile(String s) {
        this.backupFile = s;
    }

    public String getBackupFile() {
        return backupFile;
    }

    /**
     * Read only by start(). Entries must be comma-separated, lower case and free of spaces.
     */
    public void setMimeText(String s) {
        this.mimeText = s;
    }

    public String getMimeText() {
        return mimeText;
    }

    /**
     * Stores one record's data: a _DATA row, the serialized associated data in DATA, and any SOAP
     * or mail attachments in _DATA_ATTA. It runs under logMessage()'s lock and uses the statements
     * start() prepared when saveData was true.
     */
    public void saveData(LogEvent record, String errorStr) {
        try {
            // Records for the "ejbRemove()" method are not stored.
            if ("ejbRemove()".equals(record.get("method"))) {
                return;
            }

            // The row is inserted without data first, so it exists even if serializing the
            // associated data fails below.
            insertData.setLong(1, record.getTime());
            insertData.setLong(2, record.getSequence());
            // RECOVERY is 0 for a recoverable record and -1 otherwise. EVENT is 1 for a "call"
            // event and 0 for any other.
            insertData.setInt(3, (record.getRecoverable())?0:-1);
            insertData.setInt(4, ("call".equals(record.getEventName()))?1:0);
            insertData.setString(5, record.getName());
            insertData.setString(6, (String)record.get("method"));
            insertData.setString(7, (String)record.get("methodId"));
            insertData.setString(8, errorStr);
            // A record that was only marked recoverable, with no associated data, stops after this
            // insert.
            insertData.executeUpdate();
            if (record.getAssociatedData() != null) {
                // A NotSerializableException thrown here reaches the outer catch silently, and the
                // _DATA row stays with no DATA.
                insertDataBlob.setBytes(1, Serialization.getByteBuffer(record.getAssociatedData()));
                insertDataBlob.setLong(2, record.getTime());
                insertDataBlob.setLong(3, record.getSequence());
                insertDataBlob.executeUpdate();

                // Failures while storing SOAP attachments are printed and do not stop the log, and
                // the mail step below still runs.
                if (record.getAssociatedDataMessageContext() != null) {
                    try {
                        SOAPMessageContext mc = (SOAPMessageContext)record.getAssociatedDataMessageContext();

                        /* accept SerSOAPmessage cast */
                        SerSOAPMessage msg = (SerSOAPMessage)mc.getMessage();

                        // The message must be a SerSOAPMessage. Any other type fails the cast and
                        // is handled by the inner catch.
                        Iterator it = msg.getSerAttachments();
                        // Index 0 holds the whole serialized context, and it is written only when
                        // the message has at least one attachment.
                        if (it.hasNext()) {
                            insertDataAttachment.setLong(1, record.getTime());
                            insertDataAttachment.setLong(2, record.getSequence());
                            // ATT_IDX 0 is the context row. The parts that follow are numbered
                            // from 1.
                            insertDataAttachment.setInt(3, 0);
                            insertDataAttachment.setString(4, "SOAPMessageContext");
                            insertDataAttachment.setString(5, null);
                            insertDataAttachment.setString(6, null);
                            insertDataAttachment.executeUpdate();

                            insertDataAttachmentBlob.setBytes(1, Serialization.getByteBuffer(mc));
                            insertDataAttachmentBlob.setLong(2, record.getTime());
                            insertDataAttachmentBlob.setLong(3, record.getSequence());
                            insertDataAttachmentBlob.setInt(4, 0); /** must be set to 0*/
                            insertDataAttachmentBlob.executeUpdate();
                        }

                        // Parts are numbered from 1 in iteration order. The same number goes into
                        // the row insert and the blob update.
                        int idx = 1;
                        while (it.hasNext()) {
                            SerAttachmentPart sap = (SerAttachmentPart) it.next();
                            DataHandler dl = sap.getDataHandler();

                            /** convert to AttachmentPart */
                            AttachmentPart ap = msg.fromSerial(sap);
                            // The part content must be a FileInputStream. Any other content fails
                            // the cast, and the remaining parts are not stored.
                            byte[] buff = FileContent.getContent((FileInputStream)ap.getContent());String name = null;
                            String[] tab = ap.getMimeHeader("name");
                            // The "name" header is used only when it has exactly one value.
                            // Otherwise the name is built from the index, for example
                            // "attachment_2" for the second part.
                            if (tab != null && tab.length == 1) {
                                name = tab[0];
                            } else {
                                name = "attachment_" + idx;
                            }

                            String mime = ap.getContentType();

                            /** overwrite mime type with Content-Type  */
                            tab = ap.getMimeHeader("Content-Type");
                            // The last Content-Type header value replaces the part's content type.
                            if (tab != null) {
                                mime = tab[tab.length -1];
                            }

                            // Only application/octet-stream is guessed again from the extension.
                            // For example, "report.XML" becomes text/plain, while "scan.pdf" stays
                            // octet-stream unless mimeText lists pdf.
                            if ("application/octet-stream".equals(mime)) {
                                int dot = name.lastIndexOf('.');
                                if (dot != -1) {
                                    mime = getMimeType(name.substring(dot + 1));
                                }
                            }

                            insertDataAttachment.setLong(1, record.getTime());
                            insertDataAttachment.setLong(2, record.getSequence());
                            insertDataAttachment.setInt(3, idx);
                            // ATT_HDL stores the data handler's name, and ATT_NAME the name worked
                            // out above.
                            insertDataAttachment.setString(4, dl.getName());
                            insertDataAttachment.setString(5, name);
                            insertDataAttachment.setString(6, mime);
                            insertDataAttachment.executeUpdate();

                            insertDataAttachmentBlob.setBytes(1, buff);
                            insertDataAttachmentBlob.setLong(2, record.getTime());
                            insertDataAttachmentBlob.setLong(3, record.getSequence());
                            insertDataAttachmentBlob.setInt(4, idx);
                            insertDataAttachmentBlob.executeUpdate();

                            idx++;
                        }
                    } catch (Exception ignore) {
                        ignore.printStackTrace();
                    }
                }

                /** save MailMessage associated data */
                MailMessage mm = getMailMessage(record.getAssociatedData());
                if (mm != null) {
                    // Mail attachments are read from <zenvizo.base>/var/tmp by the attachment's
                    // file name, and each file is deleted once stored.
                    StringBuffer sb = new StringBuffer(System.getProperty("zenvizo.base"));
                    sb.append(File.separator).append("var");
                    sb.append(File.separator).append("tmp");
                    File baseDir = new File(sb.toString());
                    baseDir.mkdirs();

                    // Mail attachments are numbered from 1 in message order. ATT_HDL and ATT_MIME
                    // are left null for them.
                    for (int i=0; i<mm.getAttachmentCount(); i++) {
                        String name = mm.getAttachmentName(i);
                        insertDataAttachment.setLong(1, record.getTime());
                        insertDataAttachment.setLong(2, record.getSequence());
                        insertDataAttachment.setInt(3, i + 1);
                        insertDataAttachment.setString(4, null);
                        insertDataAttachment.setString(5, name);
                        insertDataAttachment.setString(6, null);
                        insertDataAttachment.executeUpdate();

                        File att = mm.getAttachmentFile(i);
                        File file = new File(baseDir, att.getName());
                        byte[] buff = FileContent.getContent(file);

                        insertDataAttachmentBlob.setBytes(1, buff);
                        insertDataAttachmentBlob.setLong(2, record.getTime());
                        insertDataAttachmentBlob.setLong(3, record.getSequence());
                        insertDataAttachmentBlob.setInt(4, i + 1);
                        insertDataAttachmentBlob.executeUpdate();
                        // The temporary file is deleted only after its bytes were stored. A
                        // failure earlier in the loop leaves the file in place.
                        file.delete();
                    }
                }

            }
         } catch (NotSerializableException e) {
            /** associated data is not serializable, skip error */
         } catch (SQLException e) {
            // SQL errors print the record and, when stopOnError is set, stop the whole log just as
            // in logMessage().
            e.printStackTrace();
            System.err.println("==================================");
            System.err.println(record.toString());
            System.err.println("==================================");
            if (stopOnError) {
                stop();
                System.err.println("Stopping Jdbc log.");
            }
         } catch (Exception e) {
            // Any other error is printed, and the record's remaining data is skipped.
            e.printStackTrace();
            System.err.println("==================================");
            System.err.println(record.toString());
            System.err.println("==================================");
            /** skip error */
         }
    }


    /**
     * Returns text/plain for extensions in textPlain or mimeTextTab and application/octet-stream
     * for any other. The extension is lower-cased first, and the list entries are compared as they
     * are.
     */
    private String getMimeType(String ext) {
        ext = ext.toLowerCase();
        for (int i=0; i<textPlain.length; i++) {
            if (textPlain[i].equals(ext)) {
                return "text/plain";
            }
        }
        // mimeTextTab stays null when mimeText was not set before start().
        if (mimeTextTab != null) {
            for (int i=0; i<mimeTextTab.length; i++) {
                if (mimeTextTab[i].equals(ext)) {
                    return "text/plain";
                }
            }
        }
        return "application/octet-stream";
    }

    /* extracts a MailMessage wrapped in the first FSObjectMessage of an Object[] */
    private MailMessage getMailMessage(Object o)
    throws Exception {
        // Associated data that is not an array gives null, and so does an array whose first
        // element does not wrap a MailMessage.
        if (o == null) {
            return null;
        }

        // Only the first element of the array is looked at.
        if (o instanceof Object[]) {
            Object obj = ((Object[])o)[0];
            if (obj instanceof FSObjectMessage
            && ((FSObjectMessage)obj).getObject() instanceof MailMessage) {
                return (MailMessage)((FSObjectMessage)obj).getObject();
            }
        }
        return null;
    }
}
