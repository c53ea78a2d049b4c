/*
 * Persists log records through JDBC and keeps the tables bounded. start() must run first: it opens
 * the shared connection, creates any missing table from the four column-descriptor arrays and
 * prepares the statements that logMessage() and saveData() bind for every record; stop() closes
 * them and nulls the connection, which turns logMessage() into a no-op. Every row in every table
 * is tied to its record by TIME, SEQUENCE and SERVER_NAME, and event and attachment rows add
 * EVTSEQ or ATT_IDX to that key. rotate() only sets a flag that maintenance() consumes; that run
 * trims rows by session count, row count and age and, with saveDeleted, rebuilds each deleted
 * record through saveRecord() and appends it to a backup file.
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
  * Jdbc log writing log records into a main table and their values into an event table.
  * <br/>Optionally saves the associated data in ZENVIZO_LOG_DATA table and
  * its attachments in ZENVIZO_LOG_DATA_ATTA table.
  * <br/>Maintenance operations use their own connection.
 */
 
public class JdbcLog2 extends AbstractLog {
	
	/**
	 * Each row is {column, SQL type, "1" when the column belongs to the primary key}; checkTable
	 * turns the rows into CREATE TABLE, giving the key TIME, SEQUENCE, SERVER_NAME. The row order
	 * is relied on elsewhere: insertLogString binds columns 1 to 18 in this order, fillLogEvent
	 * reads result columns by the same positions, and maintenance takes EVENT_NAME, EVENT_LEVEL
	 * and EVENT_MODULE as rows 2, 3 and 4.
	 */
	public String[][] logTableDescr = { 
		{"TIME" , "numeric(15) NOT NULL", "1"},
		{"SEQUENCE" , "numeric(15) NOT NULL", "1"},
		{"EVENT_NAME" , "varchar(64)", ""},
		{"EVENT_LEVEL" , "varchar(64)", ""},
		{"EVENT_MODULE" , "varchar(64)", ""},
		{"MESSAGE" , "varchar(128) NULL", ""},
		{"NAME" , "varchar(250) NULL", ""},
		{"METHOD" , "varchar(250) NULL", ""},
		{"OBJECT_ID" , "varchar(64) NULL", ""},
		{"SESS_ID" , "varchar(32) NULL", ""},
		{"METH_ID" , "varchar(32) NULL", ""},
		{"CONTAINER_ID" , "varchar(32) NULL", ""},
		{"SESS_HEAD" , "char(1) NULL", ""},
		{"ERROR" , "char(1) NULL", ""},
		{"ERRORMSG" , "varchar(128) NULL", ""},
		{"APPLICATION" , "varchar(64) NULL", ""},
		{"SUB_MODULE" , "varchar(64) NULL", ""},
		{"SERVER_NAME" , "varchar(64) NOT NULL", "1"}
	};
	/**
	 * Event rows are keyed by TIME, SEQUENCE, EVTSEQ and SERVER_NAME, so every line stored for one
	 * record needs its own EVTSEQ, which logEvent supplies from a running counter. HEAD is "1" on
	 * the first line of a value and lets saveRecord tell new values from continuation lines.
	 */
	public String[][] eventLogTableDescr = {
		{"TIME" , "numeric(15) NOT NULL", "1"},
		{"SEQUENCE" , "numeric(15) NOT NULL", "1"},
		{"EVTSEQ" , "numeric(5) NOT NULL", "1"},
		{"HEAD" , "char(1)", ""},
		{"MSG_TITLE" , "varchar(64)", ""},
		{"MSG_VALUE" , "varchar(255)", ""},
		{"SERVER_NAME" , "varchar(64) NOT NULL", "1"}
	};
	/**
	 * The "_BLOB_" type is a marker that checkTable swaps for a product-specific binary type. DATA
	 * is not in insertDataString: the row is inserted first, and the serialized data is written
	 * afterwards by an update on the same key.
	 */
	public String[][] dataTableDescr = {
		{"TIME" , "numeric(15) NOT NULL", "1"},
		{"SEQUENCE" , "numeric(15) NOT NULL", "1"},
		{"RECOVERY" , "numeric(2)", ""},
		{"REF" , "varchar(32)", ""},
		{"EVENT" , "numeric(1)", ""},
		{"MODULE" , "varchar(128)", ""},
		{"METHOD" , "varchar(128)", ""},
		{"METHOD_ID" , "varchar(32)", ""},
		{"ERROR" , "varchar(128) NULL", ""},
		{"SERVER_NAME" , "varchar(64) NOT NULL", "1"},
		{"DATA" , "_BLOB_", ""},
	};
	/**
	 * ATT_IDX extends the key so that one record can hold several attachments; saveData uses 0 for
	 * the serialized SOAP message context and 1 upward for the parts themselves.
	 */
	public String[][] dataAttachmentTableDescr = {
		{"TIME" , "numeric(15) NOT NULL", "1"},
		{"SEQUENCE" , "numeric(15) NOT NULL", "1"},
		{"ATT_IDX" , "numeric(3) NOT NULL", "1"},
		{"ATT_HDL" , "varchar(32)", ""},
		{"ATT_NAME" , "varchar(64)", ""},
		{"ATT_MIME" , "varchar(64)", ""},
		{"SERVER_NAME" , "varchar(64) NOT NULL", "1"},
		{"ATT_OBJ" , "_BLOB_", ""}
	};
	/**
	 * Binary column types that checkTable substitutes for "_BLOB_", chosen by a substring match on
	 * the upper-cased database product name; any other product keeps "_BLOB_" as written.
	 */
	public static String hsqlBinary = "LONGVARBINARY";
	public static String mysqlBinary = "LONGBLOB";
	public static String oracleBinary = "LONG RAW";
	public static String sybaseBinary = "IMAGE";
	public static String postgresBinary = "BYTEA";

	/**
	 * 18 placeholders, one per logTableDescr row, in the same order. ZENVIZO_LOG in these statements is
	 * replaced by logTable when they are prepared.
	 */
	String insertLogString = "insert into ZENVIZO_LOG"
				+"(TIME,SEQUENCE,EVENT_NAME,EVENT_LEVEL,EVENT_MODULE,"
				+"MESSAGE,NAME,METHOD,OBJECT_ID,SESS_ID,"
				+"METH_ID,CONTAINER_ID,SESS_HEAD,ERROR,ERRORMSG,"
				+"APPLICATION,SUB_MODULE,SERVER_NAME)"
				+" values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
	/**
	 * Seven placeholders in eventLogTableDescr order; logEvent binds all of them for each stored
	 * line.
	 */
	String insertEventString = "insert into ZENVIZO_LOG_EVENT "
				+"(TIME,SEQUENCE,EVTSEQ,HEAD,MSG_TITLE,MSG_VALUE,SERVER_NAME)"
				+" values(?,?,?,?,?,?,?)";
	/**
	 * Both delete strings bind TIME, SEQUENCE and SERVER_NAME, so a record is removed only for the
	 * server that wrote it.
	 */
	String deleteLogString = "delete from ZENVIZO_LOG where TIME=? and SEQUENCE=? and SERVER_NAME=?";
	String deleteEventString = "delete from ZENVIZO_LOG_EVENT where TIME=? and SEQUENCE=? and SERVER_NAME=?";

