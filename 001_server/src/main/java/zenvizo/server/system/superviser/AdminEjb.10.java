package zenvizo.server.system.superviser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InvalidClassException;
import java.rmi.NoSuchObjectException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;
import javax.ejb.SessionBean;
import zenvizo.jms.MailMessage;
import zenvizo.process.GenUtility;
import zenvizo.process.ProcessEngine;
import zenvizo.process.Storage;
import zenvizo.process.bpel.trace.TraceReader;
import zenvizo.record.DelegateRec;
import zenvizo.record.cci.DataEngine;
import zenvizo.record.cci.DomMappedRecord;
import zenvizo.server.DelegateSrv;
import zenvizo.server.Manager;
import zenvizo.util.ClassVersion;
import zenvizo.util.FileContent;
import zenvizo.util.Serialization;
import zenvizo.util.StringParser;
import zenvizo.util.StringUtility;
import zenvizo.util.ZipUtility;

@ClassVersion(date = { "15/12/2008", "27/01/2009", "27/02/2009" }, reason = { "Correction : the delete button didn't work if process wasn't 'output only'", //
    "Adding : parentheses in select request", "Adding : test content before javatoXml in processMsg method" })
public class AdminEjb implements SessionBean {
  static String zenvizoBase = System.getProperty("zenvizo.base");

  boolean debug;
  String processName;

  static Object checkMutex = new Object();
  static boolean oraChecked = false;

  /**
   * Create a new or existing object for the specified <code>uri</code>.
   *
   * @param uri a string representation of an uri (java:... or bam:... or record:... or args:... or mail:...)
   * @param cl the class loader to use
   *
   * @return the newly created object or <code>null</code> if the uri can't be solved
   *
   * @exception Exception any exception that occurs during the process
   */
  private Object createMessageContent(String uri, ClassLoader cl) throws Exception {
    Object content = null;

    if (uri.startsWith("java:")) { // java:...
      content = cl.loadClass(uri.substring(5)).newInstance();
    }
    if (uri.startsWith("bam:")) { // bam:...
      content = cl.loadClass(uri.substring(4)).newInstance();
    } else if (uri.startsWith("args:")) { // args:...
      String[] pt = GenUtility.getParametersType(uri.substring(5));
      if (pt == null)
        return null;

      Object[] args = new Object[pt.length];
      for (int i = 0; i < pt.length; i++) {
        if (pt[i].equals("java.lang.String")) {
          args[i] = new String();
        } else if (pt[i].startsWith("java.")) {
          args[i] = GenUtility.getWrapInstance(GenUtility.getPrimType(pt[i]));
        } else if (GenUtility.isPrimitive(pt[i])) {
          args[i] = GenUtility.getWrapInstance(pt[i]);
        } else {
          args[i] = cl.loadClass(pt[i]).newInstance();
        }
      }
      content = args;
    } else if (uri.startsWith("record:")) { // record:...
      if (uri.endsWith("jms-message-properties")) {
        // Create a jms-message-properties MappedRecord
        String xml = new String(FileContent.getResourceContent("zenvizo/adt/procdes/messages", "jms-message-properties.xml", null));
        DomMappedRecord dmr = DelegateRec.createMappedRecord();
        dmr.parse(xml);
        content = dmr;
      } else if (uri.endsWith("environment")) {
        // Create an environment MappedRecord
        String xml = new String(FileContent.getResourceContent("zenvizo/adt/procdes/messages", "environment.xml", null));
        DomMappedRecord dmr = DelegateRec.createMappedRecord();
        dmr.parse(xml);
        content = dmr;
      } else if (uri.endsWith("form-message-properties")) {
        // Create a form-message-properties MappedRecord
        String xml = new String(FileContent.getResourceContent("zenvizo/adt/procdes/messages", "form-message-properties.xml", null));
        DomMappedRecord dmr = DelegateRec.createMappedRecord();
        dmr.parse(xml);
        content = dmr;
      } else if (uri.endsWith("message-properties")) {
        // Create a message-properties MappedRecord
        String xml = new String(FileContent.getResourceContent("zenvizo/adt/procdes/messages", "message-properties.xml", null));
        DomMappedRecord dmr = DelegateRec.createMappedRecord();
        dmr.parse(xml);
        content = dmr;
      } else {
        DataEngine dataEngine = Manager.getInstance().getDataEngine();
        uri = uri.substring(7);
        int slash = uri.indexOf("/");
        content = dataEngine.getMappedRecord(uri.substring(slash + 1), uri.substring(0, slash));
      }
    } else if (uri.startsWith("mail:")) { // mail:...
      content = new zenvizo.jms.MailMessage();
    }

    return content;
  }

