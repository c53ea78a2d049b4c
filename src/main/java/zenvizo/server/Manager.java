/*
 * Boots and runs the application server as a process-wide singleton. The static initializer builds
 * one Manager and runs initialize, configure, createTempTables and endInitialize in that order:
 * they wire the transaction and pool kernel, read conf/server.xml and start each subsystem, then
 * start the web container and register the shutdown hook. configure is also re-entered to
 * reconfigure, and loadConfig returns a new ZenvizoServer only when server.xml changed;
 * getZenvizoServer prefers this candidate in tmpZenvizoServer until every subsystem has taken it.
 * Deployed components and resources live in DeployedComponents and DeployedResources, and changes
 * to them go through configLock, a Tyrex read/write lock set.
 */
package zenvizo.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLClassLoader;
import java.rmi.NoSuchObjectException;
import java.rmi.RMISecurityManager;
import java.rmi.registry.Registry;
import java.rmi.server.RMISocketFactory;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.CodeSource;
import java.security.Policy;
import java.security.PrivilegedExceptionAction;
import java.security.cert.Certificate;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.management.ObjectName;
import javax.naming.Context;
import javax.resource.spi.ManagedConnectionFactory;
import javax.resource.spi.ResourceAllocationException;
import javax.security.auth.Subject;
import javax.security.auth.login.Configuration;

import zenvizo.connector.data.AbstractManagerRepository;
import zenvizo.connector.data.DBManagerRepository;
import zenvizo.connector.data.ManagerRepository;
import zenvizo.connector.data.MessageManager;
import zenvizo.convert.BinaryHex;
import zenvizo.convert.JavaXML;
import zenvizo.convert.XMLJava;
import zenvizo.jms.server.FSBroker;
import zenvizo.jms.server.conf.JmsServer;
import zenvizo.license.LicenseException;
import zenvizo.license.client.LicenseClientImpl;
import zenvizo.license.server.LicenseServer;
import zenvizo.manager.AbstractPool;
import zenvizo.manager.ExecutionThreadContext;
import zenvizo.manager.LeaseManager;
import zenvizo.printer.PrintServer;
import zenvizo.printer.PrintServerDef;
import zenvizo.process.NotificationChecker;
import zenvizo.process.Storage;
import zenvizo.process.bi.HibernateSessionProxy;
import zenvizo.record.DataEngineImpl;
import zenvizo.record.DomDbManagerRepository;
import zenvizo.record.DomFsManagerRepository;
import zenvizo.record.DomMessageManager;
import zenvizo.record.cci.DataEngine;
import zenvizo.scheduler.QuartzServer;
import zenvizo.scheduler.QuartzServerConfig;
import zenvizo.server.deploy.Bean;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.DeployDescriptor;
import zenvizo.server.deploy.Entity;
import zenvizo.server.deploy.MessageDriven;
import zenvizo.server.deploy.ServerObject;
import zenvizo.server.deploy.Service;
import zenvizo.server.deploy.Session;
import zenvizo.server.deploy.runtime.AcpServerConfig;
import zenvizo.server.deploy.runtime.DeployedModules;
import zenvizo.server.deploy.runtime.EnterpriseApplication;
import zenvizo.server.deploy.runtime.ExternalConfig;
import zenvizo.server.deploy.runtime.FailOverConfig;
import zenvizo.server.deploy.runtime.FileBrokerConfig;
import zenvizo.server.deploy.runtime.Hibernate;
import zenvizo.server.deploy.runtime.HibernatePool;
import zenvizo.server.deploy.runtime.JdbcSource;
import zenvizo.server.deploy.runtime.ZenvizoServer;
import zenvizo.server.deploy.runtime.Jms;
import zenvizo.server.deploy.runtime.LicenseConfig;
import zenvizo.server.deploy.runtime.Principals;
import zenvizo.server.deploy.runtime.PrintServerConfig;
import zenvizo.server.deploy.runtime.QuartzConfig;
import zenvizo.server.deploy.runtime.ResourceUpgrader;
import zenvizo.server.deploy.runtime.Resources;
import zenvizo.server.deploy.runtime.RtConnector;
import zenvizo.server.deploy.runtime.RtJar;
import zenvizo.server.deploy.runtime.RtServerObject;
import zenvizo.server.deploy.runtime.ServerConfig;
import zenvizo.server.deploy.runtime.TomcatConfig;
import zenvizo.server.deploy.runtime.User;
import zenvizo.server.log.Logger;
import zenvizo.server.log.ServerTrace;
import zenvizo.server.management.MObjectRegistration;
import zenvizo.server.management.UpdateEvent;
import zenvizo.server.management.WebContainer;
import zenvizo.server.resource.Environment;
import zenvizo.server.security.ZenvizoSecurityAccess;
import zenvizo.server.security.LoginConfiguration;
import zenvizo.server.security.TomcatSecurity;
import zenvizo.server.transaction.LocalTxProxy;
import zenvizo.server.transaction.ServerTxManagerImpl;
import zenvizo.server.transaction.TransactionManagerImpl;
import zenvizo.server.transaction.TxManagerKernel;
import zenvizo.tools.Ping;
import zenvizo.tools.WebsvcsSrv;
import zenvizo.transaction.TxProxy;
import zenvizo.util.ClassVersion;
import zenvizo.util.DebugTrace;
import zenvizo.util.FastObjectLoader;
import zenvizo.util.FileContent;
import zenvizo.util.FileUtility;
import zenvizo.util.LogRecord;
import zenvizo.util.LoggingOutputStream;
import zenvizo.util.URLParser;

import org.apache.log4j.Appender;
import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.Priority;
import org.apache.log4j.RollingFileAppender;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;

import tyrex.concurrency.LockMode;
import tyrex.concurrency.LockNotHeldException;
import tyrex.concurrency.LockSet;
import tyrex.concurrency.LockSetFactory;
import tyrex.concurrency.engine.TyrexLockSetFactory;

/** The Zenvizo EJB server. */
@ClassVersion(
        date = {"16/06/2008", "3/07/2008", "22/04/2009"},
        reason = {
            "System.err and System.out go into Logger for SpamWars",
            "Storage.create() added to create the BPM tables, fix the requests",
            "manageDeployedModules() the components are updated even if the modules file wasn't touched, otherwise the updated web service aplications are partially lost"
        }
)
public class Manager {

    // Set in initialize to the loader that loaded Manager. externalSystem uses it as the parent of
    // each plugin's URLClassLoader, so plugin jars resolve server classes through it.
    public static ClassLoader classLoader;
    public static ClassLoader systemClassLoader;
    // The single server object. It is assigned before initialize runs, so initialize can register
    // it as the "manager" accessible object. restart replaces it and reset clears it.
    private static Manager instance;
    // Monitor guarding the static count, so concurrent callers of getUniqueExecutionId each read
    // and advance the counter as one step.
    static Object countLock = new Object();
    String zenvizoHome;
    // Active configuration. It stays null until the first configure pass finishes, and many
    // methods test that null to tell the boot pass from a reconfiguration.
    ZenvizoServer zenvizoServer;
    // Candidate configuration loaded by configure or reloadDE. While it is non-null,
    // getZenvizoServer returns it instead of the active one.
    ZenvizoServer tmpZenvizoServer;
    // Active modules descriptor. manageDeployedModules swaps tmpDeployedModules in only after
    // loadComponents has compared the two.
    DeployedModules deployedModules;
    DeployedModules tmpDeployedModules;
    // volatile because principals() replaces the whole object after building it, and getPrincipals
    // is read from other threads without a lock.
    volatile Principals principals;
    GenericIdentities genericIdentities;
    Logger logger;
    ServerTrace serverTrace;
    String node;
    byte[] uid;
    String stringUid;
    String acpUid;
    String rmiUid;
    String iiopUid;
    // Counter folded into every execution id. It runs from 0 up to Short.MAX_VALUE and then
    // restarts at 0, so it stays non-negative.
    static short count;
    ServerPoolManager poolManager;
    // Captured by endInitialize. While it is null, getRtServerObject makes no permission check.
    static AccessControlContext accessControlContext;
    ServerTxManagerImpl serverTxManager;
    TransactionManagerImpl transactionManager;
    TxProxy txProxy;
    LogRecord logRecord;
    PrintWriter logWriter;
    MObjectRegistration mObjectRegistration;
    LockSetFactory lockSetFactory;
    // Write-locked around component and data source enable/disable calls and read-locked in
    // getDeployedModules. It is also the "config" entry of locks, so getLock("config") returns
    // this same object.
    LockSet configLock;
    // Named LockSet instances. getLock creates missing entries on demand while holding this map's
    // monitor.
    Map locks;
    NamingManager namingManager;
    Environment environment;
    String licenseServerUrl;
    ServerLeaseManager leaseManager;
    // These initializers run when the Manager is constructed, before initialize or setStderr
    // redirect anything, so they hold the streams of that moment. setStderr restores them when the
    // stderr setting is removed from server.xml.
    PrintStream standardStdout = System.out;
    PrintStream standardStderr = System.err;
    WebContainer webContainer;
    long securityTime;
    LicenseServer licenseServer;
    DevLicense devLicense;
    static volatile boolean shutdown;
    // Starts true, so lock and unlock stack traces are printed until configure derives the flag
    // from the TRACE_LOCK bit of the trace level.
    boolean traceLock = true;
    DeployedComponents deployedComponents;
    DeployedResources deployedResources;
    // True until the first configure pass prints the startup lines. Every later pass finds it
    // false and skips them.
    boolean bootSequence = true;
    MessageManager messageManager = new DomMessageManager();
    DBClassLoaderManager dBClassLoaderManager;
    DataEngine dataEngine;
    String newLine = System.getProperty("line.separator");
    FSBroker fsBroker;
    Resources resources;
    HsqldbLauncher dataBaseServer;
    // Plugin threads started by externalSystem, kept in start order so postEnableExternal can call
    // their enable methods. It is replaced by a fresh list on each pass that runs before the
    // logger.
    ArrayList externalSystemThread = new ArrayList();
    // Set by licenseSystem when the local license server cannot be created. configure then returns
    // before the servers, resources and modules start, and endInitialize runs the shutdown hook
    // and exits with code 6.
    boolean fatalErrorReached = false;
    TomcatSecurity tomcatSecurity = new TomcatSecurity();
    ZenvizoSecurityAccess zenvizoSecurityAccess;
    ShutdownHook shutdownHook;
    // Set by restart before initialize, so logSystem writes a "manager.restart" record instead of
    // "manager.start".
    boolean restarted;
    // checkCluster marks that isInCluster has already computed its answer; isInCluster holds that
    // cached answer.
    boolean checkCluster;
    boolean isInCluster;
    boolean zenvizoStarted;
    // Monitor handed out by getBpmDatabaseMutex for callers to share. Manager itself does not
    // synchronize on it.
    Object bpmDatabaseMutex = new Object();
    HibernatePool hibernatePool = new HibernatePool();
    Object tempTableManager;
    // User count reported by the license client in readTemporary. A value of zero or more means a
    // temporary license is in force, and licenseSystem and checkDevLicense then skip their normal
    // work.
    int temporaryLicense;
    long temporaryLicenseTime;
    ZenvizoSystemTray systemTray;
    // Stream that currently receives the redirected stdout and stderr from setStderr. It is kept
    // so that stream can be closed when the target file changes or the setting is removed.
    PrintStream stderrFile;

    static {
        // The server boots inside the class initializer unless zenvizo.noserver is set. The order
        // matters: initialize builds the kernel objects, configure reads server.xml and starts the
        // subsystems, createTempTables needs the configured resources, and endInitialize starts
        // Tomcat and registers the shutdown hook.
        if (System.getProperty("zenvizo.noserver") == null) {
            instance = new Manager();
            instance.initialize();
            instance.configure();
            instance.createTempTables();
            instance.endInitialize();
        }
        count = 0;
    }

    private Manager() {
    }

