/*
 * Builds the server's Quartz scheduler from built-in defaults overlaid by the scheduler file's
 * config properties. create fills properties and, for any store other than JDBC, makes the
 * scheduler at once. For a JDBC store, scheduler stays null until checkTables(Connection) has
 * created any missing tables and then sees every table, and only then makes it. getScheduler makes
 * a missing scheduler lazily, except for a JDBC store. reconfigure stops the current scheduler,
 * rebuilds the properties, checks the tables again and restarts the new scheduler only if the old
 * one was running.
 */
package zenvizo.scheduler;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import zenvizo.server.deploy.ConfigProperty;
import zenvizo.util.LogRecord;

import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.utils.ConnectionProvider;

/**
 * The server's Quartz scheduler (EJB timers, scheduled processes), built from the scheduler file.
 * It is created in standby; the server starts it once the applications are deployed.
 * <p>
 * Defaults: instance <code>ZenvizoScheduler</code>, 5 daemon threads, jobs kept in memory. The
 * file's config properties override them. A JDBC job store needs its tables to start:
 * {@link #checkTables()} creates the missing ones through the store's own data source,
 * {@link #checkTables(Connection)} through a given connection, and then the scheduler is made.
 */
public class QuartzServer {

    /**
     * Destination of log records; when null, log only prints the stack trace of a failure.
     */
    PrintWriter logWriter;
    /**
     * Null for a JDBC store between create and a successful checkTables(Connection), and also
     * whenever making the scheduler failed.
     */
    Scheduler scheduler;
    /**
     * The effective Quartz properties from the last create; isJdbcStore, prefix and checkTables
     * all read them.
     */
    Properties properties;