  /**
   * Returns the list of existing process archives.
   *
   * @return a <code>byte[]</code> containing the list or <code>null</code> if an error occured
   */
  private byte[] listProcessArchives() {
    if (debug)
      System.err.println("--> Admin.listProcessArchives(" + processName + ")");

    try {
      ArrayList<String> arch = new ArrayList<String>();
      StringBuilder sb = new StringBuilder(zenvizoBase);

      sb.append(File.separator).append("apps");
      sb.append(File.separator).append(processName);
      sb.append(File.separator).append("META-INF");
      sb.append(File.separator).append("process.xml");
      String xml = new String(FileContent.getContent(sb.toString()));
      zenvizo.process.bpel.Process proc = new zenvizo.process.bpel.Process();
      proc.load(xml);

      processName += '-';

      if (proc.getArchivePath() != null) {
        File dir = new File(proc.getArchivePath());
        File[] list = dir.listFiles();
        for (int i = 0; list != null && i < list.length; i++) {
          if (list[i].isFile() && list[i].getName().startsWith(processName))
            arch.add(list[i].getAbsolutePath());
        }
      }

      sb = new StringBuilder(System.getProperty("zenvizo.base"));
      sb.append(File.separatorChar).append("backup");
      sb.append(File.separatorChar).append("process");

      File dir = new File(sb.toString());
      File[] list = dir.listFiles();
      for (int i = 0; list != null && i < list.length; i++) {
        if (list[i].isFile() && list[i].getName().startsWith(processName))
          arch.add(list[i].getAbsolutePath().replace(File.separatorChar, '/'));
      }

      sb = new StringBuilder();
      for (int i = 0; i < arch.size(); i++) {
        if (i > 0)
          sb.append('\f');
        sb.append(arch.get(i));
      }
      return sb.toString().getBytes();
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Loads an archive and returns a Connection to it.
   *
   * @param fileName the absolute file name of the archive (case sensitve)
   *
   * @return a <code>Connection</code> to the archive or <code>null</code>
   */
  private Connection getArchiveConnection(String fileName) {
    if (debug)
      System.err.println("--> Admin.getArchiveConnection(" + fileName + ")");
    try {
      File file = new File(fileName.replace('/', File.separatorChar));

      // Remove extensions .gz and .sql from name
      String name = file.getName();
      if (name.endsWith(".gz"))
        name = name.substring(0, name.length() - 3);
      int dot = name.lastIndexOf('.');
      if (dot != -1)
        name = name.substring(0, dot);

      Class.forName("org.hsqldb.jdbcDriver").newInstance();

      StringBuffer sb = new StringBuffer(System.getProperty("zenvizo.base"));
      sb.append(File.separatorChar).append("tmp");
      sb.append(File.separatorChar).append("archive");
      sb.append(File.separatorChar).append(name);

      String url = "jdbc:hsqldb:file:" + sb.toString();

      Properties prop = new Properties();
      Connection conn = DriverManager.getConnection(url, prop);
      Statement stmt = conn.createStatement();

      DatabaseMetaData dbmd = conn.getMetaData();
      ResultSet rs = dbmd.getTables(null, null, "ARCHIVE_INFO", null);
      if (!rs.next()) {
        // Create the table that stores the cached archive information, then load the archive
        stmt.executeUpdate("create cached table ARCHIVE_INFO (NAME varchar(250), LAST_ACCESS numeric(15))");

        stmt.executeUpdate("insert into ARCHIVE_INFO values('" + name.replace("'", "''") + "'," + System.currentTimeMillis() + ")");

        loadArchive(fileName, conn);
        if (!conn.getAutoCommit())
          conn.commit();
        stmt.execute("SHUTDOWN");
        conn.close();
        System.gc();
        conn = DriverManager.getConnection(url);
      } else {
        stmt.executeUpdate("update ARCHIVE_INFO set LAST_ACCESS=" + System.currentTimeMillis());
      }
      rs.close();
      stmt.close();

      return conn;

    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Loads an archive into the given database, unzipping it first when needed.
   *
   * @param fileName the absolute file name of the archive (case sensitve)
   * @param conn the JDBC <code>Connection</code> to the database the archive is loaded into
   *
   * @exception Exception any exception that occurs during the process
   */
  private void loadArchive(String fileName, Connection conn) throws Exception {
    if (debug)
      System.err.println("--> Admin.loadArchive(" + fileName + ")");

    File file = null;
    File zip = null;
    if (fileName.endsWith(".gz")) {
      zip = new File(fileName.replace('/', File.separatorChar));
      file = new File(zip.getParentFile(), zip.getName().substring(0, zip.getName().length() - 3));
      ZipUtility.Gunzip(zip, file);
    } else {
      file = new File(fileName.replace('/', File.separatorChar));
      if (!file.exists()) {
        zip = new File(file.getParentFile(), file.getName() + ".gz");
        if (zip.exists())
          ZipUtility.Gunzip(zip, file);
      }
    }

    Storage storage = new Storage(conn);
    storage.createTables();

    BufferedReader in = new BufferedReader(new FileReader(file));
    String line;

    Statement stmt = conn.createStatement();
    int rec = 0;
    while ((line = in.readLine()) != null)
      rec += stmt.executeUpdate(fixSql(conn, line));
    in.close();
    if (!conn.getAutoCommit())
      conn.commit();
    stmt.close();

    if (zip != null && zip.exists())
      file.delete();

    if (debug)
      System.err.println("--> " + rec + " records loaded");
  }

  /**
   * Deletes the specified archive.
   *
   * @param fileName the absolute file name of the archive (case sensitve)
   */
  private void deleteArchive(String fileName) {
    if (debug)
      System.err.println("--> Admin.deleteArchive(" + fileName + ")");

    File file = new File(fileName.replace('/', File.separatorChar));
    if (file.exists() && file.isFile())
      file.delete();
  }

  /**
   * Fix a SQL statement for the current database. On the first call, switches the storage binary type to the
   * Oracle one when the database is Oracle.
   *
   * @param con a <code>Connection</code> to use to do database type validation
   * @param sql a <code>String</code> SQL statement to be fixed
   *
   * @return the fixed sql statement
   */
  private String fixSql(Connection con, String sql) {
    synchronized (checkMutex) {
      if (oraChecked == false) {
        try {
          if (Storage.binary == null) {
            DatabaseMetaData dbmd = con.getMetaData();
            String prod = dbmd.getDatabaseProductName().toUpperCase();
            if (prod.indexOf("ORACLE") >= 0)
              Storage.binary = Storage.oracleBinary;
          }
          oraChecked = true;
        } catch (Exception x) {
          System.err.println("superviser.AdminEjb " + x);
        }
      }
    }

    String fixed = Storage.fixSql(sql);
    return fixed;
  }

  /**
   * Get the last modified time of a file.
   *
   * @param operation a <code>String</code> indicating the type of the file
   * @param target a <code>String</code> with the file-location or the process name
   *
   * @return the time the file was last modified or <code>0L</code> if the file doesn't exists
   */
  public long getLastModified(String operation, String target) {
    try {
      StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));

      if ("traceFile".equals(operation)) {
        sb.append(File.separatorChar).append("logs");
        sb.append(File.separatorChar).append(target);
      } else if ("processFile".equals(operation)) {
        sb.append(File.separator).append("apps");
        sb.append(File.separator).append(target);
        sb.append(File.separator).append("META-INF");
        sb.append(File.separator).append("process.xml");
      }

      File f = new File(sb.toString());
      return f.lastModified();
    } catch (Exception e) {
      e.printStackTrace();
      return 0L;
    }
  }

  // Purge history member variable
  String purgeProcName;
  long purgeStartTime;
  long purgeEndTime;
  int purgeMode;
  int nbPurged;
  zenvizo.process.bpel.Process purgeProcess;
  Connection purgeConnection;
  Storage purgeStorage;
  ResultSet purgeResultSet;
  Statement purgeStatement;
  PreparedStatement purgePs;
  SimpleDateFormat archiveSdf = new SimpleDateFormat("yyyyMMddHHmm");
  FileOutputStream purgeFos;
  File purgeArchive;
  long purgeT0;
  long purgeT1;
  String purgeCurrentSessid;
  String purgeCurrentStatus;

  /**
   * Returns the session ID of the process that is currently purged.
   *
   * @return a <code>String</code> containing the session ID
   */
  public String getCurrentPurgeHistory() {
    return purgeCurrentSessid;
  }

  /**
   * Returns the status of previous purged process
   *
   * @return a <code>String</code> containing the status
   */
  public String getCurrentPurgeStatus() {
    return purgeCurrentStatus;
  }

  /**
   * Start a purge history operation that can be separated in more than one call.
   *
   * @param target all needed parameter for purge, fields are separated by an '\f' :
   *          - the process name to use as a where condition to delete on
   *          - the start time to use as a where condition to delete on (0 = no condition)
   *          - the end time to use as a where condition to delete on (0 = no condition)
   *          - the type of history purge :
   *              * 1 = only process with STATE_ID 1
   *              * 3 = only process whose stored context can no longer be deserialized
   *              * 4 = remove the stored contexts only
   *              * 5 = create an archive from the table and then purge the records
   *              * other = purge the records
   * @exception IllegalArgumentException if an error occur creating the components
   */
  public void startPurgeHistory(String target) {
    StringParser sp = new StringParser(target, "\f");
    purgeProcName = sp.nextToken();
    purgeStartTime = Long.parseLong(sp.nextToken());
    purgeEndTime = Long.parseLong(sp.nextToken());
    purgeMode = Integer.parseInt(sp.nextToken());

    if (debug)
      System.err.println("--> Admin.startPurgeHistory(" + purgeProcName + "," + purgeStartTime + "," + purgeEndTime//
          + "," + purgeMode + ")");

    // Close last connection that has not been closed by method 'endPurgeHistory'
    if (purgeConnection != null)
      try {
        purgeConnection.close();
      } catch (Exception e) {
      }
    purgeConnection = null;
    if (purgeStorage != null)
      try {
        purgeStorage.close();
      } catch (Exception e) {
      }
    purgeStorage = null;

    try {
      purgeT0 = System.currentTimeMillis(); // Use current time as t0
      purgeT1 = System.currentTimeMillis();
      if (purgeMode == 5) {
        StringBuilder sb = new StringBuilder(zenvizoBase);
        sb.append(File.separator).append("apps");
        sb.append(File.separator).append(purgeProcName);
        sb.append(File.separator).append("META-INF");
        sb.append(File.separator).append("process.xml");
        File proc = new File(sb.toString());
        if (!proc.exists())
          throw new IllegalArgumentException(purgeProcName + ": process does not exists");

        String xml = new String(FileContent.getContent(sb.toString()));
        purgeProcess = new zenvizo.process.bpel.Process();
        purgeProcess.load(xml);
        String path;
        if (purgeProcess.getArchivePath() != null)
          path = StringUtility.parseSystemProperty(purgeProcess.getArchivePath());
        else {
          StringBuilder ss = new StringBuilder(System.getProperty("zenvizo.base"));
          ss.append(File.separatorChar).append("backup");
          ss.append(File.separatorChar).append("process");
          path = ss.toString();
        }

        File dir = new File(path);
        if (!dir.exists())
          dir.mkdirs();

        if (purgeStartTime != 0)
          purgeT0 = purgeStartTime;
        if (purgeEndTime != 0)
          purgeT1 = purgeEndTime;

        purgeArchive = new File(dir, purgeProcName + '-' + archiveSdf.format(new java.util.Date(purgeT0)) + '-' + archiveSdf.format(new java.util.Date(purgeT1)) + ".sql");
        purgeFos = new FileOutputStream(purgeArchive);
      }

      purgeConnection = Manager.getInstance().getBpmConnection();
      purgeStatement = purgeConnection.createStatement();

      StringBuilder req = new StringBuilder("select PROC_NAME,SESSID,HAS_CONTEXT,START_T from ZENVIZO_BPM_PROCESS");
      boolean where = false;
      if (purgeProcName.length() > 0) {
        req.append(" where PROC_NAME='").append(purgeProcName.replace("'", "''")).append("'");
        where = true;
      }
      if (purgeStartTime > 0) {
        req.append(where ? " and " : " where ");
        req.append(" START_T > ").append(purgeStartTime);
        where = true;
      }
      if (purgeEndTime > 0) {
        req.append(where ? " and " : " where ");
        req.append(" END_T < ").append(purgeEndTime);
        where = true;
      }
      if (purgeMode == 1) {
        req.append(where ? " and " : " where ");
        req.append(" STATE_ID=").append(1);
        where = true;
      }
      req.append(" order by START_T");

      purgeResultSet = purgeStatement.executeQuery(fixSql(purgeConnection, req.toString()));

      purgePs = purgeConnection.prepareStatement("select CONTEXT from ZENVIZO_BPM_CONTEXT where SESSID=?");
      purgeStorage = new Storage();
    } catch (IllegalArgumentException e) {
      throw e;
    } catch (Exception e) {
      e.printStackTrace();
      throw new IllegalArgumentException(e);
    }
  }

  /**
   * Do the purge history operation on the next selected process.
   *
   * @return <code>true</code> if a process has been read, <code>false</code> when no process is left
   */
  public String purgeHistory() {
    String ret = "false";
    purgeCurrentStatus = "false";

    try {
      // Read the next selected process
      boolean b = purgeResultSet.next();
      ret = "" + b;
      if (debug)
        System.err.println("--> Admin.purgeHistory: ret=" + ret);

      if (b) {
        StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
        sb.append(File.separatorChar).append("logs");
        File logDir = new File(sb.toString());

        String name = purgeResultSet.getString(1);
        purgeCurrentSessid = purgeResultSet.getString(2);
        String hasProc = purgeResultSet.getString(3);
        long t = purgeResultSet.getLong(4);

        if (t < purgeT0 && purgeStartTime == 0)
          purgeT0 = t;

        if (purgeMode == 4) {
          purgeStorage.removeContext(name, purgeCurrentSessid);

          String traceName = TraceReader.getTrace(name, purgeCurrentSessid);
          if (traceName != null) {
            File trace = new File(logDir, traceName);
            if (trace.exists())
              trace.delete();
          }
          ++nbPurged;
          purgeCurrentStatus = "true";
        } else {
          boolean dopurge = false;

          // Purge process only if it has a context stored and its context is not
          // serializable with the new component version
          if (purgeMode == 3 && "1".equals(hasProc)) {
            String jndiName = null;
            try {
              purgePs.setString(1, purgeCurrentSessid);
              ResultSet rs2 = purgePs.executeQuery();
              if (rs2.next()) {
                byte[] buff = rs2.getBytes(1);
                jndiName = "ejb/" + Character.toLowerCase(name.charAt(0)) + name.substring(1);
                ClassLoader cl = null;
                try {
                  cl = Manager.getInstance().getRtServerObject(jndiName).getRtJar().getJar().getClassLoader();
                } catch (NoSuchObjectException nsoe) {
                  // Component doesn't exist, find class loader with deployed component
                  if (cl == null)
                    cl = DelegateSrv.getComponentClassLoader(jndiName);
                }
                ProcessEngine pe;
                try {
                  pe = (ProcessEngine) Serialization.getBufferedObject(buff, cl);
                } catch (java.io.InvalidClassException ice) {
                  dopurge = true;
                }
              }
            } catch (Exception e) {
              System.err.println(">>> jndiName=" + jndiName);
              e.printStackTrace();
            }
          } else {
            dopurge = true;
          }

          if (dopurge) {
            purgeStorage.removeProcess(name, purgeCurrentSessid, purgeFos);

            String traceName = TraceReader.getTrace(name, purgeCurrentSessid);
            if (traceName != null) {
              File trace = new File(logDir, traceName);
              if (trace.exists())
                trace.delete();
            }
            ++nbPurged;
            purgeCurrentStatus = "true";
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return ret;
  }

  /**
   * End the previously launched purge history processing.
   *
   * @return the number of purged process
   */
  public int endPurgeHistory() {
    if (debug)
      System.err.println("--> Admin.endPurgeHistory");

    try {
      purgeResultSet.close();
      purgePs.close();
      purgeStatement.close();

      if (purgeFos != null) {
        purgeFos.flush();
        purgeFos.close();

        // If start time is not known yet, name the file with the procname-times
        if (purgeStartTime == 0) {
          File f = new File(purgeArchive.getParentFile(), //
              purgeProcName + '-' + archiveSdf.format(new java.util.Date(purgeT0)) + '-' + archiveSdf.format(new java.util.Date(purgeT1)) + ".sql");
          purgeArchive.renameTo(f);
          purgeArchive = f;
        }
        File zip = new File(purgeArchive.getParentFile(), purgeArchive.getName() + ".gz");
        ZipUtility.Gzip(purgeArchive, zip);
        purgeArchive.delete();
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally { // Always close the connection
      try {
        purgeConnection.close();
      } catch (Exception e) {
      }
      purgeConnection = null;
      try {
        purgeStorage.close();
      } catch (Exception e) {
      }
      purgeStorage = null;
    }

    return nbPurged;
  }
}