    // Builds everything that does not depend on server.xml: optional stream capture, the base
    // path, the HSQLDB driver, the lease and pool managers, the transaction chain and the config
    // lock. It exits with code 1 when zenvizo.base is missing and with code 3 when the transaction
    // manager cannot start.
    private void initialize() {
        // RMISocketFactory.setSocketFactory can be set only once per JVM and must precede any
        // registry or remote object, which is why it runs here, long before namingSystem creates
        // registries. A failure is only printed.
        if (System.getProperty("ZENVIZO_RMI_PORT") != null) {
            try {
                RMISocketFactory.setSocketFactory(new JBRMISocketFactory());
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        // Both SP4MWARS and zenvizo.launcher.program must be set to take over stdout/stderr with a
        // log4j file appender configured from conf/wrapper.conf. sw-launcher.dbg records the
        // progress and is deleted only when the logger was wired, so it remains as a trace after a
        // failure.
        if (System.getProperty("SP4MWARS") != null && System.getProperty("zenvizo.launcher.program") != null) {
            // Each step is written to sw-launcher.dbg in the working directory. The writer flushes
            // every line, so the file shows how far the capture got even if a later step hangs.
            PrintWriter dbg = null;
            File debug = new File("sw-launcher.dbg");
            boolean loggerOk = false;
            try {
                dbg = new PrintWriter(new FileOutputStream(debug), true);

                dbg.println("launching Manager : " + System.getProperty("zenvizo.base"));
                dbg.println("from : " + System.getProperty("zenvizo.launcher"));

                // wrapper.conf is parsed by hand: lines starting with '#' and lines without '='
                // are skipped, the first '=' splits key from value, and both are trimmed. For
                // example, "a = b=c" gives key "a" and value "b=c".
                Properties wrapper = new Properties();
                StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
                sb.append(File.separatorChar).append("conf");
                sb.append(File.separatorChar).append("wrapper.conf");
                BufferedReader reader = new BufferedReader(new FileReader(sb.toString()));
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.startsWith("#")) {
                        continue;
                    }

                    int sep = line.indexOf('=');
                    if (sep == -1) {
                        continue;
                    }

                    String key = line.substring(0, sep).trim();
                    String val = line.substring(sep + 1).trim();
                    wrapper.put(key, val);
                }
                reader.close();

                dbg.println("wrapper.conf: " + wrapper);

                String fileName = wrapper.getProperty("wrapper.logfile");
                dbg.println("fileName=" + fileName);
                try {
                    // Keeps the previous log as its name plus ".bak" in the same directory, so
                    // logs/wrapper.log becomes logs/wrapper.log.bak. The boolean result of
                    // renameTo is ignored, and exceptions here go only to the debug file.
                    File logFile = new File(fileName);
                    File bak = new File(logFile.getParentFile(), logFile.getName() + ".bak");
                    logFile.renameTo(bak);
                }
                catch (Exception e) {
                    e.printStackTrace(dbg);
                }

                sb = new StringBuilder();
                // The log4j PatternLayout is built one letter at a time from
                // wrapper.logfile.format: T is the date, L is class, method, file and line, P is
                // the priority, t is the thread and M is the message; any other letter adds
                // nothing. For example, "TM" gives "%d{yyyy/MM/dd HH:mm:ss} | %m%n".
                String format = wrapper.getProperty("wrapper.logfile.format");
                if (format == null) {
                    sb.append("%d{yyyy/MM/dd HH:mm:ss} | %m%n");
                }
                else {
                    for (int i = 0; i < format.length(); i++) {
                        if (format.charAt(i) == 'T') {
                            sb.append("%d{yyyy/MM/dd HH:mm:ss} | ");
                        }
                        else if (format.charAt(i) == 'L') {
                            // METHOD (FILE - line XX)
                            sb.append("%C{1}.%M() (%F - line %L) | ");
                        }
                        else if (format.charAt(i) == 'P') {
                            sb.append(" %P ");
                        }
                        else if (format.charAt(i) == 't') {
                            sb.append(" %t ");
                        }
                        else if (format.charAt(i) == 'M') {
                            // message
                            sb.append("%m");
                        }
                    }
                    sb.append("%n");
                }

                PatternLayout layout = new PatternLayout(sb.toString());
                // wrapper.logfile.rollmode picks the appender. Absent or WRAPPER rolls by size,
                // DATE rolls daily with a ".yyyy-MM-dd" suffix, and any other value writes one
                // growing file.
                String appender = wrapper.getProperty("wrapper.logfile.rollmode");
                FileAppender fa  = null;
                Object appenderObject;
                if (appender == null || "WRAPPER".equals(appender)) {
                    appenderObject = new RollingFileAppender(layout, fileName);
                    // log4j expects sizes such as "10mb", so values ending in "m" or "k" get a
                    // "b": "10m" becomes "10mb" and "500k" becomes "500kb". A missing value
                    // becomes "5mb", and other forms pass through unchanged.
                    String s = wrapper.getProperty("wrapper.logfile.maxsize");
                    if (s == null) {
                        s = "5m";
                    }
                    if (s.endsWith("m")) {
                        s = s + "b";
                    }
                    else if (s.endsWith("k")) {
                        s = s + "b";
                    }

                    ((RollingFileAppender)appenderObject).setMaxFileSize(s);
                    // Number of rolled backups to keep. A missing or non-numeric
                    // wrapper.logfile.maxfiles leaves the default of 5, because parse failures are
                    // swallowed.
                    s = wrapper.getProperty("wrapper.logfile.maxfiles");
                    if (s == null) {
                        s = "5";
                    }
                    int x = 5;
                    try {
                        x = Integer.parseInt(s);
                    }
                    catch (Exception ignore) {}
                    ((RollingFileAppender)appenderObject).setMaxBackupIndex(x);
                }
                else if ("DATE".equals(appender)) {
                    appenderObject = new DailyRollingFileAppender(layout, fileName, "'.'yyyy-MM-dd");
                }
                else {
                    appenderObject = new FileAppender(layout, fileName);
                }
                ((FileAppender)appenderObject).setName("zenvizo");

                // The appender is attached to the "zenvizo" logger at INFO, the same logger the
                // LoggingOutputStream instances below write into.
                org.apache.log4j.Logger log4j = org.apache.log4j.Logger.getLogger("zenvizo");
                log4j.setLevel(Level.INFO);
                log4j.addAppender((Appender)appenderObject);

                // From here on System.out and System.err go to the "zenvizo" log4j logger at INFO
                // with autoflush. The appender must already be attached, or the redirected output
                // has nowhere to go.
                System.setErr(new PrintStream(new LoggingOutputStream(log4j, Priority.INFO), true));
                System.setOut(new PrintStream(new LoggingOutputStream(log4j, Priority.INFO), true));
                System.err.println("Starting SpamWars server using " + System.getProperty("zenvizo.launcher.program"));
                loggerOk = true;

                dbg.close();
            }
            catch (Throwable t) {
                // Any failure, including a missing wrapper.conf, is recorded in the debug file and
                // on the current stderr. In that case output stays on the original streams and the
                // server keeps booting.
                if (dbg != null) {
                    t.printStackTrace(dbg);
                    dbg.close();
                }
                t.printStackTrace();
            }

            // The debug file is deleted only after a successful capture, so it remains as a record
            // whenever the capture failed.
            if (loggerOk) {
                debug.delete();
            }
        }

        // The server class loader is captured here, before anything that can start plugins needs
        // it as a parent.
        classLoader = getClass().getClassLoader();
        DebugTrace.debugOn = false;
        DebugTrace.timeOn = false;

        zenvizoHome = System.getProperty("zenvizo.base");
        // zenvizo.base is required and a missing value ends the process with exit code 1. Otherwise
        // its '/' separators are rewritten to the platform separator, so later path building can
        // append File.separatorChar.
        if (zenvizoHome == null) {
            System.err.println("zenvizo.base not set, exiting!");
            IllegalStateException ix = new IllegalStateException("zenvizo.base not set, exiting!");
            ix.printStackTrace();
            System.exit(1);
        }
        else {
            System.setProperty("zenvizo.base", zenvizoHome.replace('/', File.separatorChar));
        }

        try {
            // Registers the HSQLDB JDBC driver with DriverManager when it is on the class path. A
            // missing driver is ignored here, and the HSQLDB wait in externalSystem loads it again
            // by name.
            Driver driver = (Driver)Class.forName("org.hsqldb.jdbcDriver").newInstance();
            DriverManager.registerDriver(driver);
        }
        catch (Throwable t) {
        }

        DeployDescriptor.setXCatalog(DeployDescriptor.class);
        // The lease manager is started first because the pool manager, the transaction kernel and
        // later the print server are all built on it.
        leaseManager = new ServerLeaseManager(this);
        leaseManager.start();
        poolManager = new ServerPoolManager(this, leaseManager);

        // Every Service shares this single pool, registered under "jb-service", which getSession
        // looks up for each service request.
        AbstractPool service = new ServicePool(this);
        poolManager.put("jb-service", service);

        // static init
        ConnectorManager.getInstance(poolManager, this);
        // The transaction objects are layered: the kernel feeds ServerTxManagerImpl,
        // TransactionManagerImpl wraps that, and LocalTxProxy wraps it in turn. Each layer is kept
        // in a field for its getter.
        TxManagerKernel txManagerKernel = new TxManagerKernel(leaseManager, this);

        try {
            serverTxManager = new ServerTxManagerImpl(txManagerKernel);
        }
        catch (Exception x) {
            System.err.println("Can't start the Transaction Manager, exiting!");
            x.printStackTrace();
            System.exit(3);
        }

        transactionManager = new TransactionManagerImpl(serverTxManager);
        txProxy = new LocalTxProxy(transactionManager);

        // One LockSetFactory creates every LockSet, both configLock here and those that getLock
        // makes later.
        lockSetFactory = new TyrexLockSetFactory();
        configLock = lockSetFactory.create();
        locks = new HashMap();
        locks.put("config", configLock);
        // Publishes the access implementation on BootStrap, then registers this Manager under
        // "manager". instance is already assigned at this point by the static initializer or by
        // restart.
        BootStrap.zenvizoAccess = new ZenvizoAccessImpl();
        ZenvizoAccessImpl zenvizoAccess = (ZenvizoAccessImpl)BootStrap.zenvizoAccess;
        ZenvizoAccessImpl.putAccessibleObject("manager", instance);
    }

    // Runs after configure(). It captures the access-control context that later permission checks
    // use, starts Tomcat and publishes web services unless a fatal error was reached, and
    // registers the shutdown hook. Plugins marked to start after Zenvizo start last.
    public void endInitialize() {
        // When a logger with a supervisor log exists, the supervisor log gets its
        // post-initialization call before the web container starts.
        if (logger != null && logger.getSuperviserLog() != null) {
            logger.getSuperviserLog().postInit();
        }

        // TomcatSecurity is initialized and registered as "tomcatSecurity" before startTomcat, so
        // it is in place when web applications come up.
        tomcatSecurity.init();
        ZenvizoAccessImpl zenvizoAccess = (ZenvizoAccessImpl)BootStrap.zenvizoAccess;
        ZenvizoAccessImpl.putAccessibleObject("tomcatSecurity", tomcatSecurity);
        accessControlContext = AccessController.getContext();

        // Environment is created only here, so getEnvironment, setRuntimeEnvironment and
        // unsetEnvironment depend on endInitialize having run.
        environment = new Environment(this);

        if (!fatalErrorReached) {
            long t = System.currentTimeMillis();
            // At boot, web services are published only when startTomcat reports success. A
            // missing, disabled or failed Tomcat skips publishing.
            if (startTomcat()) {
                System.err.println("   => Tomcat started in " + (System.currentTimeMillis() - t) + " ms.");
                t = System.currentTimeMillis();
                deployedComponents.publishWebservices(deployedModules);
                System.err.println("   => Webservices published in " + (System.currentTimeMillis() - t) + " ms.");
            }
        }

        shutdownHook = new ShutdownHook(this);
        // On a fatal error the hook is run directly instead of being registered, and the process
        // exits with code 6. Otherwise the JVM runs the hook at shutdown.
        if (fatalErrorReached) {
            System.err.println("*** Fatal error in Manager, exiting !!! ***");
            shutdownHook.run();
            System.exit(6);
        }
        else {
            Runtime.getRuntime().addShutdownHook(shutdownHook);
        }

        System.err.println("=> Starting externalSystem after Zenvizo...");
        long t = System.currentTimeMillis();
        // Second externalSystem pass: only entries flagged afterStart start now, and this pass may
        // also launch the system tray.
        externalSystem(zenvizoServer, true);
        t = System.currentTimeMillis() - t;
        System.err.println("   => started in " + t + " ms");
    }

    // Starts the embedded web container when server.xml has an auto-enabled Tomcat configuration.
    // Returns true on success and false when Tomcat is absent, disabled or fails. A failure is
    // logged as "manager.tomcat-error", with the container path when the container already exists.
    private boolean startTomcat() {
        TomcatConfig tc = zenvizoServer.getTomcatConfig();
        if (tc != null && tc.getAutoEnable()) {
            try {
                // instantiate records a problem in getError instead of throwing, so the error is
                // thrown here to reach the common failure path.
                tc.instantiate();
                if (tc.getError() != null) {
                    throw tc.getError();
                }

                webContainer = new WebContainer(mObjectRegistration, tc);
                webContainer.start();

                try {
                    // Passed to Ping with "-j". Defaults to "5" and can be overridden with
                    // zenvizo.ping.to. A failed ping is printed but does not stop the start.
                    String to = "5";
                    if (System.getProperty("zenvizo.ping.to") != null) {
                        to = System.getProperty("zenvizo.ping.to");
                    }

                    String[] pingArgs = {
                        "-j", to
                    };

                    // The ping runs against the freshly started server with the timeout argument
                    // built above. Its outcome is not checked.
                    Ping ping = new Ping();
                    ping.setArgs(pingArgs);
                    ping.isAlive(false);
                }
                catch (Exception x) {
                    x.printStackTrace();
                }

                // The "manager.tomcat-started" record is written only when fill returns true. It
                // names the server and its absolute path.
                if (logRecord.fill("start", "manager.tomcat-started")) {
                    logRecord.addField("server", webContainer.getServerName());
                    logRecord.addField("path", webContainer.getAbsolutePath());
                    logWriter.print(logRecord);
                    logWriter.flush();
                }

                return true;
            }
            catch (Throwable x) {
                x.printStackTrace();
                logRecord.fill("error", "manager.tomcat-error");
                logRecord.setError(x);
                if (webContainer != null) {
                    logRecord.addField("path", webContainer.getAbsolutePath());
                }

                logWriter.print(logRecord);
                logWriter.flush();
            }
        }

        return false;
    }

    // Returns null when the zenvizo.noserver property prevented the boot, and after reset until
    // restart assigns a new instance.
    public static synchronized Manager getInstance() {
        return instance;
    }

    // Rereads server.xml, which gives null when it is unchanged, clears the message manager, and
    // forces the recognizer to reload its qualifiers. tmpZenvizoServer is left as loaded, so
    // getZenvizoServer returns it while it is non-null.
    public void reloadDE() {
        long t = System.currentTimeMillis(), totalStartTime = 0L;
        tmpZenvizoServer = null;
        try {
            tmpZenvizoServer = loadConfig();
            ((DomMessageManager)messageManager).reset();

            // Passing true makes recognizerSystem reread the qualifiers even though its repository
            // already exists. Without it, the call would return at once.
            recognizerSystem(tmpZenvizoServer, true);
        }
        catch (Exception x) {
            x.printStackTrace();
        }
    }