    /** Quartz 1.6 job store tables, without prefix, with their columns ({BINARY}, {BOOLEAN} by database). */
    static final String[][] TABLES = {
        {"JOB_DETAILS", "JOB_NAME VARCHAR(200) NOT NULL, JOB_GROUP VARCHAR(200) NOT NULL, DESCRIPTION VARCHAR(250),"
            + " JOB_CLASS_NAME VARCHAR(250) NOT NULL, IS_DURABLE {BOOLEAN} NOT NULL, IS_VOLATILE {BOOLEAN} NOT NULL,"
            + " IS_STATEFUL {BOOLEAN} NOT NULL, REQUESTS_RECOVERY {BOOLEAN} NOT NULL, JOB_DATA {BINARY},"
            + " PRIMARY KEY (JOB_NAME, JOB_GROUP)"},
        {"JOB_LISTENERS", "JOB_NAME VARCHAR(200) NOT NULL, JOB_GROUP VARCHAR(200) NOT NULL,"
            + " JOB_LISTENER VARCHAR(200) NOT NULL, PRIMARY KEY (JOB_NAME, JOB_GROUP, JOB_LISTENER),"
            + " FOREIGN KEY (JOB_NAME, JOB_GROUP) REFERENCES {P}JOB_DETAILS (JOB_NAME, JOB_GROUP)"},
        {"TRIGGERS", "TRIGGER_NAME VARCHAR(200) NOT NULL, TRIGGER_GROUP VARCHAR(200) NOT NULL,"
            + " JOB_NAME VARCHAR(200) NOT NULL, JOB_GROUP VARCHAR(200) NOT NULL, IS_VOLATILE {BOOLEAN} NOT NULL,"
            + " DESCRIPTION VARCHAR(250), NEXT_FIRE_TIME NUMERIC(13), PREV_FIRE_TIME NUMERIC(13), PRIORITY INTEGER,"
            + " TRIGGER_STATE VARCHAR(16) NOT NULL, TRIGGER_TYPE VARCHAR(8) NOT NULL, START_TIME NUMERIC(13) NOT NULL,"
            + " END_TIME NUMERIC(13), CALENDAR_NAME VARCHAR(200), MISFIRE_INSTR NUMERIC(2), JOB_DATA {BINARY},"
            + " PRIMARY KEY (TRIGGER_NAME, TRIGGER_GROUP),"
            + " FOREIGN KEY (JOB_NAME, JOB_GROUP) REFERENCES {P}JOB_DETAILS (JOB_NAME, JOB_GROUP)"},
        {"SIMPLE_TRIGGERS", "TRIGGER_NAME VARCHAR(200) NOT NULL, TRIGGER_GROUP VARCHAR(200) NOT NULL,"
            + " REPEAT_COUNT NUMERIC(7) NOT NULL, REPEAT_INTERVAL NUMERIC(12) NOT NULL, TIMES_TRIGGERED NUMERIC(10) NOT NULL,"
            + " PRIMARY KEY (TRIGGER_NAME, TRIGGER_GROUP),"
            + " FOREIGN KEY (TRIGGER_NAME, TRIGGER_GROUP) REFERENCES {P}TRIGGERS (TRIGGER_NAME, TRIGGER_GROUP)"},
        {"CRON_TRIGGERS", "TRIGGER_NAME VARCHAR(200) NOT NULL, TRIGGER_GROUP VARCHAR(200) NOT NULL,"
            + " CRON_EXPRESSION VARCHAR(120) NOT NULL, TIME_ZONE_ID VARCHAR(80), PRIMARY KEY (TRIGGER_NAME, TRIGGER_GROUP),"
            + " FOREIGN KEY (TRIGGER_NAME, TRIGGER_GROUP) REFERENCES {P}TRIGGERS (TRIGGER_NAME, TRIGGER_GROUP)"},
        {"BLOB_TRIGGERS", "TRIGGER_NAME VARCHAR(200) NOT NULL, TRIGGER_GROUP VARCHAR(200) NOT NULL,"
            + " BLOB_DATA {BINARY}, PRIMARY KEY (TRIGGER_NAME, TRIGGER_GROUP),"
            + " FOREIGN KEY (TRIGGER_NAME, TRIGGER_GROUP) REFERENCES {P}TRIGGERS (TRIGGER_NAME, TRIGGER_GROUP)"},
        {"TRIGGER_LISTENERS", "TRIGGER_NAME VARCHAR(200) NOT NULL, TRIGGER_GROUP VARCHAR(200) NOT NULL,"
            + " TRIGGER_LISTENER VARCHAR(200) NOT NULL, PRIMARY KEY (TRIGGER_NAME, TRIGGER_GROUP, TRIGGER_LISTENER),"
            + " FOREIGN KEY (TRIGGER_NAME, TRIGGER_GROUP) REFERENCES {P}TRIGGERS (TRIGGER_NAME, TRIGGER_GROUP)"},
        {"CALENDARS", "CALENDAR_NAME VARCHAR(200) NOT NULL, CALENDAR {BINARY} NOT NULL, PRIMARY KEY (CALENDAR_NAME)"},
        {"PAUSED_TRIGGER_GRPS", "TRIGGER_GROUP VARCHAR(200) NOT NULL, PRIMARY KEY (TRIGGER_GROUP)"},
        {"FIRED_TRIGGERS", "ENTRY_ID VARCHAR(95) NOT NULL, TRIGGER_NAME VARCHAR(200) NOT NULL,"
            + " TRIGGER_GROUP VARCHAR(200) NOT NULL, IS_VOLATILE {BOOLEAN} NOT NULL, INSTANCE_NAME VARCHAR(200) NOT NULL,"
            + " FIRED_TIME NUMERIC(13) NOT NULL, PRIORITY INTEGER NOT NULL, STATE VARCHAR(16) NOT NULL,"
            + " JOB_NAME VARCHAR(200), JOB_GROUP VARCHAR(200), IS_STATEFUL {BOOLEAN}, REQUESTS_RECOVERY {BOOLEAN},"
            + " PRIMARY KEY (ENTRY_ID)"},
        {"SCHEDULER_STATE", "INSTANCE_NAME VARCHAR(200) NOT NULL, LAST_CHECKIN_TIME NUMERIC(13) NOT NULL,"
            + " CHECKIN_INTERVAL NUMERIC(13) NOT NULL, PRIMARY KEY (INSTANCE_NAME)"},
        {"LOCKS", "LOCK_NAME VARCHAR(40) NOT NULL, PRIMARY KEY (LOCK_NAME)"}
    };