	/**
	 * Nine placeholders. DATA is filled later by insertDataBlobString, which must run after this
	 * insert because it updates the row this insert creates.
	 */
	String insertDataString = "insert into ZENVIZO_LOG_DATA "
				+"(TIME,SEQUENCE,RECOVERY,EVENT,MODULE,METHOD,METHOD_ID,ERROR,SERVER_NAME)"
				+" values(?,?,?,?,?,?,?,?,?)";
	String insertDataBlobString = "update ZENVIZO_LOG_DATA set DATA=? where TIME=? and SEQUENCE=? and SERVER_NAME=?";
	String deleteDataString = "delete from ZENVIZO_LOG_DATA where TIME=? and SEQUENCE=? and SERVER_NAME=?";
	
	String insertDataAttachmentString = "insert into ZENVIZO_LOG_DATA_ATTA "
				+"(TIME,SEQUENCE,ATT_IDX,ATT_HDL,ATT_NAME,ATT_MIME,SERVER_NAME)"
				+" values(?,?,?,?,?,?,?)";
	/**
	 * Same two-step scheme as the data table: the attachment row is inserted, then this update
	 * writes ATT_OBJ into the row with the matching TIME, SEQUENCE, ATT_IDX and SERVER_NAME.
	 */
	String insertDataAttachmentBlobString = "update ZENVIZO_LOG_DATA_ATTA set ATT_OBJ=? "
											+"where TIME=? and SEQUENCE=? and ATT_IDX=? and SERVER_NAME=?";
	String deleteDataAttachmentString = "delete from ZENVIZO_LOG_DATA_ATTA where TIME=? and SEQUENCE=? and SERVER_NAME=?";


	/**
	 * Class name that getConnection instantiates; checkTable also looks in it for "hsql".
	 */
	String driver;
	String logTable = "ZENVIZO_LOG";
	/**
	 * Filters the continuation lines of "error" and "linked-error" values in logEvent: 0 keeps
	 * only the first line, 1 keeps a trimmed trace, 2 keeps everything.
	 */
	int logLevel = 1;
	boolean system;
	/**
	 * maxRowSize, maxHistory and maxSession each enable one trimming step in maintenance, and 0
	 * leaves that step off. maxHistory is in milliseconds, since it is subtracted from
	 * System.currentTimeMillis().
	 */
	int maxRowSize = 0;
	long maxHistory = 0;
	int maxSession = 0;
	/**
	 * Number of main rows logMessage may write before it calls rotate; the count restarts after
	 * each call.
	 */
	int maxScan = 1000;
	/**
	 * When true, maintenance deletes record by record through deleteEntryMaintenance and appends
	 * each record to the backup file; when false it uses bulk deletes by time.
	 */
	boolean saveDeleted;
	String backupDir;
	/**
	 * A '?' in this name is replaced by a yyyyMMdd_HHmmss timestamp in maintenance, and the result
	 * is stored back here, so later runs append to that same file.
	 */
	String backupFile;

	boolean saveData=true;

	/**
	 * deleteOnStart empties the tables in start; when it is false and rotateOnStart is true, start
	 * schedules maintenance instead.
	 */
	boolean deleteOnStart;
	boolean stopOnError = true;
	boolean rotateOnStart = true;

	/**
	 * Makes maintenance end with CHECKPOINT DEFRAG, an HSQLDB statement.
	 */
	boolean defragOnRotate;

	/**
	 * Connection shared by logging, start and stop. Null means not started or stopped, which is
	 * what logMessage and isStopped test.
	 */
	private Connection log;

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
	 * Prepared on the maintenance connection at each maintenance run and used only by
	 * deleteEntryMaintenance, so deletions run apart from the insert statements on log.
	 */
	private PreparedStatement delLog;
	private PreparedStatement delEvent;

	private PreparedStatement delData;
	private PreparedStatement delDataAtta;

	private String nl = System.getProperty("line.separator");

	/**
	 * Opened in append mode for each maintenance run that has saveDeleted set, written by
	 * saveRecord and closed at the end of the run.
	 */
	private FileOutputStream backup; 

	/**
	 * True until the first maintenance run has checked maxSession; that check runs once per
	 * instance.
	 */
	private boolean firstChunk = true;
	private int msgWritten = 0;
	/**
	 * Collects the properties passed through setConfigProperty; getConnection reads them either as
	 * url, user and password or as DataSource settings.
	 */
	private ArrayList cpList = new ArrayList();

	private boolean debug;

	/**
	 * Used only to format times in debug output.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyy HH:mm:ss:SSS");

	/**
	 * Written into every row and used in every delete filter, so several servers can share the
	 * same tables without touching each other's rows.
	 */
	String serverName = System.getProperty("zenvizo.name");

	/**
	 * File extensions that getMimeType maps to text/plain; mimeTextTab adds the comma-separated
	 * extensions from mimeText, split in start.
	 */
	String[] textPlain = { "txt","xml","xsl","xsd","hpr","hl7","hprim","hpk","html","bat","sh","properties","sql","java" };
	String[] mimeTextTab;

	/**
	 * Synchronized because all records share the prepared statements on one connection; binding
	 * two records at once would mix their parameters.
	 */
	public synchronized void logMessage(LogMessageEvent lme) {
		int idx = 1;
		LogEvent record = lme.getRecord();

		// Not started or already stopped: the record is dropped.
		if (log == null)
			return;
		// A null record asks the log to shut down.
		if (record == null) {
			stop();
			return;
		}
		String errorStr = null;

		// errorStr holds a one-line summary of the error for ERRORMSG and the data table. A String
		// gives its first line, for example "java.io.IOException: x" out of a stack trace; a
		// String[] gives its first element; anything else gives its toString().
		if (record.get("error") != null) {
			Object val = record.get("error");
			if (val instanceof String) {
					try {
						LineNumberReader lnr = new LineNumberReader(new StringReader((String)val));
						errorStr = lnr.readLine();
					} catch(IOException ignore) {}
			} else if (val instanceof String[]) {
				errorStr = ((String[])val)[0];
			} else {
				errorStr = val.toString();
			}
			// Cut to 127 characters to fit the ERRORMSG varchar(128) column.
			if (errorStr != null && errorStr.length() > 127)
				errorStr = errorStr.substring(0,127);
		}

		// Data is saved before checkFilters, so a record the filters reject still gets its
		// ZENVIZO_LOG_DATA rows.
		if (saveData &&(record.getAssociatedData() != null || record.getRecoverable())) {
			saveData(record,errorStr);
		}

		// Records the filters reject stop here, with no main or event rows.
		if(!checkFilters(record)) 
			return;

		try {
			insertLog.setLong(1, record.getTime());
			insertLog.setLong(2, record.getSequence());
			insertLog.setString(3, record.getEventName());
			insertLog.setString(4, record.getEventLevel());
			insertLog.setString(5, record.getEventModule());
			String msg = record.getMessage();
			// MESSAGE is varchar(128), so longer messages are cut; a 300-character message keeps
			// its first 128 characters.
			insertLog.setString(6, msg != null && msg.length() > 128 ? msg.substring(0,128) : msg);
			insertLog.setString(7, record.getName());
			insertLog.setString(8, (String)record.get("method"));

			// Only the part after the last dot of the id is stored, so "app.Order" becomes
			// "Order"; an id without a dot is kept whole.
			String sid = record.getId();
			int dot;
			if (sid != null && (dot = sid.lastIndexOf('.')) != -1)
				sid = sid.substring(dot+1);
			insertLog.setString(9, sid);

			insertLog.setString(10, record.getSessionId());
			insertLog.setString(11, (String)record.get("methodId"));
			insertLog.setString(12, (String)record.get("container-id"));
			insertLog.setString(13, record.isSessHead() ? "1" : "0");

			// Unless laconic, each remaining key becomes event rows; the five keys skipped here
			// have their own columns. "error" is not skipped, so the full error text can go into
			// event rows while ERRORMSG keeps only its summary.
			if(!laconic && !record.isEmpty()) { 
				boolean fillLastCol = false;
				Iterator it = record.keySet().iterator();
				while(it.hasNext()) {
					String key = (String) it.next();
					if ("method".equals(key) || "container-id".equals(key) ||
						"application".equals(key) || "sub-module".equals(key) ||
						"methodId".equals(key)
						)
						continue;
					Object val = record.get(key);
					// With traceErrors off, only the first line of the error reaches logEvent, so
					// logLevel filtering has nothing left to drop.
					if ("error".equals(key) && !traceErrors) {
						if (val instanceof String) {
							LineNumberReader lnr = new LineNumberReader(new StringReader((String)val));
							val = lnr.readLine();
						} else if (val instanceof String[]) {
							val = ((String[])val)[0];
						}
					}
					// idx is carried from one key to the next, so EVTSEQ keeps rising across the
					// whole record and the event primary key stays unique.
					idx = logEvent(record.getTime(),record.getSequence(),idx,key,val);
				}
			}
			// Parameters 14 to 18 are bound after the event loop; prepared statement parameters
			// keep their values until execution, so binding them late has no effect on the insert.
			insertLog.setString(14, record.get("error") != null ? "1" : "0");
			if (record.get("error") != null)
				insertLog.setString(15, errorStr);
			else
				insertLog.setString(15, null);
			insertLog.setString(16, (String)record.get("application"));
			insertLog.setString(17, (String)record.get("sub-module"));
			insertLog.setString(18,serverName);

			// The main row is written only after all its event rows.
			insertLog.executeUpdate();
			msgWritten++;
			// With maxScan 1000, the 1001st insert calls rotate and the count restarts at 0.
			// rotate only sets a flag, so the trimming happens in a later maintenance call.
			if(msgWritten > maxScan) {
				rotate();
				msgWritten = 0;
			}
		} catch (SQLException e) {
			e.printStackTrace();
			System.err.println("==================================");
			System.err.println(record.toString());
			System.err.println("==================================");
			showRecord(record.getTime(),record.getSequence());
			if(stopOnError) {
				stop();
				System.err.println("Stopping Jdbc log.");
			}
		} catch (Exception e) {
			// Other failures are reported the same way but leave the log running.
			e.printStackTrace();
			System.err.println("==================================");
			System.err.println(record.toString());
			System.err.println("==================================");
			showRecord(record.getTime(),record.getSequence());
		}
	}
	