    // Runs both at boot and at reconfiguration. zenvizoServer == null marks the boot pass; only
    // that pass prints the per-subsystem timings. At reconfiguration loadConfig returns null when
    // server.xml is unchanged. The guarded block is then skipped, but principals, file broker,
    // resources, modules, scheduler and recognizer still run.
    public void configure() {
        long t = System.currentTimeMillis(), totalStartTime = 0L;
        tmpZenvizoServer = null;
        try {
            tmpZenvizoServer = loadConfig();
            // At boot loadConfig always returns a new object, so tmpZenvizoServer is non-null when
            // the name is taken from it. An explicit zenvizo.name system property takes precedence.
            if (System.getProperty("zenvizo.name") == null) {
                System.setProperty("zenvizo.name", tmpZenvizoServer.getName());
            }

            if (tmpZenvizoServer != null) {
                // A positive trace level is published as zenvizo.trace-level, which
                // recognizerSystem later reads back to decide on qualifier debugging.
                if (tmpZenvizoServer.getTraceLevel() > 0) {
                    System.setProperty("zenvizo.trace-level", Integer.toString(tmpZenvizoServer.getTraceLevel()));
                }
                // traceLock follows the TRACE_LOCK bit of the level, so lock and unlock stack
                // traces are printed only while that bit is set.
                if (((tmpZenvizoServer.getTraceLevel()) & ServerTrace.TRACE_LOCK) > 0) {
                    traceLock = true;
                }
                else {
                    traceLock = false;
                }
                System.err.println("TRACE-LOCK:" + traceLock + " Level:" + tmpZenvizoServer.getTraceLevel());
                // Output redirection is applied before any subsystem starts, so their startup
                // messages already go to the configured stderr file.
                setStderr(tmpZenvizoServer);


                // Plugins started before Zenvizo are started ahead of the log subsystem, so nothing
                // can be logged about them yet. Their [class, name] pairs are kept in myPluginsLog
                // and written once logSystem has created logRecord.
                ArrayList myPluginsLog = null;
                if (zenvizoServer == null) {
                    System.err.println("=> Starting externalSystem before Zenvizo...");
                    myPluginsLog = externalSystem(tmpZenvizoServer, false);
                    t = System.currentTimeMillis() - t;
                    System.err.println("   => started in " + t + " ms");
                    totalStartTime += t;
                    t = System.currentTimeMillis();
                }

                if (zenvizoServer == null) {
                    System.err.println("=> Starting logSystem...");
                }

                // logSystem must precede everything that writes logRecord or logWriter. Its
                // UpdateEvent is null when nothing changed and is handed to the management layer
                // once that exists.
                UpdateEvent logEvent = logSystem(tmpZenvizoServer);

                if (zenvizoServer == null) {
                    t = System.currentTimeMillis() - t;
                    System.err.println("   => started in " + t + " ms");
                    totalStartTime += t;
                    t = System.currentTimeMillis();
                    System.err.println("=> Starting managedObjectSystem...");
                }

                // Writes the deferred start records for the plugins started before Zenvizo. At
                // reconfiguration myPluginsLog stays null and nothing is written.
                if (logRecord != null && myPluginsLog != null) {
                    for (int i = 0; i < myPluginsLog.size(); i++) {
                        String[] tab = (String[])myPluginsLog.get(i);
                        if (logRecord.fill("start", "manager.external")) {
                            logRecord.addField("class", tab[0]);
                            if (tab[1] != null) {
                                logRecord.addField("name", tab[1]);
                            }
                            logWriter.print(logRecord);
                            logWriter.flush();
                        }
                    }
                }

                // The management registration is created on the boot pass and then receives the
                // log event, if logSystem produced one.
                managedObjectSystem(tmpZenvizoServer, logEvent);

                if (zenvizoServer == null) {
                    t = System.currentTimeMillis() - t;
                    System.err.println("   => started in " + t + " ms");
                    totalStartTime += t;
                    t = System.currentTimeMillis();
                    System.err.println("=> Starting serverTraceSystem...");
                }

                // serverTrace must exist before securitySystem and principals, which test it for
                // TRACE_CONFIG.
                serverTraceSystem(tmpZenvizoServer);

                if (zenvizoServer == null) {
                    t = System.currentTimeMillis() - t;
                    System.err.println("   => started in " + t + " ms");
                    totalStartTime += t;
                    t = System.currentTimeMillis();
                    System.err.println("=> Starting securitySystem...");
                }

                // Security runs before naming, so the policy and the RMI security manager are in
                // place when naming creates its registries.
                securitySystem(tmpZenvizoServer);

                if (zenvizoServer == null) {
                    t = System.currentTimeMillis() - t;
                    System.err.println("   => started in " + t + " ms");
                    totalStartTime += t;
                    t = System.currentTimeMillis();
                    System.err.println("=> Starting namingSystem...");
                }

                // Licensing, the file broker and the ACP uid all depend on naming: they need the
                // "rmi" registry and naming URLs created here.
                namingSystem(tmpZenvizoServer);

                if (zenvizoServer == null) {
                    t = System.currentTimeMillis() - t;
                    System.err.println("   => started in " + t + " ms");
                    totalStartTime += t;
                    t = System.currentTimeMillis();
                    System.err.println("=> Starting licenseSystem...");
                }

                if ((logger.getLogDispatcher() != null) && (!logger.getLogDispatcher().isBound())) {
                    // reestablish log dispatcher binding
                    logger.getLogDispatcher().bind(namingManager.getRegistryPort("rmi"));
                }

                // licenseSystem needs both naming and logging. On failure it sets
                // fatalErrorReached, and the following check leaves configure without starting
                // servers, resources or modules.
                licenseSystem(tmpZenvizoServer);

                if (fatalErrorReached) {
                    return;
                }

                if (zenvizoServer == null) {
                    t = System.currentTimeMillis() - t;
                    System.err.println("   => started in " + t + " ms");
                    totalStartTime += t;
                    t = System.currentTimeMillis();
                    System.err.println("=> Starting serversSystem...");
                }

                // Starts, replaces or keeps the ACP protocol server according to the candidate
                // configuration.
                serversSystem(tmpZenvizoServer);

                if (zenvizoServer == null) {
                    t = System.currentTimeMillis() - t;
                    System.err.println("   => started in " + t + " ms");
                    totalStartTime += t;
                    t = System.currentTimeMillis();
                    System.err.println("=> Starting principals...");
                }
            }

            // principals.xml has its own modification check, so it is examined on every pass, even
            // when server.xml is unchanged.
            principals();

            if (zenvizoServer == null) {
                t = System.currentTimeMillis() - t;
                System.err.println("   => started in " + t + " ms");
                totalStartTime += t;
                t = System.currentTimeMillis();
                System.err.println("=> Starting fileBrokerSystem...");
            }

            // fileBrokerSystem returns at once for a null configuration, which is what an
            // unchanged server.xml produces.
            fileBrokerSystem(tmpZenvizoServer);

            if (zenvizoServer == null) {
                t = System.currentTimeMillis() - t;
                System.err.println("   => started in " + t + " ms");
                totalStartTime += t;
                t = System.currentTimeMillis();
            }
            if (zenvizoServer == null) {
                System.err.println("=> Starting manageResources...");
            }

            // Resources must be loaded before the BPM tables are created and before modules
            // deploy, since both take connections from DeployedResources.
            manageResources(tmpZenvizoServer);


            {   //to create tables!
                // Storage.create runs on every pass with a connection from the BPM repository that
                // manageResources set up.
                new Storage(getBpmRepository().getConnection()).create();
            }

            if (zenvizoServer == null) {
                t = System.currentTimeMillis() - t;
                System.err.println("   => started in " + t + " ms");
                totalStartTime += t;
                t = System.currentTimeMillis();
                System.err.println("=> Starting manageDeployedModules...");
            }

            // Runs on every pass and reloads components even when modules.xml is unchanged.
            manageDeployedModules();

            if (zenvizoServer == null) {
                t = System.currentTimeMillis() - t;
                System.err.println("   => started in " + t + " ms");
                totalStartTime += t;
                t = System.currentTimeMillis();
                System.err.println("=> Starting quartzSystem...");
            }

            // Also runs with a null configuration. In that case the scheduler definition of the
            // active configuration is rechecked against its file.
            quartzSystem(tmpZenvizoServer);

            if (zenvizoServer == null) {
                t = System.currentTimeMillis() - t;
                System.err.println("   => started in " + t + " ms");
                totalStartTime += t;
                t = System.currentTimeMillis();
                System.err.println("=> Starting recognizerSystem...");
            }

            // Without forcing, recognizerSystem returns at once once its repository exists, so
            // after the first pass only reloadDE refreshes the qualifiers.
            recognizerSystem(tmpZenvizoServer, false);

            if (zenvizoServer == null) {
                t = System.currentTimeMillis() - t;
                System.err.println("   => started in " + t + " ms");
                totalStartTime += t;
                t = System.currentTimeMillis();
            }

            // with server.xml unchanged, the running print definition is checked again, so one
            // saved by the printer bean (mgmt/Printer) is applied
            if (tmpZenvizoServer != null || zenvizoServer != null) {
                System.err.println("=> Starting printerSystem...");
                printerSystem(tmpZenvizoServer != null ? tmpZenvizoServer : zenvizoServer);
                if (zenvizoServer == null) {
                    t = System.currentTimeMillis() - t;
                    System.err.println("   => started in " + t + " ms");
                    totalStartTime += t;
                    t = System.currentTimeMillis();
                }
            }

            // Each pass builds a new ZenvizoSecurityAccess, configured with null, and replaces the
            // previous one.
            zenvizoSecurityAccess = new ZenvizoSecurityAccess();
            zenvizoSecurityAccess.configure(null);

            // On reconfiguration, web services are republished here. At boot this happens in
            // endInitialize, after Tomcat has started.
            if (zenvizoServer != null) {
                deployedComponents.publishWebservices(deployedModules);
            }

            // The total is printed on passes where server.xml was loaded. Only the boot pass adds
            // timings, so on a reconfiguration it prints 0.
            if (tmpZenvizoServer != null) {
                System.err.println("=> Zenvizo started in " + totalStartTime + " ms");
            }
        }
        catch (Exception x) {
            System.err.println("Manager got error in configure: ===========================");
            x.printStackTrace();

            if (logWriter != null) {
                logRecord.fill("fatal-error", "manager.config-error");
                logRecord.setError(x);
                logWriter.print(logRecord);
                logWriter.flush();
            }
            else {
                x.printStackTrace();
            }

            // After a successful boot, a configuration error leaves the server running on its old
            // state when modules are present and resources were already loaded once. Any error
            // during the boot pass ends the process with code 4.
            if (zenvizoServer != null && deployedModules != null && !deployedResources.getFirst()) {
                System.err.println("Manager returns...");
                return;
            }

            System.err.println("Manager performs a System.exit(4)...");
            System.exit(4);
        }

        // The new configuration becomes active only after every subsystem has accepted it. Until
        // then getZenvizoServer returns tmpZenvizoServer, so subsystems read the candidate
        // configuration while the old one stays in zenvizoServer for comparison.
        if (tmpZenvizoServer != null) {
            zenvizoServer = tmpZenvizoServer;
            tmpZenvizoServer = null;
        }

        // After the swap, one "manager.modules-ready" record lists every deployed server object,
        // resource adapter, data source and JMS resource by key.
        if (logRecord.fill("start", "manager.modules-ready")) {
            Iterator it = deployedComponents.serverObjectsKeys();
            while (it.hasNext()) {
                logRecord.addField("server-object", (String)it.next());
            }
            it = deployedComponents.connectorsKeys();
            while (it.hasNext()) {
                logRecord.addField("resource-adapter", (String)it.next());
            }
            it = deployedResources.dataSourcesKeys();
            while (it.hasNext()) {
                logRecord.addField("data-source", (String)it.next());
            }
            it = deployedResources.jmsResourcesKeys();
            while (it.hasNext()) {
                logRecord.addField("jms-resource", (String)it.next());
            }
            logWriter.print(logRecord);
            logWriter.flush();
        }

        // protocol index 2: rmi
        if (namingManager.hasBindings(NamingManager.RMI) &&
            logRecord.fill("start", "adapter.ready")) {
            logRecord.addField("type", "rmi-jrmp");
            logRecord.addField("port", Integer.toString(namingManager.getRegistryPort("rmi")));

            Map bounds = namingManager.getBounds(NamingManager.RMI);
            Iterator it = bounds.keySet().iterator();
            while (it.hasNext()) {
                logRecord.addField("bound", (String)it.next());
            }

            // The RMI record also lists the ACP bindings as "bound" fields, so one record covers
            // both protocols.
            bounds = namingManager.getBounds(NamingManager.ACP);
            it = bounds.keySet().iterator();
            while (it.hasNext()) {
                logRecord.addField("bound", (String)it.next());
            }
            logWriter.print(logRecord);
            logWriter.flush();
        }

        // protocol index 4: iiop
        if (namingManager.hasBindings(NamingManager.COS) &&
            logRecord.fill("start", "adapter.ready")) {
            logRecord.addField("type", "iiop");
            Map bounds = namingManager.getBounds(NamingManager.COS);
            try {
                // The IIOP port is parsed from the CosNaming URL. If parsing fails, the record is
                // written without a port.
                URLParser parsed = new URLParser(namingManager.getCosNamingUrl());
                int port = parsed.getPort();
                logRecord.addField("port", Integer.toString(port));
            }
            catch (Exception x) {
            }

            Iterator it = bounds.keySet().iterator();
            while (it.hasNext()) {
                logRecord.addField("bound", (String)it.next());
            }
            logWriter.print(logRecord);
            logWriter.flush();
        }

        // The message-driven record is written only when at least one MDBPool exists in the pool
        // manager. Each such pool adds its key as a "ready" field.
        if (logRecord.fill("start", "adapter.ready")) {
            Object p;
            logRecord.addField("type", "mdb");
            boolean ok = false;
            Iterator it = poolManager.iterator();
            while (it.hasNext()) {
                p = it.next();
                if (p instanceof MDBPool) {
                    ok = true;
                    logRecord.addField("ready", ((MDBPool)p).getKey().toString());
                }
            }

            if (ok) {
                logWriter.print(logRecord);
                logWriter.flush();
            }
        }

        // Printed once per Manager. Reconfiguration passes find bootSequence false and skip these
        // lines.
        if (bootSequence) {
            bootSequence = false;

            TomcatConfig tc = zenvizoServer.getTomcatConfig();
            if (tc != null && tc.getAutoEnable()) {
                System.out.println("=> Starting Jakarta-Tomcat...");
            }

            System.out.println("All subsystems started!");
            System.out.println("Zenvizo EJB Server started successfully...");
        }
    }

    // Before endInitialize captures the access-control context, no check is made. After that, the
    // caller needs SystemPermission.GET_MANAGER, and the lookup itself is left to
    // DeployedComponents.
    public RtServerObject getRtServerObject(String name) throws NoSuchObjectException {
        if (accessControlContext != null) {
            accessControlContext.checkPermission(SystemPermission.GET_MANAGER);
        }

        return deployedComponents.getRtServerObject(name);
    }

    String getMappedCall(String name) {
        return deployedComponents.getMappedCall(name);
    }

    public void updateConnector(RtConnector old) throws Exception {
        deployedComponents.reloadConnector(old);
    }

    public RtJar updateJar(RtJar old) throws Exception {
        return deployedComponents.reloadJar(old);
    }

    public void updateEnterpriseApplication(EnterpriseApplication old, EnterpriseApplication upd) throws Exception {
        deployedComponents.reloadEnterpriseApplication(old, upd);
    }

    // Adds the runtime object to the deployed components under the config write lock. For a Bean,
    // it also binds the object on all protocols, using the ACP uid as its location. The method
    // returns true whenever it returns.
    public boolean enableServerObject(RtServerObject rtso) {
        String jndi = rtso.getJndiName();
        configLock.lock(LockMode.Write);
        traceLock(LockMode.Write);
        boolean ret = true;
        if (!deployedComponents.addComponent(rtso)) {
            try {
                configLock.unlock(LockMode.Write);
                traceUnlock(LockMode.Write);
            }
            catch (LockNotHeldException x) {
            }
        }

        ServerObject so = rtso.getServerObject();
        if (so instanceof Bean) {
            String uid = getUid("acp");
            namingManager.bindAllProto(rtso, uid);
        }

        try {
            configLock.unlock(LockMode.Write);
            traceUnlock(LockMode.Write);
        }
        catch (LockNotHeldException x) {
        }

        return ret;
    }

    // The JNDI name is read before the component is removed, so bean bindings can still be dropped
    // by name once the component is gone.
    public boolean disableServerObject(RtServerObject rtso) {
        String jndi = rtso.getJndiName();
        boolean ret = true;
        configLock.lock(LockMode.Write);
        traceLock(LockMode.Write);
        if (!deployedComponents.removeComponent(rtso)) {
            try {
                configLock.unlock(LockMode.Write);
                traceUnlock(LockMode.Write);
            }
            catch (LockNotHeldException x) {
            }
        }

        ServerObject so = rtso.getServerObject();
        if (so instanceof Bean) {
            namingManager.unbindAllProto(jndi);
        }

        try {
            configLock.unlock(LockMode.Write);
            traceUnlock(LockMode.Write);
        }
        catch (LockNotHeldException x) {
        }

        return ret;
    }

    // Unlike the other enable methods, the unlock sits in a finally block. An exception from
    // addResource therefore reaches the caller with the lock already released. The method returns
    // addResource's result.
    public boolean enableJdbcDataSource(JdbcSource jdbc) throws Exception {
        configLock.lock(LockMode.Write);
        traceLock(LockMode.Write);

        boolean ret = false;
        try {
            ret = deployedResources.addResource(jdbc);
        }
        finally {
            try {
                configLock.unlock(LockMode.Write);
                traceUnlock(LockMode.Write);
            }
            catch (LockNotHeldException x) {
            }
        }

        return ret;
    }