    /**
     * Rows written into the LOCKS table only in the pass that creates it, one row per name; a
     * LOCKS table that already exists is left untouched.
     */
    static final String[] LOCKS = {"TRIGGER_ACCESS", "JOB_ACCESS", "CALENDAR_ACCESS", "STATE_ACCESS", "MISFIRE_ACCESS"};

    /**
     * Creates the scheduler, in standby.
     */
    public QuartzServer(QuartzServerConfig cfg, PrintWriter logWriter) throws SchedulerException {
        this.logWriter = logWriter;
        // For a JDBC store this leaves scheduler null, so the caller must run checkTables before
        // getScheduler returns a scheduler.
        create(cfg);
    }

    /**
     * Starts from the defaults, then applies each config property whose name and value are both
     * non-null, with the value's toString as text; a later property of the same name wins.
     */
    void create(QuartzServerConfig cfg) throws SchedulerException {
        Properties p = new Properties();
        // The loop below runs after these defaults, so a config property such as
        // org.quartz.threadPool.threadCount=10 replaces the 5 set here.
        p.setProperty("org.quartz.scheduler.instanceName", "ZenvizoScheduler");
        p.setProperty("org.quartz.scheduler.makeSchedulerThreadDaemon", "true");
        p.setProperty("org.quartz.threadPool.class", "org.quartz.simpl.SimpleThreadPool");
        p.setProperty("org.quartz.threadPool.threadCount", "5");
        p.setProperty("org.quartz.threadPool.makeThreadsDaemons", "true");
        p.setProperty("org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore");
        ConfigProperty[] cp = cfg.getConfigProperty();
        // cp may be null, in which case only the defaults stay.
        for (int i = 0; cp != null && i < cp.length; i++) {
            Object v = cp[i].getConfigPropertyValue();
            if (cp[i].getConfigPropertyName() != null && v != null) {
                p.setProperty(cp[i].getConfigPropertyName(), v.toString());
            }
        }
        properties = p;
        // The old reference is dropped even if a scheduler existed; reconfigure calls stopServer
        // before create so that it is shut down first.
        scheduler = null;
        // a JDBC job store reads its tables as it starts: it waits for checkTables
        if (!isJdbcStore()) {
            // Quartz hands back the scheduler in standby; nothing fires until start is called.
            scheduler = new StdSchedulerFactory(p).getScheduler();
        }
    }

    /**
     * @return the scheduler; with a JDBC job store, made once its tables are there (null before).
     */
    public synchronized Scheduler getScheduler() {
        // A JDBC store is excluded here, so its scheduler comes only from checkTables(Connection)
        // and null is returned until its tables are there.
        if (scheduler == null && !isJdbcStore()) {
            try {
                scheduler = new StdSchedulerFactory(properties).getScheduler();
            }
            catch (SchedulerException x) {
                // The failure is logged, not thrown: the caller gets null and the next call tries
                // again.
                log("error", "manager.scheduler-server-error", null, x);
            }
        }
        return scheduler;
    }

    boolean isJdbcStore() {
        // A case-sensitive substring test, so a class such as
        // org.quartz.impl.jdbcjobstore.JobStoreTX counts as JDBC, and an unset class counts as
        // not.
        return properties.getProperty("org.quartz.jobStore.class", "").indexOf("jdbcjobstore") >= 0;
    }

    String prefix() {
        // With the default prefix, JOB_DETAILS becomes QRTZ_JOB_DETAILS.
        return properties.getProperty("org.quartz.jobStore.tablePrefix", "QRTZ_");
    }