	/**
	 * Prints every column of the stored main row with this key to System.err; the first two
	 * columns, TIME and SEQUENCE, are printed as numbers. A failure of this diagnostic query is
	 * only printed.
	 */
	private void showRecord(long t, long s) {
		try {
			PreparedStatement ps;
			ps = log.prepareStatement("select * from "+logTable+" where TIME=? and SEQUENCE=? and SERVER_NAME=?");
			ps.setLong(1,t);
			ps.setLong(2,s);
			ps.setString(3,serverName);
			ResultSet rs = ps.executeQuery();
			ResultSetMetaData rsm = rs.getMetaData();
			System.err.println("===== IN DB for "+t+" - "+s+" ========");
			while(rs.next()) {
				for(int i=0;i<rsm.getColumnCount();i++) {
					System.err.print(rsm.getColumnName(i+1)+" = ");
					if(i<2)
						System.err.println(rs.getLong(i+1));
					else
						System.err.println(rs.getString(i+1));
				}

			}
			System.err.println("==================================");
			ps.close();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes one ZENVIZO_LOG_EVENT row per line of a String or String[] value and returns the last
	 * EVTSEQ used. Other value types write nothing and return idx unchanged. Because the counter
	 * is pre-incremented, a record's first event row gets EVTSEQ 2 when logMessage starts at 1.
	 */
	private int logEvent(long t, long seq, int idx, String key, Object val) {
		String s = null;
		boolean isError = false;

		// Only these two keys get logLevel filtering of their continuation lines.
		if("error".equals(key) || "linked-error".equals(key)) isError = true;

		try {
			// A String becomes one row per line, the first with HEAD "1" and the rest with "0",
			// which is what saveRecord expects when it joins them back.
			if (val instanceof java.lang.String) {
				LineNumberReader lnr = new LineNumberReader(new StringReader((String)val));
				boolean first = true;
				int nbRec = 0;
				boolean alien = false;
				while ((s = lnr.readLine()) != null) {
					boolean doLog = true;
					// Only continuation lines of "error" and "linked-error" are filtered. Level 0
					// keeps the first line only. Level 1 drops "at java" and "at sun." frames and
					// keeps "at zenvizo" frames only while fewer than 4 rows are written and no
					// other kind of line has been seen. Level 2 keeps everything.
					if(isError && !first) {
						if(logLevel == 0)
							doLog = false;
						else if (logLevel == 1) {
							// Example at level 1: for the lines "E: x", "at zenvizo.A", "at
							// java.B", "Caused by: y" and "at zenvizo.C", the rows stored are "E:
							// x", "at zenvizo.A" and "Caused by: y". The java frame is dropped,
							// and the last frame is dropped because it follows a line that is not
							// a frame.
							String msg = s.trim();
							if(msg.startsWith("at java") || msg.startsWith("at sun.")) {
								doLog = false;
							} else if(msg.startsWith("at zenvizo")) {
								if(alien || nbRec > 3)
									doLog = false;
							} else {
								alien = true;
							}
						} else if(logLevel == 2)
							doLog = true;
					}
					if(doLog) {
						insertEvent.setLong(1, t);
						insertEvent.setLong(2, seq);
						insertEvent.setInt(3, ++idx);
						insertEvent.setString(4,  first ? "1" : "0");
						insertEvent.setString(5, key);
						// MSG_VALUE is varchar(255), so each line is cut to 255 characters.
						if(s.length() > 255)
							s = s.substring(0,255);
						insertEvent.setString(6, s);
						insertEvent.setString(7,serverName);
						insertEvent.executeUpdate();
						nbRec++;
					}
					first = false;
				}
			} else if (val instanceof String[]) {
				for (int j = 0; j < ((String[])val).length; j++) {
					LineNumberReader lnr = new LineNumberReader(new StringReader(((String[])val)[j]));
					int k = 0;
					while ((s = lnr.readLine()) != null) {
						insertEvent.setLong(1, t);
						insertEvent.setLong(2, seq);
						insertEvent.setInt(3, ++idx);
						insertEvent.setString(4, k == 0 ? "1" : "0");
						insertEvent.setString(5, key);
						if(s.length() > 255)
							s = s.substring(0,255);
						insertEvent.setString(6, s);
						insertEvent.setString(7,serverName);
						insertEvent.executeUpdate();
						k++;
					}
				}
			}
			return idx;
		} catch (SQLException e) {
			System.err.println("JdbcLog.insertEvent: " + e.getMessage());
			System.err.println("insertEventString=" + insertEventString);
			System.err.println("\tt="+t+" seq="+seq+" idx="+idx+" key="+key+" s="+s);
			e.printStackTrace();
			// After a failed row the counter is still advanced by one, so the caller continues
			// with a higher EVTSEQ.
			return ++idx;
		} catch (IOException e) {
			e.printStackTrace();
			return ++idx;
		}
	}

	/**
	 * Copies a main-table row into lv by column position, following the logTableDescr order.
	 * Column 14 is the ERROR flag, where logMessage always writes "1" or "0", so for its rows
	 * "error" gets the flag rather than the message. METH_ID, SESS_HEAD, ERRORMSG and SERVER_NAME
	 * are not read. The method returns true in every case.
	 */
	public static boolean fillLogEvent(ResultSet rs, LogEvent lv) throws SQLException {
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
		if ((value = rs.getString(14)) != null)
			lv.put("error", value);
		if ((value = rs.getString(16)) != null)
			lv.put("application", value);
		if ((value = rs.getString(17)) != null)
			lv.put("sub-module", value);
		return true;
	}

	/**
	 * Rebuilds the record with this key from the main and event tables and appends its toString()
	 * to backup, which maintenance must have opened. It reads through log, the logging connection,
	 * while deletions run on the maintenance connection, and it has to run before the rows are
	 * deleted.
	 */
	private void saveRecord(long t, long seq) {
		try {
			Statement stmt = log.createStatement();
			ResultSet rs = stmt.executeQuery("select * from " + logTable + " where TIME=" + t + " and SEQUENCE=" + seq 
											+" and SERVER_NAME='"+serverName+"'");
			if (rs.next()) {
				LogEvent lv = new LogEvent();
				fillLogEvent(rs, lv);
				// The flag that fillLogEvent put under "error" is dropped so that the event rows
				// can restore the error text.
				if(!laconic) {
					lv.remove("error");
					ResultSet rs2 = stmt.executeQuery("select * from " + logTable+"_EVENT"
												  +" where TIME='"+t+"' and SEQUENCE="+seq+" and SERVER_NAME='"+serverName+"' order by EVTSEQ");
					while (rs2.next()) {
						String head = rs2.getString(4);
						String key = rs2.getString(5);
						String value = rs2.getString(6);
						Object existing;
						// Event rows arrive in EVTSEQ order. The first row of a key sets its
						// value, a HEAD "0" row is joined to a String with the line separator, and
						// a HEAD "1" row turns the value into an array or extends the array. Rows
						// ("x",1),("y",0) give "x"+nl+"y", and rows ("a",1),("b",1) give
						// {"a","b"}.
						if ((existing = lv.get(key)) == null) {
							lv.put(key, value);
						} else if (existing instanceof String) {
							if ("1".equals(head)) {
								String[] tab = new String[2];
								tab[0] = (String) existing;
								tab[1] = value;
								lv.put(key, tab);
							} else {
								value = existing + nl + value;
								lv.put(key, value);
							}
						} else if (existing instanceof String[]) {
							String[] tab = new String[((String[]) existing).length + 1];
							System.arraycopy((String[]) existing, 0, tab, 0, ((String[]) existing).length);
							tab[tab.length - 1] = value;
							lv.put(key, tab);
						}
					}
					rs2.close();
				}
				backup.write(lv.toString().getBytes());
			}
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
	 * Calling start again while the connection is open does nothing.
	 */
	public synchronized void start() {
		if (log != null)
			return;
		// Debug output follows the server's deployment config; if that config cannot be read,
		// debug stays off.
		try {
			debug = Manager.getInstance().getZenvizoServer().getDeploymentConfig().getDebug();
		} catch(Exception ignore) {}

		// mimeText "cfg,ini" becomes {"cfg","ini"}, which getMimeType consults after the built-in
		// list.
		if(mimeText != null) {
			StringTokenizer sp = new StringTokenizer(mimeText,",");
			ArrayList l = new ArrayList();
			while(sp.hasMoreTokens()) {
				l.add(sp.nextToken());
			}
			mimeTextTab = (String[])l.toArray(new String[l.size()]);
		}
		
		// Without a configured directory, backups go to zenvizo.base/logs.
		if (saveDeleted) {
			if (backupDir == null) {
				backupDir = System.getProperty("zenvizo.base") + File.separator + "logs";
			}
			// A relative backupDir is resolved under zenvizo.base/logs. If the directory cannot be
			// created, saveDeleted is turned off for this run.
			backupDir = backupDir.replace('/', File.separatorChar);
			File bd = new File(backupDir);
			if (!bd.isAbsolute()) {
				backupDir = System.getProperty("zenvizo.base")
						+ File.separator 
						+"logs"
						+ File.separator 
						+ backupDir;
				bd = new File(backupDir);
			}
			if (!bd.exists() && !bd.mkdirs()) {
				saveDeleted = false;
			}
		}

		// The connection is opened before checkTable so that it can inspect and create tables, and
		// the statements are prepared afterwards against the tables checkTable ensured.
		try {
			log = getConnection();
			if(signature != null)
				System.err.println("JdbcLog "+signature+" started.");

			checkTable();

			// replace swaps every occurrence, so for logTable "APP_LOG" the event string targets
			// APP_LOG_EVENT and the data strings target APP_LOG_DATA and APP_LOG_DATA_ATTA.
			insertLog = log.prepareStatement(insertLogString.replace("ZENVIZO_LOG", logTable));
			// Event statements exist only when not laconic, and data statements only when saveData
			// is set, matching the branches of logMessage and saveData that use them.
			if(!laconic) {
				insertEvent = log.prepareStatement(insertEventString.replace("ZENVIZO_LOG", logTable));
				deleteEvent = log.prepareStatement(deleteEventString.replace("ZENVIZO_LOG", logTable));
			}
			if(saveData) {
				insertData = log.prepareStatement(insertDataString.replace("ZENVIZO_LOG", logTable));
				insertDataBlob = log.prepareStatement(insertDataBlobString.replace("ZENVIZO_LOG", logTable));
				deleteData = log.prepareStatement(deleteDataString.replace("ZENVIZO_LOG", logTable));
				insertDataAttachment = log.prepareStatement(insertDataAttachmentString.replace("ZENVIZO_LOG", logTable));
				insertDataAttachmentBlob = log.prepareStatement(insertDataAttachmentBlobString.replace("ZENVIZO_LOG", logTable));
				deleteDataAttachment = log.prepareStatement(deleteDataAttachmentString.replace("ZENVIZO_LOG", logTable));
			}
			deleteLog = log.prepareStatement(deleteLogString.replace("ZENVIZO_LOG", logTable));

			// deleteOnStart empties the four tables for every SERVER_NAME; a failure here is
			// printed and start carries on.
			if (deleteOnStart) {
				try {
					Statement stmt = log.createStatement();
					stmt.execute("delete from " + logTable);
					if(!laconic)
						stmt.execute("delete from " + logTable + "_EVENT");
					stmt.execute("delete from " + logTable + "_DATA");
					stmt.execute("delete from " + logTable + "_DATA_ATTA");
					stmt.close();
				} catch (SQLException sqle) {
					sqle.printStackTrace();
				}
			} else if (rotateOnStart)
				rotate();
		} catch (Exception e) {
			// Any failure closes whatever was opened and is rethrown carrying the log's name.
			stop();
			throw new IllegalArgumentException(name, e);
		}
	}

	/**
	 * The driver property names a class that is instantiated. A java.sql.Driver connects through
	 * DriverManager with the url, user and password properties, while a DataSource is configured
	 * from all the properties and asked for a connection. Each path sets signature, which start
	 * prints; for a DataSource with serverName "db", portnumber 5432 and databaseName "logs" it is
	 * "db:5432/logs". Failures inside come back as SQLException with the original message only.
	 */
	public Connection getConnection() throws SQLException{
        Connection conn = null;
		ConfigProperty[] cp = getConfigProperty();
        if (cp == null)
            throw new IllegalArgumentException("no parameters defined");
        try {
            Object jdbc = Class.forName(driver).newInstance();
            if (jdbc instanceof Driver) {
                String url = (String)ConfigProperty.getValue("url", cp);
				signature = url;
                String user = (String)ConfigProperty.getValue("user", cp);
                String password = (String)ConfigProperty.getValue("password", cp);
                // Without a user property the url-only overload is used, so the credentials can
                // sit in the url.
                if (user == null)
                    conn = DriverManager.getConnection(url);
                else
                    conn = DriverManager.getConnection(url, user, password);
            } else if (jdbc instanceof DataSource) {
                ConfigProperty.configure(jdbc, cp);
                conn = ((DataSource) jdbc).getConnection();
				StringBuffer sb = new StringBuffer();
				Object o;
				if((o = ConfigProperty.getValue("serverName", cp)) != null) 
					sb.append(o);
				if((o = ConfigProperty.getValue("portnumber", cp)) != null) 
					sb.append(":").append(o);
				if((o = ConfigProperty.getValue("databaseName", cp)) != null) 
					sb.append("/").append(o);
				signature = sb.toString();
            } else 
                throw new IllegalArgumentException("unsupported driver "+driver);
        } catch (Exception e) {
            throw new SQLException(e.getMessage());
        }
		return conn;
    }


    /**
     * Each table is looked up under its configured name and then in lower case, since some
     * databases report unquoted names in lower case; only when both lookups miss is the table
     * created from its descriptor array. Failures are printed, not thrown, so start goes on to
     * prepare statements.
     */
    private void checkTable() {
        ResultSet rs;
        try {
            DatabaseMetaData dbmd = log.getMetaData();

            rs = dbmd.getTables(null, null, logTable, null);
            if (!rs.next()) {
                rs.close();
                rs = dbmd.getTables(null, null, logTable.toLowerCase(), null);
                if (!rs.next()) {
                    Statement stmt = log.createStatement();
                    StringBuffer sb = new StringBuffer("create ");
                    // When "hsql" appears in the driver class name after its first character, as
                    // in org.hsqldb.jdbcDriver, the table is created as an HSQLDB cached table.
                    if (driver.indexOf("hsql") > 0)
                        sb.append(" cached ");
                    sb.append(" table ");
                    sb.append(logTable).append(" (");


					// Each column is followed by ", ", which the primary key clause then closes;
					// for the main table the statement ends with "SERVER_NAME varchar(64) NOT
					// NULL,  primary key ( TIME,  SEQUENCE,  SERVER_NAME))".
					for(int i=0; i< logTableDescr.length; i++) {
						sb.append(logTableDescr[i][0]);
						sb.append(" ").append(logTableDescr[i][1]);
						sb.append(", ");
					}
					// PK
					sb.append(" primary key (");
					boolean value = false;
					for(int i=0; i< logTableDescr.length; i++) {
						if("1".equals(logTableDescr[i][2])) {
							if(value)
								sb.append(", ");
							sb.append(" ").append(logTableDescr[i][0]);
							value = true;
						}
					}
					sb.append("))");

                    System.err.println("JdbcLog: "+sb.toString());
					stmt.executeUpdate(sb.toString());
                    stmt.close();
                }
            }
            rs.close();

			// The event table is needed only when not laconic, and the data tables only when
			// saveData is set.
			if(!laconic) {
				String logEventTbl = logTable+"_EVENT";
				rs = dbmd.getTables(null, null, logEventTbl, null);
				if (!rs.next()) {
					rs.close();
					rs = dbmd.getTables(null, null, logEventTbl.toLowerCase(), null);
					if (!rs.next()) {
						Statement stmt = log.createStatement();
						StringBuffer sb = new StringBuffer("create ");
						if (driver.indexOf("hsql") > 0)
							sb.append(" cached ");
						sb.append(" table ");
						sb.append(logTable + "_EVENT").append(" (");

						for(int i=0; i< eventLogTableDescr.length; i++) {
							sb.append(eventLogTableDescr[i][0]);
							sb.append(" ").append(eventLogTableDescr[i][1]);
							sb.append(", ");
						}
						// PK
						sb.append(" primary key (");
						boolean value = false;
						for(int i=0; i< eventLogTableDescr.length; i++) {
							if("1".equals(eventLogTableDescr[i][2])) {
								if(value)
									sb.append(", ");
								sb.append(" ").append(eventLogTableDescr[i][0]);
								value = true;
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
			if(saveData) {
				
				String logData = logTable+"_DATA";
				rs = dbmd.getTables(null, null, logData, null);
				// The product name is upper-cased for the binary type match, so "PostgreSQL" gives
				// BYTEA and "Microsoft SQL Server" gives IMAGE.
				String prod = dbmd.getDatabaseProductName().toUpperCase();
				if (!rs.next()) {
					rs.close();
					rs = dbmd.getTables(null, null, logData.toLowerCase(), null);
					if (!rs.next()) {
						Statement stmt = log.createStatement();
						StringBuffer sb = new StringBuffer("create ");
						if (driver.indexOf("hsql") > 0)
							sb.append(" cached ");
						sb.append(" table ");
						sb.append(logTable + "_DATA").append(" (");

						for(int i=0; i< dataTableDescr.length; i++) {
                            sb.append(dataTableDescr[i][0]).append(" ");
							if ("_BLOB_".equals(dataTableDescr[i][1])) {
								if(prod.indexOf("HSQL") >= 0)
									sb.append(hsqlBinary);
								else if(prod.indexOf("MYSQL") >= 0)
									sb.append(mysqlBinary);
								else if(prod.indexOf("ORACLE") >= 0)
									sb.append(oracleBinary);
								else if(prod.indexOf("SYBASE") >= 0
										||prod.indexOf("ADAPTIVE") >= 0
										||prod.indexOf("MICROSOFT") >= 0)
									sb.append(sybaseBinary);
								else if(prod.indexOf("POSTGRES") >= 0)
									sb.append(postgresBinary);
								else
									sb.append(dataTableDescr[i][1]);
							} else {
								sb.append(dataTableDescr[i][1]);
							}
							sb.append(", ");
						}

						// PK
						sb.append(" primary key (");
						boolean value = false;
						for(int i=0; i< dataTableDescr.length; i++) {
							if("1".equals(dataTableDescr[i][2])) {
								if(value)
									sb.append(", ");
								sb.append(" ").append(dataTableDescr[i][0]);
								value = true;
							}
						}
						sb.append("))");

						System.err.println("JdbcLog: " + sb.toString());
						stmt.executeUpdate(sb.toString());
						stmt.close();
					}
				}
				rs.close();
				
				String logAtta = logTable+"_DATA_ATTA";
				rs = dbmd.getTables(null, null, logAtta, null);
				if (!rs.next()) {
					rs.close();
					rs = dbmd.getTables(null, null, logAtta.toLowerCase(), null);
					if (!rs.next()) {
						Statement stmt = log.createStatement();
						StringBuffer sb = new StringBuffer("create ");
						if (driver.indexOf("hsql") > 0)
							sb.append(" cached ");
						sb.append(" table ");
						sb.append(logTable + "_DATA_ATTA").append(" (");

						for(int i=0; i< dataAttachmentTableDescr.length; i++) {
                            sb.append(dataAttachmentTableDescr[i][0]).append(" ");
							if ("_BLOB_".equals(dataAttachmentTableDescr[i][1])) {
								if(prod.indexOf("HSQL") >= 0)
									sb.append(hsqlBinary);
								else if(prod.indexOf("MYSQL") >= 0)
									sb.append(mysqlBinary);
								else if(prod.indexOf("ORACLE") >= 0)
									sb.append(oracleBinary);
								else if(prod.indexOf("SYBASE") >= 0
										||prod.indexOf("ADAPTIVE") >= 0
										||prod.indexOf("MICROSOFT") >= 0)
									sb.append(sybaseBinary);
								else if(prod.indexOf("POSTGRES") >= 0)
									sb.append(postgresBinary);
								else
									sb.append(dataAttachmentTableDescr[i][1]);
							} else {
								sb.append(dataAttachmentTableDescr[i][1]);
							}
							sb.append(", ");
						}
							
						// PK
						sb.append(" primary key (");
						boolean value = false;
						for(int i=0; i< dataAttachmentTableDescr.length; i++) {
							if("1".equals(dataAttachmentTableDescr[i][2])) {
								if(value)
									sb.append(", ");
								sb.append(" ").append(dataAttachmentTableDescr[i][0]);
								value = true;
							}
						}
						sb.append("))");

						System.err.println("JdbcLog: " + sb.toString());
						stmt.executeUpdate(sb.toString());
						stmt.close();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	boolean doMaintenance;
	
	/**
	 * Only marks maintenance as due; the next maintenance() call does the work, so the trimming
	 * happens outside logMessage.
	 */
	public void rotate() {
		doMaintenance = true;
	}

	/**
	 * Runs only when rotate has been called since the last run, and clears the flag first. The
	 * steps run in a fixed order: optional backup file, session limit (first run only), row limit,
	 * age limit, then optional defrag. Failures are printed, and the finally block closes the
	 * backup stream and the maintenance connection.
	 */
	public void maintenance() {
		if(!doMaintenance)
			return;
		doMaintenance = false;

		if(debug) System.err.println("==> JdbcLog.maintenance '"+logTable+"' at "+sdf.format(new Date()));
		Connection mlog = null;
		try {
			// maintenance uses its own connection
			mlog = getConnection();

			// These delete statements live on mlog and are replaced on every run;
			// deleteEntryMaintenance depends on them being prepared first.
			delLog = mlog.prepareStatement(deleteLogString.replace("ZENVIZO_LOG", logTable));
			if(!laconic)
				delEvent = mlog.prepareStatement(deleteEventString.replace("ZENVIZO_LOG", logTable));
			if(saveData) {
				delData = mlog.prepareStatement(deleteDataString.replace("ZENVIZO_LOG", logTable));
				delDataAtta = mlog.prepareStatement(deleteDataAttachmentString.replace("ZENVIZO_LOG", logTable));
			}
			
			if (saveDeleted) {
				if (backupFile == null) 
					backupFile = "log_zenvizo.xml";
				int idx;
				// "log_?.xml" becomes "log_", then the yyyyMMdd_HHmmss time, then ".xml".
				if ((idx =  backupFile.indexOf('?')) >= 0) {
					SimpleDateFormat bck = new SimpleDateFormat("yyyyMMdd_HHmmss");
					backupFile = backupFile.substring(0, idx) + bck.format(new Date()) + backupFile.substring(idx+1);
				}
				File bk = new File(backupDir, backupFile);
				if (!bk.exists())
					bk.createNewFile();
				backup = new FileOutputStream(bk, true);
			}

			// Counts this server's rows with event start, level start and module manager, one per
			// server start, and keeps the last maxSession starts. With 5 starts and maxSession 3,
			// the loop reads 3 rows, so t is the third-oldest start and every row before it, the
			// first two sessions, is removed.
			if (firstChunk && maxSession != 0) {
				Statement stmt = mlog.createStatement();
				StringBuffer sb = new StringBuffer("select count(*) from ");
				sb.append(logTable).append(" where ");
				sb.append("SERVER_NAME='").append(serverName).append("' and ");
				sb.append(logTableDescr[2][0]).append("='start' and ");
				sb.append(logTableDescr[3][0]).append("='start' and "); // event-level
				sb.append(logTableDescr[4][0]).append("='manager'");   // event-module
				if(debug) System.err.println("JdbcLog: maxSession: "+sb.toString());
				ResultSet rs = stmt.executeQuery(sb.toString());
				int nbSess = 0;
				if (rs.next()) {
					nbSess = rs.getInt(1);
				}
				if(debug) System.err.println("JdbcLog: nbSess="+nbSess+" while maxSession="+maxSession);
				if (nbSess > maxSession) {
					sb = new StringBuffer("select TIME from ");
					sb.append(logTable).append(" where ");
					sb.append("SERVER_NAME='").append(serverName).append("' and ");
					sb.append(logTableDescr[2][0]).append("='start' and ");
					sb.append(logTableDescr[3][0]).append("='start' and "); // event-level
					sb.append(logTableDescr[4][0]).append("='manager'"); // event-module
					sb.append(" order by TIME");
					stmt.setFetchSize(nbSess - maxSession);
					if(debug) System.err.println("JdbcLog: maxSession: "+sb.toString());
					rs = stmt.executeQuery(sb.toString());
					long t = 0;
					for (int n = 0; n <= nbSess - maxSession && rs.next(); n++) {
						t = rs.getLong(1);
					}
					// t stays 0 when no row was read, and then nothing is deleted.
					if (t != 0) {
						if(!saveDeleted) {
							quickDeleteRows(mlog,t);
						} else {
							sb = new StringBuffer("select TIME,SEQUENCE from ");
							sb.append(logTable).append(" where TIME < ");
							sb.append(t).append(" order by TIME");
							rs = stmt.executeQuery(sb.toString());
							if(debug) System.err.println("JdbcLog: maxSession : "+sb.toString());
							int i = 0;
							while (rs.next()) {
								deleteEntryMaintenance(rs.getLong(1), rs.getInt(2));
								i++;
							}
							if(debug) System.err.println("\t"+i+" item deleted");
						}
					}
				}
				stmt.close();
				firstChunk = false;
			}

			if (maxRowSize != 0) {
				Statement stmt = mlog.createStatement();
				ResultSet rs = stmt.executeQuery("select count(TIME) from "+logTable+" where SERVER_NAME='"+serverName+"'");
				int rowIndex = 0;
				if (rs.next())
					rowIndex = rs.getInt(1);
				rs.close();
				if(debug) System.err.println("JdbcLog: rowIndex="+rowIndex+" maxRowSize="+maxRowSize);
				// With 1200 rows and maxRowSize 1000, nbToDelete is 200. The quick path takes the
				// TIME of the 200th oldest row and deletes the rows strictly older than it, while
				// the saveDeleted path deletes exactly those 200 rows one by one.
				if (rowIndex > maxRowSize) {
					StringBuffer sb = new StringBuffer("select TIME,SEQUENCE from ");
					sb.append(logTable).append(" where SERVER_NAME='"+serverName+"'");
					sb.append(" order by TIME");
					stmt = mlog.createStatement();
					int nbToDelete = rowIndex - maxRowSize;
					rs = stmt.executeQuery(sb.toString());
					if(debug) System.err.println("JdbcLog: maxRowSize= "+sb.toString());
					if(!saveDeleted) {
						long minDate = 0;
						for (int i = 0; i < nbToDelete && rs.next(); i++) {
							minDate = rs.getLong(1);
						}
						quickDeleteRows(mlog,minDate);
					} else {
						int i=0;
						for (i = 0; i < nbToDelete && rs.next(); i++) {
							deleteEntryMaintenance(rs.getLong(1), rs.getInt(2));
						}
						if(debug) System.err.println("\t"+i+" item deleted");
					}
					rs.close();
					stmt.close();
				}
			}

			if (maxHistory != 0) {
				// Rows older than now minus maxHistory are removed; maxHistory 86400000 keeps the
				// last 24 hours.
				long minDate = System.currentTimeMillis() - maxHistory;
				if(debug) System.err.println("JdbcLog: maxHistory "+minDate);

				if(!saveDeleted) {
					quickDeleteRows(mlog,minDate);
				} else {
					StringBuffer sb = new StringBuffer("select TIME,SEQUENCE from ");
					sb.append(logTable);
					sb.append(" where TIME < ").append(minDate);
					sb.append(" order by TIME");
					Statement stmt = mlog.createStatement();
					ResultSet rs = stmt.executeQuery(sb.toString());
					int i = 0;
					while (rs.next()) {
						deleteEntryMaintenance(rs.getLong(1), rs.getInt(2));
						i++;
					}
					if(debug) System.err.println("\t"+i+" item deleted");
					rs.close();
					stmt.close();
				}
			}
			if (saveDeleted)
				backup.close();
			if (defragOnRotate) {
				Statement stmt = mlog.createStatement();
				stmt.execute("CHECKPOINT DEFRAG");
				if(debug) System.err.println("\tDEFRAG");
			}
			mlog.close();
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (backup != null)
					backup.close();
			} catch (IOException ignore) {}
			try {
				if (mlog != null)
					mlog.close();
			} catch (SQLException ignore) {}
		}
	}

	/**
	 * Backs up the record before deleting it, since saveRecord reads the rows this method removes,
	 * then deletes it from each table through the statements maintenance prepared on its own
	 * connection. Tables are skipped on the same laconic and saveData conditions as at start. A
	 * failure is printed and the caller still goes on to the next record.
	 */
	private void deleteEntryMaintenance(long t, long seq) {
		try {
			if(saveDeleted) 
				saveRecord(t, seq);
			delLog.setLong(1, t);
			delLog.setLong(2, seq);
			delLog.setString(3,serverName);
			delLog.executeUpdate();
			if(!laconic) {
				delEvent.setLong(1, t);
				delEvent.setLong(2, seq);
				delEvent.setString(3,serverName);
				delEvent.executeUpdate();
			}
			if(saveData) {
				delData.setLong(1, t);
				delData.setLong(2, seq);
				delData.setString(3,serverName);
				delData.executeUpdate();
				delDataAtta.setLong(1, t);
				delDataAtta.setLong(2, seq);
				delDataAtta.setString(3,serverName);
				delDataAtta.executeUpdate();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}



	/**
	 * Same bulk deletion, run on the logging connection instead of a maintenance one.
	 */
	public void quickDeleteRows(long minDate) throws SQLException {
		quickDeleteRows(log,minDate);
	}

	/**
	 * Deletes every row of this server with TIME below minDate from each table in use, without any
	 * backup. With minDate 0, only rows with a negative TIME could match.
	 */
	public void quickDeleteRows(Connection conn, long minDate) throws SQLException {
		if(debug) System.err.println("\tDeleteRows in '"+logTable+"' for "+sdf.format(new Date(minDate)));
		StringBuffer sb = new StringBuffer("delete from ");
		sb.append(logTable);
		sb.append(" where SERVER_NAME='").append(serverName).append("'");
		sb.append(" and TIME < ").append(minDate);
		Statement stmt = conn.createStatement();
		int i = stmt.executeUpdate(sb.toString());
		if(debug && i!=0) System.err.println("\t"+i+" item deleted in "+logTable+" table");
		if(!laconic) {
			sb = new StringBuffer("delete from ");
			sb.append(logTable).append("_EVENT");
			sb.append(" where SERVER_NAME='").append(serverName).append("'");
			sb.append(" and TIME < ").append(minDate);
			i = stmt.executeUpdate(sb.toString());
			if(debug && i!=0) System.err.println("\t"+i+" item deleted in "+logTable+"_EVENT table");
		}
		if(saveData) {
			sb = new StringBuffer("delete from ");
			sb.append(logTable).append("_DATA");
			sb.append(" where SERVER_NAME='").append(serverName).append("'");
			sb.append(" and TIME < ").append(minDate);
			i = stmt.executeUpdate(sb.toString());
			if(debug && i!=0) System.err.println("\t"+i+" item deleted in "+logTable+"_DATA table");
			sb = new StringBuffer("delete from ");
			sb.append(logTable).append("_DATA_ATTA");
			sb.append(" where SERVER_NAME='").append(serverName).append("'");
			sb.append(" and TIME < ").append(minDate);
			i = stmt.executeUpdate(sb.toString());
			if(debug && i!=0) System.err.println("\t"+i+" item deleted in "+logTable+"_DATA_ATTA table");
		}
		stmt.close();
	}

	/**
	 * Closes the main-connection statements and the connection, then sets log to null, which marks
	 * the log stopped even if closing failed; start can then open it again.
	 */
	public synchronized void stop() {
		if (log == null)
			return;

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
			log.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		log = null;
	}

	public synchronized boolean isStopped() {
		return log == null;
	}

	public String toString() {
		return "jdbc";
	}

	// component param

	public void setConfigProperty(ConfigProperty cp) {
		// Properties accumulate in call order. At least one must be set before start, since
		// getConnection rejects an empty list.
		cpList.add(cp);
	}
	/**
	 * Returns null rather than an empty array when nothing was set.
	 */
	private ConfigProperty[] getConfigProperty() {
		ConfigProperty[] cp = null;
		if(cpList.size() > 0) {
			cp = new ConfigProperty[cpList.size()];
			for(int i=0; i<cpList.size(); i++) {
				cp[i] = (ConfigProperty)cpList.get(i);
			}
		}
		return cp;
	}

	/**
	 * Describes this log's database as a JdbcResource with one source carrying the same driver and
	 * properties that getConnection uses.
	 */
	public JdbcResource getJdbcResource() {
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
		logLevel = i;
	}
	public int getLogLevel() {
		return logLevel;
	}
	public void setMaxHistory(long i) {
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
		backupFile = s;
	}
	public String getBackupFile() {
		return backupFile;
	}

	/**
	 * Comma-separated extensions, read only in start, so a change takes effect at the next start.
	 */
	String mimeText;
	public void setMimeText(String s) {
		mimeText = s;
	}
	public String getMimeText() {
		return mimeText;
	}
	
	/**
	 * Connection description set by getConnection and printed by start.
	 */
	String signature;

	/**
	 * Writes the data row for a record and, when the record carries associated data, the
	 * serialized data and any SOAP or mail attachments. Each blob needs its row inserted first,
	 * since the blob statements are updates on the same key. Requires start to have prepared the
	 * data statements, which happens only with saveData on.
	 */
	public void saveData(LogEvent record, String errorStr) {

		try {
				
			// Records whose method is "ejbRemove()" get no data rows.
			if("ejbRemove()".equals(record.get("method")))
				return;
			
			insertData.setLong(1,  record.getTime());
			insertData.setLong(2,  record.getSequence());
			// RECOVERY is 0 for a recoverable record and -1 otherwise; EVENT is 1 for a "call"
			// event and 0 for any other.
			insertData.setInt(3,  record.getRecoverable() ? 0:-1 );
			insertData.setInt(4,  "call".equals(record.getEventName()) ? 1:0);
			insertData.setString(5,  record.getName());
			insertData.setString(6,  (String)record.get("method"));
			insertData.setString(7,  (String)record.get("methodId"));
			insertData.setString(8,  errorStr);
			insertData.setString(9,serverName);
			
			insertData.executeUpdate();
			
			if(record.getAssociatedData() != null) {
				// If serialization throws NotSerializableException, it is caught silently below,
				// and the row just inserted stays without a DATA value.
				insertDataBlob.setBytes(1, Serialization.getByteBuffer(record.getAssociatedData()));
				insertDataBlob.setLong(2,record.getTime());
				insertDataBlob.setLong(3,record.getSequence());
				insertDataBlob.setString(4,serverName);
	
				insertDataBlob.executeUpdate();
				
				if(record.getAssociatedDataMessageContext() != null) {
					try {
						SOAPMessageContext mc = (SOAPMessageContext)record.getAssociatedDataMessageContext();
						SerSOAPMessage msg = (SerSOAPMessage)mc.getMessage();
						Iterator it = msg.getSerAttachments();
						// With at least one attachment, the whole message context is first stored
						// serialized under ATT_IDX 0. hasNext() does not consume an element, so
						// the loop that follows still starts at the first part, with index 1.
						if(it.hasNext()) {
							insertDataAttachment.setLong(1, record.getTime());
							insertDataAttachment.setLong(2, record.getSequence());
							insertDataAttachment.setInt(3, 0);
							insertDataAttachment.setString(4, "SOAPMessageContext");
							insertDataAttachment.setString(5, null);
							insertDataAttachment.setString(6, null);
							insertDataAttachment.setString(7,serverName);
							insertDataAttachment.executeUpdate();
							
							insertDataAttachmentBlob.setBytes(1, Serialization.getByteBuffer(mc));
							insertDataAttachmentBlob.setLong(2,record.getTime());
							insertDataAttachmentBlob.setLong(3,record.getSequence());
							insertDataAttachmentBlob.setInt(4,0);
							insertDataAttachmentBlob.setString(5,serverName);
							insertDataAttachmentBlob.executeUpdate();
						}
						int idx = 1;
						while(it.hasNext()) {
							SerAttachmentPart sap = (SerAttachmentPart)it.next();
							DataHandler dataHandler = sap.getDataHandler();
							AttachmentPart ap = msg.fromSerial(sap);
							byte[] buff = FileContent.getContent((FileInputStream)ap.getContent());
							String name = null;
							// The stored name is the single "name" MIME header value, or else
							// "attachment_" plus the index, such as attachment_2 for the second
							// part.
							String[] tab = ap.getMimeHeader("name");
							if(tab != null && tab.length == 1)
								name = tab[0];
							else
								name = "attachment_"+idx;
							String mime = ap.getContentType();
							// The last Content-Type header value overrides getContentType(). A
							// generic application/octet-stream is refined from the file extension,
							// so "report.xml" becomes text/plain.
							tab = ap.getMimeHeader("Content-Type");
							if(tab != null) {
								mime = tab[tab.length - 1];
							}
							if("application/octet-stream".equals(mime)) {
								int dot = name.lastIndexOf('.');
								if(dot != -1)
									mime = getMimeType(name.substring(dot+1));
							}

							insertDataAttachment.setLong(1, record.getTime());
							insertDataAttachment.setLong(2, record.getSequence());
							insertDataAttachment.setInt(3, idx);
							insertDataAttachment.setString(4, dataHandler.getName());
							insertDataAttachment.setString(5, name);
							insertDataAttachment.setString(6, mime);
							insertDataAttachment.setString(7,serverName);
							insertDataAttachment.executeUpdate();
							
							insertDataAttachmentBlob.setBytes(1, buff);
							insertDataAttachmentBlob.setLong(2,record.getTime());
							insertDataAttachmentBlob.setLong(3,record.getSequence());
							insertDataAttachmentBlob.setInt(4,idx);
							insertDataAttachmentBlob.setString(5,serverName);
							insertDataAttachmentBlob.executeUpdate();
							
							idx++;
						}
						
					} catch(Exception ignore) {
						ignore.printStackTrace();
					}
				}
				// Mail attachments are read from zenvizo.base/var/tmp under the attachment file's
				// name and stored under ATT_IDX 1 upward; each temporary file is deleted once
				// stored.
				MailMessage mm;
				if((mm = getMailMessage(record.getAssociatedData())) != null) {
					// save temp attachments
					StringBuffer sb = new StringBuffer(System.getProperty("zenvizo.base"));
					sb.append(File.separator).append("var").append(File.separator).append("tmp");
					File baseDir = new File(sb.toString());
					baseDir.mkdirs();
					
					for(int i=0; i<mm.getAttachmentCount(); i++) {
						String name = mm.getAttachmentName(i);
						insertDataAttachment.setLong(1, record.getTime());
						insertDataAttachment.setLong(2, record.getSequence());
						insertDataAttachment.setInt(3, i+1);
						insertDataAttachment.setString(4, null);
						insertDataAttachment.setString(5, name);
						insertDataAttachment.setString(6, null);
						insertDataAttachment.setString(7,serverName);
						insertDataAttachment.executeUpdate();
						
						File att = mm.getAttachmentFile(i);
						File file = new File(baseDir, att.getName());
						byte[] buff = FileContent.getContent(file);
						insertDataAttachmentBlob.setBytes(1, buff);
						insertDataAttachmentBlob.setLong(2,record.getTime());
						insertDataAttachmentBlob.setLong(3,record.getSequence());
						insertDataAttachmentBlob.setInt(4,i+1);
						insertDataAttachmentBlob.setString(5,serverName);
						
						insertDataAttachmentBlob.executeUpdate();
						file.delete();
					}
				}
				
			}
		} catch(NotSerializableException ignore) {
		} catch(SQLException sql) {
			// A database failure is handled as in logMessage, closing the log when stopOnError is
			// set.
			sql.printStackTrace();
			System.err.println("==================================");
			System.err.println(record.toString());
			System.err.println("==================================");
			if(stopOnError) {
				stop();
				System.err.println("Stopping Jdbc log.");
			}
		} catch(Exception e) {
			e.printStackTrace();
			System.err.println("==================================");
			System.err.println(record.toString());
			System.err.println("==================================");
		}
	}
	
	/**
	 * The match ignores case, so "XML" and "xml" both give text/plain; an extension in neither
	 * list gives application/octet-stream.
	 */
	private String getMimeType(String ext) {
		ext = ext.toLowerCase();
		for(int i=0; i<textPlain.length; i++) {
			if(textPlain[i].equals(ext))
				return "text/plain";
		}
		if(mimeTextTab != null) {
			for(int i=0; i<mimeTextTab.length; i++) {
				if(mimeTextTab[i].equals(ext))
					return "text/plain";
			}
		}
		return "application/octet-stream";
	}
	
	
	/**
	 * Finds a MailMessage only when the associated data is an Object[] whose first element is an
	 * FSObjectMessage wrapping one; any other shape returns null.
	 */
	private MailMessage getMailMessage(Object o) throws Exception {
		MailMessage mm = null;
		if( o == null ) {
			return null;
		} else if(o instanceof Object[]) {
			Object obj = ((Object[])o)[0];
			if(obj instanceof FSObjectMessage) {
				if(((FSObjectMessage)obj).getObject() instanceof MailMessage) {
					mm = (MailMessage)((FSObjectMessage)obj).getObject();
				}
			}
		}
		
		return mm;
	}

}