    // Returns removeResource's result. The write lock keeps the removal from interleaving with
    // other configuration changes.
    public boolean disableJdbcDataSource(JdbcSource jdbc) {
        configLock.lock(LockMode.Write);
        traceLock(LockMode.Write);
        boolean ret = deployedResources.removeResource(jdbc);
        try {
            configLock.unlock(LockMode.Write);
            traceUnlock(LockMode.Write);
        }
        catch (LockNotHeldException x) {
        }
        return ret;
    }

    // Returns true whatever addComponent reports. The write lock serializes the change with the
    // other enable and disable calls.
    public boolean enableConnector(RtConnector rc) {
        configLock.lock(LockMode.Write);
        traceLock(LockMode.Write);
        deployedComponents.addComponent(rc);
        try {
            configLock.unlock(LockMode.Write);
            traceUnlock(LockMode.Write);
        }
        catch (LockNotHeldException x) {
        }
        return true;
    }

    public boolean disableConnector(RtConnector rc) {
        configLock.lock(LockMode.Write);
        traceLock(LockMode.Write);
        deployedComponents.removeComponent(rc);
        try {
            configLock.unlock(LockMode.Write);
            traceUnlock(LockMode.Write);
        }
        catch (LockNotHeldException x) {
        }
        return true;
    }

    // JMS resources are toggled without taking configLock in this class.
    public void enableJmsResource(Jms jms, String name) throws Exception {
        deployedResources.toggleJmsResource(jms, name, true);
    }

    public void disableJmsResource(Jms jms, String name) throws Exception {
        deployedResources.toggleJmsResource(jms, name, false);
    }

    // Only ACP has execution ids: the ACP uid followed by the text getUniqueExecutionId builds.
    // Any other protocol gives null.
    String getExecutionId(String proto) {
        if ("acp".equals(proto)) {
            StringBuffer sb = new StringBuffer(getUid(proto));
            sb.append(getUniqueExecutionId());
            return sb.toString();
        }
        else {
            return null;
        }
    }

    // The ACP and RMI uids are computed on first use and cached in their fields, so later calls
    // return the first value. The IIOP URL is asked of the naming manager on every call. Unknown
    // protocols give null.
    public String getUid(String proto) {
        if ("acp".equals(proto)) {
            if (acpUid == null) {
                acpUid = createAcpUid(getZenvizoServer());
            }
            return acpUid;
        }
        else if ("rmi".equals(proto)) {
            if (rmiUid == null) {
                rmiUid = namingManager.getRmiNamingUrl();
            }
            return rmiUid;
        }
        else if ("iiop".equals(proto)) {
            return namingManager.getCosNamingUrl();
        }
        else {
            return null;
        }
    }

    private String createAcpUid(ZenvizoServer jbsrv) {
        StringBuffer sb = new StringBuffer("acp://");
        String host = getNode();
        ServerConfig srv = jbsrv.getAcpServerConfig();
        if (srv != null) {
            String portNumber = null;
            ConfigProperty[] cp = srv.getConfigProperty();
            for (int j = 0; j < cp.length; j++) {
                if ("portNumber".equals(cp[j].getConfigPropertyName())) {
                    portNumber = (String)cp[j].getConfigPropertyValue();
                    break;
                }
            }

            if (portNumber == null) {
                throw new IllegalArgumentException("portNumber");
            }

            sb.append(host).append(':');
            sb.append(portNumber);
            sb.append("/");
            return sb.toString();
        }
        else {
            return null;
        }
    }

    // Builds ten bytes: the current time in milliseconds, big-endian over eight bytes, then
    // count's high and low bytes. For example, count 300 adds 0x01 and 0x2C.
    // BinaryHex.convertReverse turns the array into the returned text.
    String getUniqueExecutionId() {
        byte[] eid = new byte[10];
        int offset = 0;

        long time = System.currentTimeMillis();

        for (int j = 7; j >= 0; j--) {
            eid[offset++] = (byte)(int)(time >>> (j * 8));
        }

        // count is read and advanced under countLock and wraps from Short.MAX_VALUE to 0. Ids made
        // in the same millisecond therefore differ unless more than 32768 are made within it.
        synchronized (countLock) {
            eid[offset++] = (byte)(count >>> 8);
            eid[offset++] = (byte)(count & 0xff);
            if (count == Short.MAX_VALUE) {
                count = 0;
            }
            else {
                count++;
            }
        }

        return (String)BinaryHex.convertReverse(eid);
    }

    // populate runs while holding rt's monitor, so two threads cannot populate the same runtime
    // object at once. The returned Context is used outside that monitor.
    Context getEnvironment(RtServerObject rt) {
        Context ctx;
        synchronized (rt) {
            ctx = environment.populate(rt);
        }
        return ctx;
    }

    Context setRuntimeEnvironment(Context ctx, RtServerObject rt) {
        return environment.setRuntime(ctx, rt);
    }

    void unsetEnvironment() {
        environment.unset();
    }

    public RtConnector getConnector(String name) {
        return deployedComponents.getConnector(name);
    }

    RtConnector getRtConnector(ManagedConnectionFactory f) {
        return deployedComponents.getRtConnector(f);
    }

    public DeployedResources getDeployedResources() {
        return deployedResources;
    }

    public DeployedComponents getDeployedComponents() {
        return deployedComponents;
    }

    public String requestLicense() throws LicenseException {
        return deployedComponents.requestLicense();
    }

    public void freeLicense(String lic) {
        deployedComponents.freeLicense(lic);
    }

    public WebsvcsSrv configureWebsvcsSrv() {
        return deployedComponents.configureWebsvcsSrv();
    }

    public Iterator serverObjectsKeys() {
        return deployedComponents.serverObjectsKeys();
    }

    public Iterator connectorsKeys() {
        return deployedComponents.connectorsKeys();
    }

    public Iterator dataSourcesKeys() {
        return deployedResources.dataSourcesKeys();
    }

    public Iterator jmsResourcesKeys() {
        return deployedResources.jmsResourcesKeys();
    }

    public Object getJdbcDataSource(String name) {
        return deployedResources.getJdbcDataSource(name);
    }

    public Object getJms(String name) {
        return deployedResources.getJms(name);
    }

    // args holds, in order, the handle, the protocol name, the ExecutionContext and the
    // RtServerObject. The pool is chosen by the kind of server object, created on first use and
    // asked for a container. On success, the context receives the container's execution id. A null
    // container or an IllegalStateException from the pool ends in NoSuchObjectException, with the
    // exception message after a colon when there was one.
    Object getSession(Object[] args) throws Exception {
        String errorString = null;
        Object name = args[0];
        ServerPool pool = null;
        StringBuffer sb = null;
        ExecutionContext executionContext = (ExecutionContext)args[2];
        String jndiName = executionContext.getService();
        RtServerObject rtso = (RtServerObject)args[3];
        ServerObject ap = rtso.getServerObject();
        // TRACE_MANAGER collects an XML-like record of the lookup, written under
        // "manager-getsession".
        if (serverTrace.isEnabled(ServerTrace.TRACE_MANAGER)) {
            sb = new StringBuffer("\t<handle>");
            sb.append(name.toString()).append("</handle>").append(newLine);
            sb.append("<name>").append(jndiName).append("</name>").append(newLine);
            sb.append("\t<protocol>").append((String)args[1]).append("</protocol>").append(newLine);
            sb.append("\t<handler>").append(Container.HANDLER_NAME[Container.getHandlerType(name) + 1]).append("</handler>").append(newLine);          
        }

        Object session = null;
        // Every Service shares the "jb-service" pool created in initialize, so no pool is created
        // on this path.
        if (ap instanceof Service) {
            pool = (ServerPool)poolManager.get("jb-service");
            try {
                session = pool.getSession(args);
            }
            catch (IllegalStateException x) {
                errorString = x.getMessage();
                x.printStackTrace();
            }

            if (sb != null) {
                if (session != null) {
                    sb.append("\t<service>").append(session.toString());
                    sb.append("</service>").append(newLine);
                }
                else {
                    sb.append("\t<service></service>").append(newLine);
                }
                serverTrace.trace("manager-getsession", sb.toString());
            }

            if (session != null) {
                // The execution id comes from the container, so the caller's context reports the
                // id of the container serving this call.
                executionContext.setExecutionId(((Container)session).getExecutionId());
                return session;
            }
        }
        else if (ap instanceof Session) {
            // Lookup and creation happen under this Manager's monitor, so two first requests for
            // one JNDI name cannot each create and register a pool. The pool's getSession call
            // runs outside the monitor.
            synchronized (this) {
                // Stateless beans get a StatelessBeanPool built from the JNDI name; every other
                // session type gets a StatefulBeanPool tied to this Manager. Both are keyed by the
                // JNDI name.
                if ("Stateless".equals(((Session)ap).getSessionType())) {
                    pool = (ServerPool)poolManager.get(jndiName);
                    if (pool == null) {
                        pool = new StatelessBeanPool(jndiName);
                        pool.setRtServerObject(rtso);
                        poolManager.put(jndiName, pool);
                    }
                }
                else {
                    pool = (ServerPool)poolManager.get(jndiName);
                    if (pool == null) {
                        pool = new StatefulBeanPool(this);
                        pool.setRtServerObject(rtso);
                        poolManager.put(jndiName, pool);
                    }
                }
            }

            try {
                session = pool.getSession(args);
            }
            catch (IllegalStateException x) {
                errorString = x.getMessage();
                x.printStackTrace();
            }

            if (sb != null) {
                if ("Stateless".equals(((Session)ap).getSessionType())) {
                    if (session != null) {
                        sb.append("\t<stateless>");
                        sb.append(session.toString());
                        sb.append("</stateless>").append(newLine);
                    }
                    else {
                        sb.append("\t<stateless></stateless>").append(newLine);
                    }
                }
                else {
                    if (session != null) {
                        sb.append("\t<stateful>");
                        sb.append(session.toString());
                        sb.append("</stateful>").append(newLine);
                    }
                    else {
                        sb.append("\t<stateful></stateful>").append(newLine);
                    }
                }
                serverTrace.trace("manager-getsession", sb.toString());
            }

            if (session != null) {
                executionContext.setExecutionId(((Container)session).getExecutionId());
                return session;
            }
        }
        else if (ap instanceof Entity) {
            synchronized (this) {
                // HANDLER_ENTITY uses a separate pool keyed "*ready*" + jndi name, so both kinds
                // of entity pool can exist for one bean.
                if (Container.getHandlerType(name) == Container.HANDLER_ENTITY) {
                    StringBuffer readyName = new StringBuffer("*ready*");
                    readyName.append(jndiName);
                    pool = (ServerPool)poolManager.get(readyName.toString());
                    if (pool == null) {
                        pool = new ReadyEntityBeanPool(this);
                        pool.setRtServerObject(rtso);
                        poolManager.put(readyName.toString(), pool);
                    }
                }
                else {
                    // Entity handles of any other type share the pool registered under the plain
                    // JNDI name.
                    pool = (ServerPool)poolManager.get(jndiName);
                    if (pool == null) {
                        pool = new EntityBeanPool(jndiName);
                        pool.setRtServerObject(rtso);
                        poolManager.put(jndiName, pool);
                    }
                }
            }

            try {
                session = pool.getSession(args);
            }
            catch (IllegalStateException x) {
                errorString = x.getMessage();
                x.printStackTrace();
            }

            if (sb != null) {
                if (session != null) {
                    sb.append("\t<entity>").append(session.toString());
                    sb.append("</entity>").append(newLine);
                }
                else {
                    sb.append("\t<entity></entity>").append(newLine);
                }
                serverTrace.trace("manager-getsession", sb.toString());
            }

            if (session != null) {
                executionContext.setExecutionId(((Container)session).getExecutionId());
                return session;
            }
        }
        else if (ap instanceof MessageDriven) {
            // Message-driven beans get a MessageEndpointPool, keyed by JNDI name like the session
            // pools.
            synchronized (this) {
                pool = (ServerPool)poolManager.get(jndiName);
                if (pool == null) {
                    pool = new MessageEndpointPool(this);
                    pool.setRtServerObject(rtso);
                    poolManager.put(jndiName, pool);
                }
            }

            try {
                session = pool.getSession(args);
            }
            catch (IllegalStateException x) {
                errorString = x.getMessage();
                x.printStackTrace();
            }

            if (sb != null) {
                if (session != null) {
                    sb.append("\t<entity>").append(session.toString());
                    sb.append("</entity>").append(newLine);
                }
                else {
                    sb.append("\t<entity></entity>").append(newLine);
                }
                serverTrace.trace("manager-getsession", sb.toString());
            }

            if (session != null) {
                executionContext.setExecutionId(((Container)session).getExecutionId());
                return session;
            }
        }

        if (errorString != null) {
            throw new NoSuchObjectException(name.toString() + ":"  + errorString);
        }
        else {
            throw new NoSuchObjectException(name.toString());
        }
    }

    public AbstractPool getPool(Object which) {
        return poolManager.get(which);
    }


    // The candidate configuration wins while one is pending. Subsystems called from configure thus
    // read the new settings while zenvizoServer still holds the old ones for comparison.
    public ZenvizoServer getZenvizoServer() {
        ZenvizoServer js = null;
        if (tmpZenvizoServer != null) {
            js = tmpZenvizoServer;
        }
        else {
            js = zenvizoServer;
        }

        return js;
    }


    // Taking the read lock makes this wait while a writer, such as enableServerObject, holds
    // configLock.
    public DeployedModules getDeployedModules() {
        DeployedModules dm = null;
        configLock.lock(LockMode.Read);
        traceLock(LockMode.Read);
        dm = deployedModules;
        try {
            configLock.unlock(LockMode.Read);
            traceUnlock(LockMode.Read);
        }
        catch (LockNotHeldException x) {
        }
        return dm;
    }

    // At boot zenvizoServer is still null, so the name comes from the candidate configuration.
    public String getDomainName() {
        if (zenvizoServer != null) {
            return zenvizoServer.getDomainName();
        }
        else {
            return getZenvizoServer().getDomainName();
        }
    }

    public String getServerName() {
        if (zenvizoServer != null) {
            return zenvizoServer.getName();
        }
        else {
            return getZenvizoServer().getName();
        }
    }

    public ObjectName getServerObjectName() {
        if (zenvizoServer != null) {
            return zenvizoServer.getObjectName("server");
        }
        else {
            return getZenvizoServer().getObjectName("server");
        }
    }

    // Returns null when the current thread's execution context has no container, or when the
    // lookup or cast fails in any way.
    public ExecutionContext getExecutionContext() {
        ExecutionThreadContext ctx = poolManager.getExecutionThreadContext();
        try {
            Object cont = ctx.getContainer();
            return ((Container)cont).getExecutionContext();
        }
        catch (Exception x) {
            return null;
        }
    }

    // The local host name is resolved once inside doPrivileged, so only this code's own
    // permissions are checked, and it is then cached in node. A failed lookup leaves node null and
    // throws SecurityException, so the next call tries again.
    public String getNode() {
        if (node != null) {
            return node;
        }

        try {
            node = (String)AccessController.doPrivileged(
                new PrivilegedExceptionAction() {
                    public Object run() throws Exception {
                        InetAddress addr = InetAddress.getLocalHost();
                        return addr.getHostName();
                    }
                }
            );
        }
        catch (Exception ex) {
        }

        if (node == null) {
            throw new SecurityException("SocketPermission resolve");
        }

        return node;
    }