    /**
     * @return true when the job store needs no table or its tables are there, false when they
     *         could not be checked or created through the store's own data source.
     */
    public boolean checkTables() throws Exception {
        if (!isJdbcStore()) {
            return true;
        }
        // Settings of the named data source sit under org.quartz.dataSource.<name>.; for example,
        // the name myDS gives the key org.quartz.dataSource.myDS.URL.
        String ds = properties.getProperty("org.quartz.jobStore.dataSource");
        if (ds == null) {
            return false;
        }
        String prefix = "org.quartz.dataSource." + ds + ".";
        Connection c;
        try {
            // Three sources are tried in this order: a JNDI data source, a connection provider
            // class built with its no-argument constructor, then a driver URL. The first one that
            // is set is used even if it fails.
            if (properties.getProperty(prefix + "jndiURL") != null) {
                c = ((javax.sql.DataSource)new javax.naming.InitialContext().lookup(properties.getProperty(prefix + "jndiURL")))
                    .getConnection();
            }
            else if (properties.getProperty(prefix + "connectionProvider.class") != null) {
                c = ((ConnectionProvider)Class.forName(properties.getProperty(prefix + "connectionProvider.class"))
                    .getDeclaredConstructor().newInstance()).getConnection();
            }
            else if (properties.getProperty(prefix + "URL") != null) {
                // Loading the driver class lets it register with DriverManager before the
                // connection is requested; user and password may be null.
                if (properties.getProperty(prefix + "driver") != null) {
                    Class.forName(properties.getProperty(prefix + "driver"));
                }
                c = DriverManager.getConnection(properties.getProperty(prefix + "URL"),
                    properties.getProperty(prefix + "user"), properties.getProperty(prefix + "password"));
            }
            else {
                return false;
            }
        }
        catch (Exception x) {
            // A failure to connect, whether from naming, class loading or SQL, yields false and no
            // table is checked.
            return false;
        }
        if (c == null) {
            return false;
        }
        // The connection is opened here, so it is closed here whatever checkTables(Connection)
        // returns or throws.
        try {
            return checkTables(c);
        }
        finally {
            c.close();
        }
    }

    /**
     * Creates the job store tables missing on that connection.
     * @return true when they are all there.
     */
    public boolean checkTables(Connection conn) throws SQLException {
        // Column types follow the lowercased product name: hsql gives LONGVARBINARY and BOOLEAN,
        // h2 gives BLOB and BOOLEAN, postgres gives BYTEA and BOOL, and anything else gives BLOB
        // and VARCHAR(1). A null name becomes "null" and falls into the last case.
        DatabaseMetaData md = conn.getMetaData();
        String product = String.valueOf(md.getDatabaseProductName()).toLowerCase();
        String binary = "BLOB";
        String bool = "VARCHAR(1)";
        if (product.indexOf("hsql") >= 0) {
            binary = "LONGVARBINARY";
            bool = "BOOLEAN";
        }
        else if (product.indexOf("h2") >= 0) {
            bool = "BOOLEAN";
        }
        else if (product.indexOf("postgres") >= 0) {
            binary = "BYTEA";
            bool = "BOOL";
        }
        String prefix = prefix();
        // Read once; when auto-commit is off, every CREATE and INSERT of this pass is committed
        // together after the loop.
        boolean autoCommit = conn.getAutoCommit();
        // Each table appears in TABLES after every table its foreign keys reference, so creating
        // them in array order never meets a missing reference.
        for (int i = 0; i < TABLES.length; i++) {
            String table = prefix + TABLES[i][0];
            // An existing table is kept as it is; its columns are not compared with the list.
            if (exists(md, table)) {
                continue;
            }
            // For example, with prefix QRTZ_ on PostgreSQL, {P}JOB_DETAILS becomes
            // QRTZ_JOB_DETAILS, {BINARY} becomes BYTEA and {BOOLEAN} becomes BOOL.
            String cols = TABLES[i][1].replace("{P}", prefix).replace("{BINARY}", binary).replace("{BOOLEAN}", bool);
            Statement st = conn.createStatement();
            try {
                st.executeUpdate("CREATE TABLE " + table + " (" + cols + ")");
            }
            finally {
                st.close();
            }
            log("info", "scheduler.table-created", table, null);
            // TABLES[i][0] is the name without prefix, so this matches whatever the prefix is.
            if ("LOCKS".equals(TABLES[i][0])) {
                PreparedStatement ps = conn.prepareStatement("INSERT INTO " + table + " (LOCK_NAME) VALUES (?)");
                try {
                    for (int j = 0; j < LOCKS.length; j++) {
                        ps.setString(1, LOCKS[j]);
                        ps.executeUpdate();
                    }
                }
                finally {
                    ps.close();
                }
            }
        }
        if (!autoCommit) {
            conn.commit();
        }
        // A second pass over the metadata returns false if any table is still not found, in which
        // case no scheduler is made.
        for (int i = 0; i < TABLES.length; i++) {
            if (!exists(md, prefix + TABLES[i][0])) {
                return false;
            }
        }
        // Shares the lock with getScheduler and makes the scheduler only if none exists. A
        // SchedulerException is rethrown as an SQLException whose cause is the original, since
        // this method declares only SQLException.
        synchronized (this) {
            if (scheduler == null) {
                try {
                    scheduler = new StdSchedulerFactory(properties).getScheduler();
                }
                catch (SchedulerException x) {
                    SQLException sx = new SQLException(x.toString());
                    sx.initCause(x);
                    throw sx;
                }
            }
        }
        return true;
    }