    public Principals getPrincipals() {
        return principals;
    }

    public ServerTrace getServerTrace() {
        return serverTrace;
    }

    public PrintWriter getLogWriter() {
        return logWriter;
    }

    // Each call builds a fresh LogRecord by class name, so callers do not share the Manager's own
    // logRecord. A failure becomes an IllegalStateException.
    public LogRecord getLogRecord() {
        try {
            return (LogRecord)Class.forName("zenvizo.util.LogRecord").newInstance();
        }
        catch (Exception x) {
            throw new IllegalStateException(x.toString());
        }
    }

    public Logger getLogger() {
        return logger;
    }

    public ServerTxManagerImpl getServerTxManager() {
        return serverTxManager;
    }

    public TransactionManagerImpl getTransactionManager() {
        return transactionManager;
    }

    public TxProxy getTxProxy() {
        return txProxy;
    }

    Repository getRepository() {
        return deployedResources.getRepository();
    }

    BpmRepository getBpmRepository() {
        return deployedResources.getBpmRepository();
    }

    public ServerPoolManager getPoolManager() {
        return poolManager;
    }

    public MObjectRegistration getMObjectRegistration() {
        return mObjectRegistration;
    }

    public String getZenvizoHome() {
        return zenvizoHome;
    }

    // Returns the LockSet registered under the name, creating and registering one on first
    // request. Holding the map's monitor means two first requests for one name receive the same
    // object.
    public LockSet getLock(String what) {
        synchronized (locks) {
            LockSet lock = (LockSet)locks.get(what);
            if (lock == null) {
                lock = lockSetFactory.create();
                locks.put(what, lock);
            }

            return lock;
        }
    }

    void setSubject(Subject s) {
        poolManager.setSubject(s);
    }

    Subject getSubject() {
        return poolManager.getSubject();
    }

    void removeSubject() {
        poolManager.removeSubject();
    }

    public ExecutionThreadContext getExecutionThreadContextByResource(Object res) {
        return poolManager.getExecutionThreadContextByResource(res);
    }

    public ExecutionThreadContext getExecutionThreadContext() {
        return poolManager.getExecutionThreadContext();
    }

    public ExecutionThreadContext getExecutionThreadContext(Object appli) {
        return poolManager.getExecutionThreadContext(appli);
    }

    public Connection getConnection() throws SQLException {
        return deployedResources.getRepositoryConnection();
    }

    public Connection getBpmConnection() throws SQLException {
        return deployedResources.getBpmConnection();
    }

    public Connection getConnection(String name) throws SQLException {
        return deployedResources.getRepositoryConnection(name);
    }

    public String getGenericUser(String type) {
        return genericIdentities.getGenericUser(type);
    }

    public String getGenericPassword(String type) {
        return genericIdentities.getGenericPassword(type);
    }

    Iterator dataSources() {
        return deployedResources.dataSources();
    }

    NamingManager getNamingManager() {
        return namingManager;
    }

    public int getRegistryPort(String type) {
        return namingManager.getRegistryPort(type);
    }

    String getRmiNamingUrl() {
        return namingManager.getRmiNamingUrl();
    }

    public String getCosNamingUrl() {
        return namingManager.getCosNamingUrl();
    }

    public void unbindAllProto(LogRecord lr, boolean doLog) {
        namingManager.unbindAllProto(lr, doLog);
    }

    public String getLicenseServerUrl() {
        return licenseServerUrl;
    }

    public void setLicenseServerUrl(String url) {
        licenseServerUrl = url;
    }

    public String getLicenseCategory() {
        return getZenvizoServer().getLicenseCategory();
    }

    public Iterator serverObjects() {
        return deployedComponents.serverObjects();
    }

    // With a temporary license (temporaryLicense zero or more) the check is skipped. Otherwise any
    // failure from devLicense is printed and rethrown as zenvizo.manager.LicenseException with the
    // same message.
    public void checkDevLicense(ServerObject so) throws zenvizo.manager.LicenseException {
        if (temporaryLicense >= 0) {
            return;
        }
        try {
            devLicense.check(so);
        }
        catch (Exception x) {
            System.err.println("DevLicense: " + x.toString());
            throw new zenvizo.manager.LicenseException(x.getMessage());
        }
    }

    // When lock tracing is on, each lock or unlock prints a stack trace labelled with the action
    // and mode, such as "LOCK   WRITE", to stderr, showing which caller took the lock. Nothing is
    // thrown.
    void traceLock(LockMode lm) {
        if (!traceLock) {
            return;
        }
        String type = "WRITE";
        if (lm == LockMode.Read) {
            type = "READ";
        }
        new Exception("LOCK" + "   " + type).printStackTrace();
    }

    void traceUnlock(LockMode lm) {
        if (!traceLock) {
            return;
        }
        String type = "WRITE";
        if (lm == LockMode.Read) {
            type = "READ";
        }
        new Exception("UNLOCK" + " " + type).printStackTrace();
    }

    public String getLicenseProperty() {
        String cat = getZenvizoServer().getLicenseCategory();
        LicenseConfig lc = getZenvizoServer().getLicenseConfig();
        String url = null;
        if (lc != null) {
            url = lc.getJndiName();
        }

        StringBuffer sb = new StringBuffer();
        if (url != null) {
            sb.append(url);
        }
        if (cat != null && cat.length() > 0) {
            sb.append(cat);
        }

        if (sb.length() > 0) {
            return sb.toString();
        }
        return null;
    }

    // On the boot pass, server.xml is always parsed. Later it is parsed only when its modification
    // time is newer than the active configuration's load time, after a "manager.reconfigure"
    // record is written. Otherwise null signals that nothing changed.
    private ZenvizoServer loadConfig() throws Exception {
        StringBuffer sb = new StringBuffer(zenvizoHome);
        sb.append(File.separatorChar).append("conf");
        sb.append(File.separatorChar).append("server.xml");
        String path = sb.toString();
        if (zenvizoServer == null) {
            return ZenvizoServer.create(path);
        }
        else if (DeployDescriptor.lastModified(path) > zenvizoServer.getLoadTime()) {
            if (logRecord.fill("start", "manager.reconfigure")) {
                logWriter.print(logRecord);
                logWriter.flush();
            }
            return ZenvizoServer.create(path);
        }
        else {
            return null;
        }
    }

    // Redirects System.out and System.err to the file named by the stderr setting, resolved
    // against zenvizo.base when relative. Nothing is changed when the configured fail-over file
    // exists and is auto-enabled.
    private void setStderr(ZenvizoServer jbsrv) {
        if (jbsrv.getFailOverConfig() != null) {
            File fp = new File(jbsrv.getFailOverConfig());
            if (!fp.isAbsolute()) {
                StringBuffer sb = new StringBuffer(System.getProperty("zenvizo.base"));
                sb.append("/").append(jbsrv.getFailOverConfig());
                fp = new File(sb.toString().replace('/', File.separatorChar));
            }
            // A fail-over path that does not exist returns at once, so neither redirection nor
            // restoration happens on that pass.
            if (!fp.exists()) {
                return;
            }
            else {
                try {
                    FailOverConfig foc = (FailOverConfig)FastObjectLoader.load(fp.getAbsolutePath());
                    if (foc.getAutoEnable()) {
                        return;
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (jbsrv.getStderr() != null && jbsrv.getStderr().length() > 0) {
            // redirect stdout/stderr at startup or when the configured file changed,
            // the previous file is kept as a backup

            if (zenvizoServer == null || !jbsrv.getStderr().equals(zenvizoServer.getStderr())) {
                String s = null;
                try {
                    s = jbsrv.getStderr().replace('/', File.separatorChar);
                    File fp = new File(s);
                    if (!fp.isAbsolute()) {
                        s = zenvizoHome + "/" + s;
                        s = s.replace('/', File.separatorChar);
                    }
                    fp = new File(s);
                    File dir;
                    String name;
                    // An existing file is first copied to a backup in the same directory, whose
                    // name has dots turned into underscores plus ".bak"; for example, out.log
                    // becomes out_log.bak. The FileOutputStream then truncates the original.
                    if (fp.exists()) {
                        dir = fp.getParentFile();
                        name = fp.getName();
                        name = name.replace('.', '_') + ".bak";
                        FileUtility.CopyFile(fp, new File(dir, name));
                    }

                    fp.createNewFile();
                    PrintStream ps = new PrintStream(new FileOutputStream(s));
                    // Both streams share one PrintStream without autoflush. The previous redirect
                    // file is closed only after the switch, so the system streams never point at a
                    // closed file.
                    System.setOut(ps);
                    System.setErr(ps);
                    if (stderrFile != null) {
                        stderrFile.close();
                    }
                    stderrFile = ps;
                }
                catch (Exception e) {
                    System.err.println("Error creating " + s + ":");
                    e.printStackTrace();
                }
            }
        }

        // When the stderr setting is dropped on reconfiguration, the streams captured at
        // construction are restored and the redirect file is closed.
        if (jbsrv.getStderr() == null && zenvizoServer != null &&
            zenvizoServer.getStderr() != null) {
            // reconfigure to default
            try {
                System.setOut(standardStdout);
                System.setErr(standardStderr);
                if (stderrFile != null) {
                    stderrFile.close();
                    stderrFile = null;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Creates the server Logger on the first call and reconfigures it on later calls. It returns a
    // CREATED or UPDATED event for the management layer, or null when reconfigure reports no
    // change; in that case the candidate keeps the active log configuration. The first call also
    // writes a start record with JVM, OS, network, class path and version details.
    private UpdateEvent logSystem(ZenvizoServer jbsrv) {
        UpdateEvent logEvent = null;

        if (logger == null) {
            logger = new Logger(jbsrv.getLogConfig(), getDomainName(), getServerName(), 1);
            logWriter = logger.getLogWriter();
            LogRecord.configure(logger);
            ObjectName son = getServerObjectName();
            logEvent = new UpdateEvent(son, jbsrv.getLogConfig(),
                                       UpdateEvent.CREATED, null);
            System.out.println("Log subsystem started!");
        }
        else {
            if (logger.reconfigure(jbsrv.getLogConfig())) {
                LogRecord.configure(logger);
                ObjectName son = getServerObjectName();
                logEvent = new UpdateEvent(son, jbsrv.getLogConfig(),
                                           UpdateEvent.UPDATED, null);
            }
            else {
                jbsrv.setLogConfig(zenvizoServer.getLogConfig());
            }
        }

        Properties prop = null;
        try {
            // version.properties is optional. If the resource is missing, the load throws, the
            // exception is swallowed, the properties stay empty and no version line is printed.
            InputStream in = getClass().getClassLoader().getResourceAsStream("zenvizo/server/version.properties");
            prop = new Properties();
            prop.load(in);
            in.close();
        }
        catch (Throwable t) {
        }

        if (prop != null && prop.getProperty("version") != null) {
            System.out.println("Zenvizo Version " + prop.getProperty("version"));
        }

        // logRecord is created once, so reconfiguration passes do not write another start record.
        if (logRecord == null) {
            logRecord = new LogRecord();
            try {
                if (logRecord.fill("start",
                                   restarted ? "manager.restart" : "manager.start")) {
                    logRecord.addField("java-version", System.getProperty("java.version"));
                    logRecord.addField("java-vm-version", System.getProperty("java.vm.version"));
                    logRecord.addField("java-home", System.getProperty("java.home"));
                    logRecord.addField("java-library-path", System.getProperty("java.library.path"));
                    logRecord.addField("java-class-version", System.getProperty("java.class.version"));
                    logRecord.addField("zenvizo-home", System.getProperty("zenvizo.home"));
                    logRecord.addField("zenvizo-base", zenvizoHome);
                    logRecord.addField("zenvizo-name", System.getProperty("zenvizo.name"));

                    logRecord.addField("operating-system", System.getProperty("os.name") + " " + System.getProperty("os.arch") + " " + System.getProperty("os.version"));

                    try {
                        Enumeration en = NetworkInterface.getNetworkInterfaces();
                        int j = 0;
                        while (en.hasMoreElements()) {
                            NetworkInterface ni = (NetworkInterface)en.nextElement();
                            StringBuffer sb = new StringBuffer(ni.getName());
                            sb.append(" : ");
                            System.err.println("Network interface [" + ni.getName() + "]");
                            Enumeration iae = ni.getInetAddresses();
                            int i = 0;
                            while (iae.hasMoreElements()) {
                                InetAddress ia = (InetAddress)iae.nextElement();
                                if (ia.getHostAddress().indexOf('%') != -1) {
                                    continue;
                                }
                                if (i > 0) {
                                    sb.append(" ");
                                }
                                sb.append(ia.getHostAddress());
                                System.err.println("\t" + ia.getHostAddress());
                                i++;
                            }
                            logRecord.addField("network-interface", sb.toString());
                            j++;
                        }
                    }
                    catch (Exception ignore) {
                    }

                    ClassLoader cl = getClass().getClassLoader();
                    String cp = ClassLoaderFactory.classPathToString(cl);
                    logRecord.addField("classpath", cp);

                    if (prop != null) {
                        Enumeration en = prop.propertyNames();
                        String k;
                        while (en.hasMoreElements()) {
                            k = (String)en.nextElement();
                            logRecord.addField("zenvizo-" + k, prop.getProperty(k));
                        }
                    }

                    // The second properties resource supplies the connector library's version and
                    // its "jeex-" fields. If loading fails, they are simply left out.
                    try {
                        InputStream in = getClass().getClassLoader().getResourceAsStream("zenvizo/connector/version.properties");
                        prop = new Properties();
                        prop.load(in);
                        in.close();
                    }
                    catch (Throwable t) {
                        prop = null;
                    }

                    if (prop != null && prop.getProperty("version") != null) {
                        System.out.println("JeeX Version " + prop.getProperty("version"));
                    }

                    if (prop != null) {
                        Enumeration en = prop.propertyNames();
                        String k;
                        while (en.hasMoreElements()) {
                            k = (String)en.nextElement();
                            logRecord.addField("jeex-" + k, prop.getProperty(k));
                        }
                    }

                    logWriter.print(logRecord);
                    logWriter.flush();
                }
            }
            catch (Exception logx) {
                // If writing the start record throws, logWriter is replaced by a PrintWriter over
                // System.err, so this error record and all later ones still appear.
                String mess = null;
                try {
                    mess = LogRecord.getServerString("manager.log-error");
                }
                catch (Exception rx) {
                    mess = new String("CAN'T OPEN SERVER LOG FILE");
                }

                logRecord.fill("error", "manager.log-error");
                logRecord.setError(logx);
                logWriter = new PrintWriter(System.err);
                logWriter.print(logRecord);
                logWriter.flush();
            }
        }

        return logEvent;
    }

    // The registration is created and registered once. Each pass forwards the log event when
    // logSystem produced one.
    private void managedObjectSystem(ZenvizoServer jbsrv, UpdateEvent log) {
        if (mObjectRegistration == null) {
            mObjectRegistration = new MObjectRegistration(this);
            mObjectRegistration.register();
            System.out.println("Management subsystem started!");
        }

        if (log != null) {
            mObjectRegistration.updated(log);
        }
    }

    // ServerTrace is created with tracing enabled on the first pass and reconfigured from the
    // candidate on later passes.
    private void serverTraceSystem(ZenvizoServer jbsrv) {
        if (serverTrace == null) {
            serverTrace = new ServerTrace(this);
            serverTrace.enableTrace(true);
            System.out.println("Tracing subsystem ok!");
        }
        else {
            serverTrace.reconfigure(jbsrv);
        }
    }

    // The policy file is conf/ plus the configured name. On the boot pass it becomes
    // java.security.policy and the policy is refreshed; the RMI security manager and the JAAS
    // Configuration from the login entry are then installed. Later passes refresh the policy only
    // when the file is newer than securityTime, which was recorded at boot.
    private void securitySystem(ZenvizoServer jbsrv) {

        StringBuffer sb = new StringBuffer(zenvizoHome);
        sb.append(File.separatorChar).append("conf");
        sb.append(File.separatorChar);
        sb.append(tmpZenvizoServer.getSecurityPolicy());

        if (zenvizoServer == null) {
            System.setProperty("java.security.policy", sb.toString());
            Policy.getPolicy().refresh();
            securityTime = System.currentTimeMillis();

            LoginConfiguration lc = new LoginConfiguration(tmpZenvizoServer.getLoginConfigEntry());
            System.setSecurityManager(new RMISecurityManager());
            Configuration.setConfiguration(lc);

            System.out.println("Security subsystem ok!");
        }
        else {
            if (securityTime < DeployDescriptor.lastModified(sb.toString())) {
                Policy.getPolicy().refresh();
            }
        }

        // TRACE_CONFIG dumps the server configuration and the permissions granted to this class's
        // code source. Line breaks are converted to the platform separator.
        if (zenvizoServer == null && serverTrace.isEnabled(ServerTrace.TRACE_CONFIG)) {
            JavaXML conv = new JavaXML();
            serverTrace.trace("server-config",
                              (String)conv.convert(tmpZenvizoServer, null));

            // The dumped permissions are those the current policy grants to the code source of
            // Manager.class, found through the system class loader.
            String cl = getClass().getName().replace('.', '/');
            URL jb = ClassLoader.getSystemResource(cl + ".class");
            CodeSource cs = new CodeSource(jb, (Certificate[])null);
            String policy = Policy.getPolicy().getPermissions(cs).toString();
            StringBuffer buf = new StringBuffer();
            int pos = 0;
            int pos0 = 0;
            // The permission text is split on "\n" and rejoined with the platform separator; for
            // example, "a\nb" becomes "a\r\nb" on Windows.
            while ((pos = policy.indexOf("\n", pos0)) >= 0) {
                buf.append(policy.substring(pos0, pos) + newLine);
                pos0 = pos + 1;
            }
            if (pos0 < policy.length()) {
                buf.append(policy.substring(pos0));
            }
            serverTrace.trace("security-config", buf.toString());
        }
    }

    // principals.xml is parsed when no principals are loaded yet, or when the file is newer than
    // the loaded set. A new User with an empty password is added when getUser("anonymous") finds
    // none. The new set replaces principals only at the end, after generic identities are
    // refreshed. On a parse failure, the boot exits with code 4, while a reconfiguration keeps the
    // old set and returns.
    private void principals() {

        StringBuffer sb = new StringBuffer(zenvizoHome);
        sb.append(File.separatorChar).append("conf");
        sb.append(File.separatorChar).append("principals.xml");
        String path = sb.toString();
        Principals tmpPrincipals = null;
        boolean loadPrincipals = false;
        if (principals != null) {
            if (DeployDescriptor.lastModified(path) > principals.getLoadTime()) {
                loadPrincipals = true;
            }
        }
        else {
            loadPrincipals = true;
        }

        if (loadPrincipals) {
            try {
                tmpPrincipals = Principals.create(path);
                if (tmpPrincipals.getUser("anonymous") == null) {
                    User anonymous = new User();
                    anonymous.setPassword("");
                    tmpPrincipals.add(anonymous);
                }
                System.out.println("Principals loaded!");

                if (principals == null && serverTrace.isEnabled(ServerTrace.TRACE_CONFIG)) {
                    JavaXML conv = new JavaXML();
                    serverTrace.trace("principals-config",
                                      (String)conv.convert(tmpPrincipals, null));
                }
            }
            catch (Exception x) {
                logRecord.fill("error", "manager.principals-error");
                logRecord.setError(x);
                logWriter.print(logRecord);
                logWriter.flush();

                if (zenvizoServer != null) {
                    return;
                }

                System.exit(4);
            }
        }

        // GenericIdentities is created once and asked to reset its generic users on every pass
        // that gets this far.
        if (genericIdentities == null) {
            genericIdentities = new GenericIdentities(this);
        }

        genericIdentities.setGenericUsers();

        if (tmpPrincipals != null) {
            principals = tmpPrincipals;
        }
    }

    // The naming manager is built once. createRegistries runs with the candidate on every pass
    // that reaches here, so registry changes in server.xml take effect.
    private void namingSystem(ZenvizoServer jbsrv) {
        if (namingManager == null) {
            namingManager = new NamingManager(this);
            namingManager.createRegistries(jbsrv);
            System.out.println("Naming subsystem ok!");
        }
        else {
            namingManager.createRegistries(jbsrv);
        }
    }

    // The first call creates DeployedComponents and reads the modules file. Later calls reread it
    // only when it is newer than the loaded copy; a read error is logged against conf/modules.xml
    // and treated as no change. With no new file, loadComponents gets the current modules as both
    // old and new. With a new file, it compares the two and the new one becomes current.
    private void manageDeployedModules() throws Exception {
        boolean upd = false;
        if (deployedComponents == null) {
            deployedComponents = new DeployedComponents(this);
            tmpDeployedModules = DeployedModules.create();
        }
        else {
            upd = true;
            tmpDeployedModules = null;
            try {

                if (deployedModules.getLoadTime() <
                    DeployDescriptor.lastModified(deployedModules.getConfigPath())) {
                    tmpDeployedModules = DeployedModules.create();
                }
            }
            catch (Throwable x) {
                logRecord.fill("error", "manager.config-error");
                logRecord.addField("file", "conf/modules.xml");
                logRecord.setError(x);
                logWriter.print(logRecord);
                logWriter.flush();
                tmpDeployedModules = null;
            }
        }

        if (upd && tmpDeployedModules == null) {
            deployedComponents.loadComponents(deployedModules, deployedModules);
        }

        if (tmpDeployedModules != null) {
            deployedComponents.loadComponents(deployedModules, tmpDeployedModules);
            deployedModules = tmpDeployedModules;
        }
    }

    // The repository is chosen once: a file-system repository when server.xml names
    // recognizerRepository, otherwise a database repository on the default connection. Without
    // forceReload, any later call returns at once. Each run that continues reloads the qualifier
    // map, builds a new DataEngine over the repository data source, and logs qualifier errors and
    // bound qualifiers.
    private void recognizerSystem(ZenvizoServer jbsrv, boolean forceReload) throws Exception {
        Object managerRepository = (Object)messageManager.getManagerRepository();
        if (managerRepository != null && !forceReload) {
            return;
        }

        if (managerRepository == null) {
            int dbg = 0;
            try {
                dbg = Integer.parseInt(System.getProperty("zenvizo.trace-level"));
            }
            catch (Exception e) {
            }

            // jbsrv may be null here, for example from reloadDE with an unchanged server.xml, and
            // then the database repository is used.
            if (jbsrv != null && jbsrv.getRecognizerRepository() != null && jbsrv.getRecognizerRepository().length() > 0) {
                managerRepository = new DomFsManagerRepository(jbsrv.getRecognizerRepository());
            }
            else {
                managerRepository = new DomDbManagerRepository(getConnection());
            }

            // trace level bit 0x800: message qualifier debugging
            if ((dbg & ServerTrace.TRACE_MESSAGE_MANAGER) != 0) {
                ((AbstractManagerRepository)managerRepository).setDebugWriter(new PrintWriter(System.err, true));
                ((AbstractManagerRepository)managerRepository).setDebug(true);
            }

            messageManager.setManagerRepository((ManagerRepository)managerRepository);
        }

        // The database class loader manager is created once, on a connection from the default
        // repository.
        if (dBClassLoaderManager == null) {
            dBClassLoaderManager = new DBClassLoaderManager(getConnection());
        }

        try {
            // Forcing reaches only DBManagerRepository implementations; other repositories are
            // simply read again.
            if (forceReload && (managerRepository instanceof DBManagerRepository)) {
                ((DBManagerRepository)managerRepository).setForceReload(true);
            }

            messageManager.setMap(((ManagerRepository)managerRepository).readMessageQualifier());
            dataEngine = new DataEngineImpl(deployedResources.getRepositoryDataSource(null), false);

            List mqErrors = ((ManagerRepository)managerRepository).getErrors();
            if (mqErrors.size() > 0) {
                logRecord.fill("error", "manager.recognizer-resource-error");
                for (int ie = 0, sz = mqErrors.size(); ie < sz; ie++) {
                    logRecord.addField("dataQualifier", (String)mqErrors.get(ie));
                }
                logWriter.print(logRecord);
                logWriter.flush();
            }

            // The count in the message is the length of the array displayBound returns.
            if (logRecord.fill("start", "recognizer.ready")) {
                String[] t = messageManager.displayBound();
                logRecord.addField("message", "MessageQualifier ready - " + t.length + " MessageQualifier bound");

                for (int i = 0; t != null && i < t.length; i++) {
                    logRecord.addField("bound", t[i]);
                }

                logWriter.print(logRecord);
                logWriter.flush();
            }
        }
        catch (ResourceAllocationException e) {
            logRecord.fill("error", "manager.recognizer-resource-error");
            logRecord.addField("dataQualifier", e.getMessage());
            if (e.getLinkedException() != null) {
                logRecord.setError(e.getLinkedException());
            }

            logWriter.print(logRecord);
            logWriter.flush();
        }
        catch (Exception e) {
            logRecord.fill("error", "manager.recognizer-resource-error");
            logRecord.addField("dataQualifier", e.getMessage());
            if (e.getCause() != null) {
                logRecord.setError(e.getCause());
            }

            logWriter.print(logRecord);
            logWriter.flush();
        }
    }

    // A broker that is already running is stopped only when its configuration is removed or
    // disabled. Otherwise it is left as it is, so a changed broker configuration does not restart
    // it. A null configuration returns at once.
    void fileBrokerSystem(ZenvizoServer js) throws Exception {
        if (js == null) {
            return;
        }

        FileBrokerConfig conf = js.getFileBrokerConfig();
        if (fsBroker != null) {
            if (conf == null || !conf.getAutoEnable()) {
                fsBroker.shutdown();
                fsBroker = null;
            }
            return;
        }

        // start only a configured and enabled file broker
        if (conf == null || !conf.getAutoEnable()) {
            return;
        }

        // conf.load reads the broker's own configuration file, which supplies the JmsServer
        // settings used below.
        conf.load();
        JmsServer jmsConf = conf.getJmsServer();


        if (!jmsConf.isWorkPathSet()) {
            // The default work path is "file:" + zenvizo base + "/jeefs" with forward slashes. For
            // example, base C:\jb gives "file:C:/jb/jeefs".
            StringBuffer sb = new StringBuffer("file:");
            sb.append(DeployDescriptor.zenvizoBase);
            sb.append('/').append("jeefs");
            jmsConf.setWorkPath(sb.toString().replace(File.separatorChar, '/'));
        }

        fsBroker = new FSBroker();
        fsBroker.setServerConfig(jmsConf);
        fsBroker.setLogWriter(logWriter);
        fsBroker.setPrincipals(principals);
        // The broker registers in the server's RMI registry and receives the current principals,
        // so naming and principals must be set up first; configure's order ensures this.
        fsBroker.setRegistry((Registry)namingManager.getRegistry("rmi"), namingManager.getRmiNamingUrl());
        fsBroker.setConfigFile(conf.getAbsolutePath());

        // With forceLocal, an empty license JNDI name or category in the broker configuration is
        // filled from this server's license URL and category. Values set in the broker file are
        // kept.
        LicenseConfig lc = getZenvizoServer().getLicenseConfig();
        if ((lc != null) && lc.getForceLocal() && ((FSBroker.getServerConfig().getLicenseJndiName() == null) || (FSBroker.getServerConfig().getLicenseJndiName().length() == 0))) {
            FSBroker.getServerConfig().setLicenseJndiName(getLicenseServerUrl());
        }

        if ((lc != null) && lc.getForceLocal() && ((FSBroker.getServerConfig().getLicenseCategory() == null) || (FSBroker.getServerConfig().getLicenseCategory().length() == 0))) {
            FSBroker.getServerConfig().setLicenseCategory(getLicenseCategory());
        }

        fsBroker.startup();

        System.out.println("File Broker " + jmsConf.getName() + " subsystem started!");
    }

    public FSBroker getFsBroker() {
        return fsBroker;
    }

    // Creates DeployedResources on first use. A non-null configuration first passes through
    // ResourceUpgrader, whose failure is only logged. resources.xml is reparsed when it is newer
    // than the loaded resources; the method returns true then and false otherwise.
    private boolean manageResources(ZenvizoServer js) throws Exception {
        if (deployedResources == null) {
            deployedResources = new DeployedResources(this);
        }

        if (js != null) {
            try {
                ResourceUpgrader.update(tmpZenvizoServer);
            }
            catch (Exception x) {
                logRecord.fill("error", "manager.config-error");
                logRecord.addField("file", "conf/resources.xml");
                logRecord.setError(x);
                logWriter.print(logRecord);
                logWriter.flush();
            }
        }
        else {
            System.err.println("\tResources (1): Nothing to do for server");
        }

        // A failure on the very first load (getFirst true) is rethrown, which makes configure exit
        // with code 4. Later failures are logged and the previously loaded resources stay in use.
        if (DeployDescriptor.lastModified("conf/resources.xml") > deployedResources.getLoadTime()) {
            try {
                resources = Resources.create();
                deployedResources.loadResources(resources);
            }
            catch (Exception x) {
                x.printStackTrace();
                if (deployedResources.getFirst()) {
                    throw x;
                }
                logRecord.fill("error", "manager.config-error");
                logRecord.addField("file", "conf/resources.xml");
                logRecord.setError(x);
                logWriter.print(logRecord);
                logWriter.flush();
            }
            return true;
        }
        else {
            System.err.println("\tResources (2): Nothing to do");
        }

        return false;
    }

    // Skipped entirely while a temporary license is in force. When the active and candidate
    // license configurations are equal, the running license server is kept. It is rebound under
    // "zenvizo/LicenseServer" only when the RMI naming URL changed. A different configuration
    // unbinds the old server.
    private void licenseSystem(ZenvizoServer jbsrv) {
        if (readTemporary() >= 0)
            return;
        LicenseConfig lc = jbsrv.getLicenseConfig();
        LicenseConfig oldLc = null;
        LicenseServer oldSrv = null;
        LicenseServer srv = null;

        if (zenvizoServer != null) {
            oldLc = zenvizoServer.getLicenseConfig();
            if (oldLc != null && oldLc.getAutoEnable()) {
                // bindChanges compares the RMI uid cached by getUid with the URL the naming
                // manager reports now.
                boolean bindChanges = !(rmiUid.equals(getRmiNamingUrl()));
                oldSrv = oldLc.getLicenseServer();
                if (oldLc.equals(lc)) {
                    lc.setLicenseServer(oldSrv);
                    if (!bindChanges) {
                        return;
                    }
                    else {
                        oldSrv.unbind();
                        try {
                            oldSrv.bind("zenvizo/LicenseServer", (Registry)namingManager.getRegistry("rmi"));
                        }
                        catch (Exception x) {
                            logRecord.fill("error", "manager.license-server-error");
                            logRecord.setError(x);
                            logWriter.print(logRecord);
                            logWriter.flush();
                            return;
                        }
                    }
                }
                else {
                    oldSrv.unbind();
                    oldSrv = null;
                }
            }

            srv = oldSrv;
        }

        if (lc != null) {

            if (srv != null) {
                lc.setLicenseServer(srv);
            }
            else if (lc.getAutoEnable()) {
                try {
                    // createLicenseServer may return null, meaning no local server runs;
                    // licenseServerUrl then becomes the configured URL. A creation failure sets
                    // fatalErrorReached, which stops the boot.
                    srv = lc.createLicenseServer(getUid("rmi"), logWriter, lc.getLogLevel(), (Registry)namingManager.getRegistry("rmi"));
                    if (srv == null) {
                        licenseServerUrl = lc.getUrl();
                    }
                    System.out.println("License subsystem started!");
                }
                catch (Exception x) {
                    logRecord.fill("error", "manager.license-server-error");
                    logRecord.setError(x);
                    logWriter.print(logRecord);
                    logWriter.flush();
                    fatalErrorReached = true;
                    x.printStackTrace();
                }
            }

            // A kept server is given the new log level and log writer, and its URL becomes
            // licenseServerUrl.
            if (srv != null) {
                licenseServerUrl = srv.getUrl();
                if (oldSrv != null) {
                    srv.setLogLevel(lc.getLogLevel());
                    srv.setLogWriter(logWriter);
                }
            }
        }

        // devLicense is rebuilt on every pass that reaches here. licenseServer holds the local
        // server or null.
        devLicense = new DevLicense(this);
        licenseServer = srv;
    }

    public LicenseServer getLicenseServer() {
        return licenseServer;
    }

    // If the print file is the same as the active one and its definition was loaded no earlier
    // than the file's last modification, the old definition and server carry over and the method
    // returns. Otherwise the definition is loaded. A running server is then reconfigured with it,
    // or stopped when no definition results; with no running server, a new PrintServer starts.
    // Each change is reported to the management registration.
    private void printerSystem(ZenvizoServer jbsrv) {
        PrintServerConfig psc = jbsrv.getPrintServerConfig();
        PrintServerDef psdef = null;
        if (psc != null && psc.getAutoEnable()) {
            if (zenvizoServer != null) {
                PrintServerConfig old = zenvizoServer.getPrintServerConfig();
                if (old != null && psc.getFile().equals(old.getFile())) {
                    PrintServerDef oldDef = old.getPrintServerDef();
                    if (oldDef != null) {
                        if (oldDef.getLoadTime() >= DeployDescriptor.lastModified(old.getConfigPath())) {
                            psc.setPrintServerDef(oldDef);
                            psc.setServer(old.getServer());
                            psc.setConfigPath(old.getConfigPath());
                            return;
                        }
                    }
                }
            }

            try {
                psc.load();
                psdef = psc.getPrintServerDef();
            }
            catch (Exception x) {
                // A load failure is logged and reported as FAILED. psdef stays null, so a
                // previously running print server is stopped below.
                logRecord.fill("error", "manager.print-server-error");
                logRecord.setError(x);
                logWriter.print(logRecord);
                logWriter.flush();

                ObjectName son = getServerObjectName();
                UpdateEvent logEvent = new UpdateEvent(son, psc,
                                                       UpdateEvent.FAILED, x);
                mObjectRegistration.updated(logEvent);
            }
        }

        PrintServerConfig oldPsc = null;
        if (zenvizoServer != null) {
            oldPsc = zenvizoServer.getPrintServerConfig();
        }

        if (oldPsc != null && oldPsc.getAutoEnable()) {
            if (psdef == null) {
                oldPsc.getServer().stopPrinter();
                ObjectName son = getServerObjectName();
                UpdateEvent logEvent = new UpdateEvent(son, oldPsc,
                                                       UpdateEvent.REMOVED, null);
                mObjectRegistration.updated(logEvent);
            }
            else {
                oldPsc.getServer().reconfigure(psdef);
                psc.setServer(oldPsc.getServer());
            }
        }
        else if (psdef != null) {
            // The new print server shares the lease manager and the current log writer.
            psc.setServer(new PrintServer(psdef, leaseManager, logWriter));
            System.err.println("3287 Printer subsystem started!");
            ObjectName son = getServerObjectName();
            UpdateEvent logEvent = new UpdateEvent(son, psc,
                                                   UpdateEvent.CREATED, null);
            mObjectRegistration.updated(logEvent);
        }
    }

    // Called twice: before logging with afterZenvizo false, which also resets the thread list, and
    // from endInitialize with true. Each pass starts only the enabled entries whose afterStart
    // matches, in sorted order. The returned list holds {config text, getMessage() result} per
    // started entry. A failing entry is printed and the loop continues.
    private ArrayList externalSystem(ZenvizoServer jbsrv, boolean afterZenvizo) {
        ExternalConfig[] ex = jbsrv.getExternalConfig();
        // Without external entries the pass returns null, and configure then has no deferred
        // records to write.
        if (ex == null) {
            return null;
        }

        // Entries start in the order Arrays.sort gives from ExternalConfig's natural ordering.
        Arrays.sort(ex);

        ArrayList list = new ArrayList();
        if (!afterZenvizo) {
            externalSystemThread = new ArrayList();
        }

        // The flag records whether an enabled entry uses the mail server implementation named
        // below. When one does, the system tray is not launched.
        boolean spamwars = false;
        for (int i = 0; i < ex.length; i++) {
            try {
                if (ex[i].getAutoEnable()) {
                    if ("zenvizo.spamwars.mailserver.MailServer".equals(ex[i].getImplementation())) {
                        spamwars = true;
                    }

                    if (ex[i].getAfterStart() == afterZenvizo) {
                        // The implementation class must have a public no-argument constructor and
                        // extend Thread. Otherwise the entry fails here and is printed.
                        Class threadClass = Class.forName(ex[i].getImplementation());
                        Thread es = (Thread)threadClass.newInstance();
                        if (ex[i].getClassPath() != null) {
                            ArrayList l = new ArrayList();

                            // Class path entries are separated by ':' and resolved against the
                            // zenvizo base when relative. Only directories and .jar files are kept;
                            // other entries are dropped without notice.
                            StringTokenizer sp = new StringTokenizer(ex[i].getClassPath(), ":");
                            while (sp.hasMoreTokens()) {
                                String s = sp.nextToken();
                                // On Windows the ':' tokenizer splits off a drive letter, so
                                // "C:\lib\x.jar" arrives as "C" and "\lib\x.jar". A single-letter
                                // token followed by more tokens is rejoined to "C:\lib\x.jar".
                                if (File.separatorChar == '\\' && s.length() == 1 && Character.isLetter(s.charAt(0)) && sp.hasMoreTokens()) {
                                    s = s + ":" + sp.nextToken();
                                }
                                File fp = new File(s);
                                if (!fp.isAbsolute()) {
                                    s = DeployDescriptor.zenvizoBase + File.separator + s;
                                    fp = new File(s);
                                }

                                if (fp.isDirectory()) {
                                    l.add(fp.toURL());
                                }
                                else if (fp.getName().endsWith(".jar")) {
                                    l.add(fp.toURL());
                                }
                            }

                            URL[] array = (URL[])l.toArray(new URL[l.size()]);
                            // The extra jars are reachable only through the thread's context class
                            // loader, parented on classLoader. The plugin class itself was loaded
                            // by Class.forName from the server's loader.
                            URLClassLoader cl = new URLClassLoader(array, classLoader);
                            es.setContextClassLoader(cl);
                        }
                        // The HSQLDB launcher is remembered so getDataBaseServer can return it.
                        if (es instanceof HsqldbLauncher) {
                            dataBaseServer = (HsqldbLauncher)es;
                        }
                        // Config properties are applied after the loader is set and before the
                        // thread runs, so they are in place when it starts.
                        ConfigProperty.configure(es, ex[i].getConfigProperty());
                        // noThread entries run to completion on the calling thread; all others are
                        // started as separate threads.
                        if (ex[i].getNoThread()) {
                            es.run();
                        }
                        else {
                            es.start();
                        }
                        externalSystemThread.add(es);
                        // After the HSQLDB launcher starts, conf/resources.xml is read directly to
                        // find the first repository data source using the HSQLDB driver. The boot
                        // then waits until that source accepts connections.
                        if (es instanceof HsqldbLauncher) {
                            StringBuffer sb = new StringBuffer(System.getProperty("zenvizo.base"));
                            sb.append(File.separatorChar).append("conf");
                            sb.append(File.separatorChar).append("resources.xml");
                            Resources rsc = (Resources)FastObjectLoader.load(sb.toString());


                            JdbcSource hsqlRepository = null;
                            repositoryLookup:
                            for (int ii = 0; rsc.getJdbcResource() != null && (ii < rsc.getJdbcResource().length); ii++) {
                                if ("org.hsqldb.jdbcDriver".equals(rsc.getJdbcResource()[ii].getDriver())) {
                                    for (int jj = 0; rsc.getJdbcResource()[ii].getJdbcSource() != null && jj < rsc.getJdbcResource()[ii].getJdbcSource().length; jj++) {
                                        if (rsc.getJdbcResource()[ii].getJdbcSource()[jj].isRepository()) {
                                            hsqlRepository = rsc.getJdbcResource()[ii].getJdbcSource()[jj];
                                            break repositoryLookup;
                                        }
                                    }
                                }
                            }

                            if (hsqlRepository != null) {
                                // The pause is in milliseconds and becomes whole seconds of
                                // retries. A pause of 30000 gives up to 30 tries one second apart;
                                // a pause under 1000 gives none and ends in the timeout exception.
                                int max = ex[i].getPause() / 1000;
                                System.err.println("HSQLDB Wait for HsqlDB repository " + max + " sec.");
                                Class.forName("org.hsqldb.jdbcDriver").newInstance();

                                String jdbcUrl = (String)ConfigProperty.getValue("url", hsqlRepository.getConfigProperty());
                                String jdbcUser = (String)ConfigProperty.getValue("user", hsqlRepository.getConfigProperty());
                                String jdbcPass = (String)ConfigProperty.getValue("password", hsqlRepository.getConfigProperty());
                                System.err.println("HSQLDB connect(" + jdbcUrl + "," + jdbcUser + ",****)");

                                // retry while the database is not yet reachable (error code -80)
                                boolean connectOk = false;
                                for (int ii = 0; ii < max; ii++) {
                                    try {
                                        Connection conn = DriverManager.getConnection(jdbcUrl, jdbcUser, jdbcPass);
                                        conn.close();
                                        connectOk = true;
                                        System.err.println("HSQLDB connect OK after " + ii + " sec...");
                                        break;
                                    }
                                    catch (SQLException se) {
                                        System.err.println("\t" + ii + " SQLException: " + se.getMessage() + " (" + se.getErrorCode() + ")");
                                        // Any other SQL error is rethrown, which abandons this
                                        // entry through the outer catch.
                                        if (se.getErrorCode() != -80) {
                                            throw se;
                                        }
                                        try {
                                            Thread.sleep(1000);
                                        }
                                        catch (Exception ee) {
                                        }
                                    }
                                }
                                if (!connectOk) throw new Exception("Can't connect to Zenvizo Repository Database (timeout " + max + ")");
                            }
                        }
                        else if (ex[i].getPause() > 0) {
                            // Entries other than the HSQLDB launcher wait their configured pause,
                            // in milliseconds, before the next entry starts.
                            Thread.sleep(ex[i].getPause());
                        }
                        String signature = null;
                        try {
                            Class ct[] = new Class[0];
                            // getDeclaredMethod finds only a getMessage declared by the class
                            // itself, not an inherited one. Its text names the plugin in the start
                            // records.
                            Method mt = threadClass.getDeclaredMethod("getMessage", ct);
                            signature = (String)mt.invoke(es, (Object[])null);
                        }
                        catch (Throwable t) {
                            System.err.println(es.getClass().getName() + " does not define a getMessage() method");
                        }
                        String tab[] = new String[2];
                        tab[0] = ex[i].toString();
                        tab[1] = signature;
                        list.add(tab);
                        // In the after-start pass logging already exists, so the record is written
                        // at once instead of being deferred to configure.
                        if (afterZenvizo && (logRecord != null)) {
                            if (logRecord.fill("start", "manager.external")) {
                                logRecord.addField("class", ex[i].toString());
                                if (signature != null) {
                                    logRecord.addField("name", signature);
                                }
                                logWriter.print(logRecord);
                                logWriter.flush();
                            }
                        }
                    }
                }
            }
            catch (Throwable t) {
                // A failure in one entry is printed and the loop continues with the next. Entries
                // already started keep running.
                System.err.println("Error while starting External Thread " + ex[i].toString());
                t.printStackTrace();
            }
        }

        // The system tray thread is launched once, in the after-start pass, unless the mail server
        // entry is enabled. Its failures are only printed.
        if (!spamwars && systemTray == null && afterZenvizo) {
            try {
                System.err.println("Launching ZenvizoSystemTray...");
                systemTray = new ZenvizoSystemTray(false);
                systemTray.setName("Zenvizo-System-Tray");
                systemTray.start();
            }
            catch (Throwable t) {
                t.printStackTrace();
            }
        }
        return list;
    }

    // Like printerSystem, an unchanged scheduler file whose definition is not older than the file
    // keeps the old definition and server, and the method returns. Otherwise the candidate
    // definition is loaded, but on reconfiguration it is replaced by what the active QuartzConfig
    // rereads. A running scheduler is stopped, reconfigured or left alone; with none running, a
    // new QuartzServer is created.
    public void quartzSystem(ZenvizoServer jbsrv) {
        QuartzConfig qcfg = null;
        QuartzServerConfig sconf = null;

        if (jbsrv != null) {
            qcfg = jbsrv.getQuartzConfig();
        }

        if (qcfg != null && qcfg.getAutoEnable()) {
            if (zenvizoServer != null) {
                QuartzConfig old = zenvizoServer.getQuartzConfig();
                if (old != null && qcfg.getFile().equals(old.getFile())) {
                    QuartzServerConfig oldDef = old.getQuartzServerConfig();
                    if (oldDef != null) {
                        if (oldDef.getLoadTime() >= DeployDescriptor.lastModified(old.getConfigPath())) {
                            qcfg.setQuartzServerConfig(oldDef);
                            qcfg.setServer(old.getServer());
                            qcfg.setConfigPath(old.getConfigPath());
                            return;
                        }
                    }
                }
            }
            try {
                qcfg.load();
                sconf = qcfg.getQuartzServerConfig();
            }
            catch (Exception x) {
                logRecord.fill("error", "manager.scheduler-server-error");
                logRecord.setError(x);
                logWriter.print(logRecord);
                logWriter.flush();

                ObjectName son = getServerObjectName();
                UpdateEvent logEvent = new UpdateEvent(son, qcfg,
                                                       UpdateEvent.FAILED, x);
                mObjectRegistration.updated(logEvent);
            }
        }

        QuartzConfig oldQc = null;
        QuartzServerConfig old_sconf = null;

        if (zenvizoServer != null) {
            oldQc = zenvizoServer.getQuartzConfig();
            try {
                sconf = oldQc.readQuartzServerConfig();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (oldQc != null && oldQc.getAutoEnable()) {
            old_sconf = oldQc.getQuartzServerConfig();

            if (sconf == null) {
                oldQc.getServer().stopServer();
                ObjectName son = getServerObjectName();
                UpdateEvent logEvent = new UpdateEvent(son, oldQc.getServer(),
                                                       UpdateEvent.REMOVED, null);
                mObjectRegistration.updated(logEvent);
            }
            else if (old_sconf.getLoadTime() < sconf.getLoadTime()) {
                if (oldQc.getServer() != null) {
                    oldQc.getServer().reconfigure(sconf);
                    oldQc.setQuartzServerConfig(sconf);
                    qcfg = zenvizoServer.getQuartzConfig();
                    ObjectName son = getServerObjectName();
                    UpdateEvent logEvent = new UpdateEvent(son, qcfg.getServer(),
                                                           UpdateEvent.UPDATED, null);
                    mObjectRegistration.updated(logEvent);
                }
            }
            else {
                // When the definition is not newer, the running scheduler is stopped only if the
                // candidate explicitly disables it. Otherwise it keeps running unchanged.
                if (qcfg != null && !qcfg.getAutoEnable()) {
                    oldQc.getServer().stopServer();
                    ObjectName son = getServerObjectName();
                    UpdateEvent logEvent = new UpdateEvent(son, oldQc.getServer(),
                                                           UpdateEvent.REMOVED, null);
                    mObjectRegistration.updated(logEvent);
                }
            }
        }
        else if (sconf != null) {
            try {
                // The new server is created here, and postEnableScheduler later starts its
                // scheduler if it is in standby mode.
                QuartzServer qs = new QuartzServer(sconf, logWriter);
                qcfg.setServer(qs);
                // When checkTables() returns false, the check is repeated with a connection from
                // the repository, which is then closed.
                boolean b = qs.checkTables();
                if (!b) {
                    Connection conn = null;
                    try {
                        conn = deployedResources.getRepository().getConnection();
                        qs.checkTables(conn);
                    }
                    catch (Exception ignore) {
                        ignore.printStackTrace();
                    }
                    finally {
                        try {
                            conn.close();
                        }
                        catch (Exception ignore) {
                        }
                    }
                }


                System.err.println("Scheduler subsystem started!");
                ObjectName son = getServerObjectName();
                UpdateEvent logEvent = new UpdateEvent(son, qcfg.getServer(),
                                                       UpdateEvent.CREATED, null);
                mObjectRegistration.updated(logEvent);
            }
            catch (Exception e) {
                logRecord.fill("error", "manager.schedule-server-error");
                logRecord.setError(e);
                logWriter.print(logRecord);
                logWriter.flush();
            }
        }
    }

    public void postEnableJmsMDB() {
        deployedComponents.postEnableJmsMDB();
    }

    // Starts the Quartz scheduler only when one exists and is in standby mode. Scheduler errors
    // are printed.
    public void postEnableScheduler() {
        System.err.println("Manager.postEnableScheduler");
        Scheduler scheduler = getScheduler();
        try {
            if (scheduler != null && scheduler.isInStandbyMode()) {
                scheduler.start();
                System.out.println("QuartzServer started successfully");
            }
        }
        catch (SchedulerException e) {
            e.printStackTrace();
        }
    }


    // Starts the supervisor log, then calls a no-argument "enable" declared directly on each
    // plugin thread's class, in start order. A plugin without such a method, or whose method
    // throws, is skipped silently.
    public void postEnableExternal() {
        try {
            if (logger.getSuperviserLog() != null) {
                logger.startSuperviserLog();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        for (int i = 0; i < externalSystemThread.size(); i++) {
            try {
                Class ctEn[] = new Class[0];
                Method mtEn = externalSystemThread.get(i).getClass().getDeclaredMethod("enable", ctEn);
                mtEn.invoke(externalSystemThread.get(i), (Object[])null);
            }
            catch (Throwable t) {
            }
        }
    }

    // The gateway is started only when a file broker is running.
    public void postEnableGW() {
        if (fsBroker != null) {
            fsBroker.gatewayStart();
        }
    }

    public MessageManager getMessageManager() {
        return messageManager;
    }


    public DBClassLoaderManager getDBClassLoaderManager() {
        return dBClassLoaderManager;
    }

    public LeaseManager getLeaseManager() {
        return leaseManager;
    }

    public DataEngine getDataEngine() {
        return dataEngine;
    }

    // Compares the candidate ACP server configuration with the active one (none at boot). The
    // message is printed only when startServer reports that a new server was started.
    private void serversSystem(ZenvizoServer jbsrv) {
        AcpServerConfig srv = jbsrv.getAcpServerConfig();
        boolean ok = false;

        if (zenvizoServer != null) {
            ok = startServer(zenvizoServer.getAcpServerConfig(), srv);
        }
        else {
            ok = startServer(null, srv);
        }
        if (ok) {
            System.out.println("ACP server started!");
        }
    }

    // An equal configuration adopts the running server and returns false. A changed one stops the
    // old server and rebinds ACP names, then instantiates the configured server class by name,
    // which must implement Server and extend Thread, and starts it; this returns true. Without a
    // new configuration, a running old server is stopped and ACP names are unbound. CREATED,
    // REMOVED and FAILED events go to the management registration.
    private boolean startServer(ServerConfig old, ServerConfig srv) {
        ObjectName son = getServerObjectName();
        if (srv != null) {
            if (srv.equals(old)) {
                srv.setServer(old.getServer());
                return false;
            }

            if (old != null) {
                Server server = old.getServer();
                if (server != null) {
                    server.stopServer();
                    namingManager.rebindAcp();
                    UpdateEvent evt = new UpdateEvent(son, srv, UpdateEvent.REMOVED, null);
                    mObjectRegistration.updated(evt);
                }
            }
            try {
                String srvClass = srv.getServerClass();
                // A configuration without a server class starts nothing and returns false, even
                // when an old server was just stopped above.
                if (srvClass == null) {
                    return false;
                }

                Server server = (Server)Class.forName(srvClass).newInstance();
                server.setServerConfig(this, srv);
                srv.setServer(server);
                if (srvClass != null) {
                    ((Thread)srv.getServer()).start();
                }
                UpdateEvent evt = new UpdateEvent(son, srv, UpdateEvent.CREATED, null);
                mObjectRegistration.updated(evt);
                return true;
            }
            catch (Exception x) {
                x.printStackTrace();
                UpdateEvent evt = new UpdateEvent(son, srv, UpdateEvent.FAILED, x);
                mObjectRegistration.updated(evt);
                return false;
            }
        }
        else if (old != null && (old.getServer() != null)) {
            Server server = old.getServer();
            if (server != null) {
                server.stopServer();
                namingManager.unbindAcp();
                UpdateEvent evt = new UpdateEvent(son, old, UpdateEvent.REMOVED, null);
                mObjectRegistration.updated(evt);
            }
        }
        return false;
    }

    public Resources getResources() {
        return resources;
    }

    public HsqldbLauncher getDataBaseServer() {
        return dataBaseServer;
    }

    public ArrayList getExternalSystemThread() {
        return externalSystemThread;
    }

    public WebContainer getWebContainer() {
        return webContainer;
    }

    // Reads the active configuration directly, so it needs a completed configure pass. Returns
    // null when no Quartz server exists.
    public Scheduler getScheduler() {
        QuartzConfig cfg = zenvizoServer.getQuartzConfig();
        if (cfg != null) {
            QuartzServer qsrv = cfg.getServer();
            if (qsrv != null) {
                return qsrv.getScheduler();
            }
        }
        return null;
    }


    public ZenvizoSecurityAccess getZenvizoSecurityAccess() {
        return zenvizoSecurityAccess;
    }


    // Prints a fixed multi-line text banner to stdout.
    public void displayLogo() {
        System.out.println("     _           _                   ____                           ");
        System.out.println("    | | ___  ___| |__   ___  _ __   / ___|  ___ _ ____   _____ _ __ ");
        System.out.println(" _  | |/ _ \\/ _ \\ '_ \\ / _ \\| '_ \\  \\___ \\ / _ \\ '__\\ \\ / / _ \\ '__|");
        System.out.println("| |_| |  __/  __/ |_) | (_) | |_) |  ___) |  __/ |   \\ V /  __/ |   ");
        System.out.println(" \\___/ \\___|\\___|_.__/ \\___/| .__/  |____/ \\___|_|    \\_/ \\___|_|   ");
        System.out.println("                            |_|                                     ");
    }

    /**
     * Display logo in stdout.
     */
    public void displayStartupLogo() {
        displayLogo();

        // This literal is printed when version.properties is missing or has no "version" key.
        String version = "3.5";
        try {
            Properties prop = null;
            InputStream in = getClass().getClassLoader().getResourceAsStream("zenvizo/server/version.properties");
            prop = new Properties();

            prop.load(in);
            in.close();
            if (prop != null && prop.getProperty("version") != null) {
                version = prop.getProperty("version");
            }
        }
        catch (Throwable t) {
        }
        System.out.println("Zenvizo Server " + version + " started successfully at " + new java.util.Date().toString());
    }

    // Writes one "manager.tomcat" info record per request map. uri, contextPath, remoteAddr and
    // contentType are added on every call, the other keys only when present, and status is
    // recorded as "error" only when isError is "true". Exceptions are printed, not thrown.
    public void logTomcat(Map map) {
        try {
            LogRecord lg = new LogRecord();
            if (lg.fill("info", "manager.tomcat")) {
                lg.addField("module", "TomcatEmbedded");
                lg.addField("name", (String)map.get("uri"));
                lg.addField("contextPath", (String)map.get("contextPath"));
                String s = (String)map.get("auth");
                if (s != null) {
                    lg.addField("auth", s);
                }

                s = (String)map.get("secure");
                if (s != null) {
                    lg.addField("secure", s);
                }

                s = (String)map.get("queryString");
                if (s != null && s.length() > 0) {
                    lg.addField("queryString", s);
                }

                lg.addField("remoteAddr", (String)map.get("remoteAddr"));
                if (map.get("remoteUser") != null) {
                    lg.addField("remoteUser", (String)map.get("remoteUser"));
                }
                s = (String)map.get("isError");
                if ("true".equals(s)) {
                    lg.addField("error", (String)map.get("status"));
                }

                lg.addField("contentType", (String)map.get("contentType"));
                logWriter.print(lg);
                logWriter.flush();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public ShutdownHook getShutdownHook() {
        return shutdownHook;
    }

    public Object getBpmDatabaseMutex() {
        return bpmDatabaseMutex;
    }

    // Builds a fresh Manager and runs the boot steps on it, setting restarted first so the start
    // record reads "manager.restart". Nothing of the previous instance is stopped here.
    public static Manager restart() {
        instance = new Manager();
        instance.restarted = true;
        instance.initialize();
        instance.configure();
        instance.endInitialize();
        return instance;
    }


    public boolean getRestarted() {
        return restarted;
    }

    // Only clears the static reference, so getInstance returns null until restart. No subsystem is
    // stopped here.
    public void reset() {
        instance = null;
    }

    // The answer is computed once and then cached. The method parses server.xml again; when a
    // fail-over file is named and exists, that file's auto-enable flag decides. Errors are printed
    // and leave the cached answer false.
    private boolean isInCluster() {
        if (checkCluster) {
            return isInCluster;
        }

        try {
            StringBuffer sb = new StringBuffer(zenvizoHome);
            sb.append(File.separatorChar).append("conf");
            sb.append(File.separatorChar).append("server.xml");
            String path = sb.toString();
            ZenvizoServer srv = ZenvizoServer.create(path);

            if (srv.getFailOverConfig() != null) {
                File fp = new File(zenvizoServer.getFailOverConfig());
                if (!fp.isAbsolute()) {
                    sb = new StringBuffer(System.getProperty("zenvizo.base"));
                    sb.append(File.separator).append(zenvizoServer.getFailOverConfig());
                    fp = new File(sb.toString());
                }
                if (fp.exists()) {
                    byte[] xml = FileContent.getContent(fp);
                    FailOverConfig foc = (FailOverConfig)new XMLJava().convert(xml, new FailOverConfig());
                    isInCluster = foc.getAutoEnable();
                }
            }
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
        checkCluster = true;
        return isInCluster;
    }

    // Hibernate configurations are kept per application name in the shared HibernatePool.
    public void putHibernate(String appli, Hibernate hib) {
        hibernatePool.put(appli, hib);
    }

    public Hibernate getHibernate(String appli) {
        return hibernatePool.get(appli);
    }

    // Returns null when no Hibernate configuration is registered for the application. Otherwise it
    // returns a session from that configuration, and its exceptions propagate.
    public HibernateSessionProxy getHibernateSession(String appli) throws Exception {
        Hibernate hib = hibernatePool.get(appli);
        if (hib == null) {
            return null;
        }
        return hib.getSession();
    }

    // Stores a new NotificationChecker as the temp-table manager, exposed untyped through
    // getTempTableManager.
    void createTempTables() {

        tempTableManager = new NotificationChecker();
    }

    public Object getTempTableManager() {
        return tempTableManager;
    }

    private int readTemporary() {
        try {
            LicenseClientImpl lc = new LicenseClientImpl();
            temporaryLicense = lc.getTemporaryLicenseUser();
            if (temporaryLicense >= 0) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
                temporaryLicenseTime = lc.getTemporaryLicenseTime();
                String mess = "temporary license for " + lc.getTemporaryLicenseUser() + " users will work until " + sdf.format(new Date(temporaryLicenseTime));
                System.err.println(mess);
                if (logRecord.fill("start", "temporary-license.server")) {
                    logRecord.addField("message", mess);
                    logWriter.print(logRecord);
                    logWriter.flush();
                }
                try {
                    licenseServerUrl = namingManager.getRmiNamingUrl();
                    if (licenseServerUrl.endsWith("/")) {
                        licenseServerUrl = licenseServerUrl.substring(0, licenseServerUrl.length() - 1);
                    }
                }
                catch (Exception e) {
                }
            }
            return temporaryLicense;
        }
        catch (Throwable t) {
            return -1;
        }
    }

    public int getTemporaryLicense() {
        return temporaryLicense;
    }

    public long getTemporaryLicenseTime() {
        return temporaryLicenseTime;
    }
}