    static boolean exists(DatabaseMetaData md, String table) throws SQLException {
        // Tries the name as given, then upper-cased, then lower-cased, because databases store
        // unquoted names in different cases. The name is a LIKE pattern, so each underscore
        // matches any one character, and catalog and schema are not restricted.
        String[] names = {table, table.toUpperCase(), table.toLowerCase()};
        for (int i = 0; i < names.length; i++) {
            ResultSet rs = md.getTables(null, null, names[i], null);
            try {
                if (rs.next()) {
                    return true;
                }
            }
            finally {
                // Each result set is closed before the next name is tried.
                rs.close();
            }
        }
        return false;
    }

    /**
     * Stops the scheduler without waiting for running jobs.
     */
    public void stopServer() {
        try {
            // Only a scheduler not yet shut down is stopped, so a second call does nothing.
            if (scheduler != null && !scheduler.isShutdown()) {
                scheduler.shutdown(false);
                // The scheduler's name goes into the record's name field.
                log("stop", "scheduler.stopped", scheduler.getSchedulerName(), null);
            }
        }
        catch (SchedulerException x) {
            x.printStackTrace();
        }
    }

    /**
     * Replaces the scheduler by one built from the new configuration; it runs if the old one ran.
     */
    public void reconfigure(QuartzServerConfig cfg) {
        try {
            // Counts as running only if started, not in standby and not shut down; this is read
            // before stopServer changes it.
            boolean started = scheduler != null && scheduler.isStarted() && !scheduler.isInStandbyMode()
                && !scheduler.isShutdown();
            stopServer();
            create(cfg);
            // For a JDBC store, this makes the scheduler once the tables are there; otherwise
            // getScheduler returns null below and nothing is started.
            checkTables();
            if (started && getScheduler() != null) {
                scheduler.start();
            }
        }
        catch (Exception x) {
            // Any failure here, the table check included, is logged, and the object may then hold
            // no scheduler.
            log("error", "manager.scheduler-server-error", null, x);
        }
    }

    /**
     * Writes a record to the server log; without it, only a failure is printed.
     */
    void log(String level, String key, String detail, Throwable x) {
        LogRecord rec = new LogRecord();
        if (logWriter == null || !rec.fill(level, key)) {
            if (x != null) {
                x.printStackTrace();
            }
            return;
        }
        // detail is a table or scheduler name in this class's calls.
        if (detail != null) {
            rec.addField("name", detail);
        }
        if (x != null) {
            rec.setError(x);
        }
        logWriter.print(rec);
        // Flushed so that each record reaches the log at once.
        logWriter.flush();
    }
}
