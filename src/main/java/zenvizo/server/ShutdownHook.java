/*
 * Runs as a JVM shutdown thread, or directly on another thread, to stop a running server in a
 * fixed order. Protocol servers and the scheduler go first, then the lease manager, bean and
 * connection pools, licensing, skeletons, file broker and resources. Then come the web container,
 * repositories and logger, then external systems and the embedded HSQLDB and H2 databases, and
 * naming last. Every component is reached through the Manager handed to the constructor. A
 * LogRecord collects one field per stopped component and is printed to the manager's log writer
 * only when fill accepts the stop event. Most steps catch their own exceptions so that a failure
 * does not prevent the later steps, and progress lines go to standard error.
 */
package zenvizo.server;

import java.io.File;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.rmi.Naming;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;

import zenvizo.connector.manager.ConnectionPool;
import zenvizo.license.server.LicenseServer;
import zenvizo.manager.AbstractPool;
import zenvizo.record.JeediEntityResolver;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.runtime.JdbcResource;
import zenvizo.server.deploy.runtime.JdbcSource;
import zenvizo.server.deploy.runtime.LicenseConfig;
import zenvizo.server.deploy.runtime.ServerConfig;
import zenvizo.server.log.SuperviserLog;
import zenvizo.server.resource.JdbcConnectionPool;
import zenvizo.util.LogRecord;

import org.hsqldb.DatabaseManager;

/**
 * This thread runs when the JVM quits. Releases the server resources.
 */
class ShutdownHook extends Thread {

    /**
     * Supplies every component this hook stops; it is set once by the constructor and read only in
     * run.
     */
    Manager manager;

    ShutdownHook(Manager mgr) {
	manager = mgr;
    }

    @Override
    public void run() {
	// Renames whichever thread executes run, which is not this hook when run is called directly.
	Thread.currentThread().setName("Shutdown");
	// Raised before anything is stopped, so code reading Manager.shutdown sees the server going
	// down for the whole sequence.
	Manager.shutdown = true;

	LogRecord logRecord = manager.getLogRecord();
	boolean log = false;
	// Fields are added to the record only when fill accepts the stop event, and the same flag
	// later decides whether the record is written out.
	if (logRecord.fill("stop", "manager.shutdown"))
	    log = true;

	// One formatter stamps both the start line and the final line, so the two times can be
	// compared.
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS");
	System.err.println("==> Starting ShutdownHook at " + sdf.format(new Date()));

	// A null array skips the loop, and entries whose Server is null are passed over.
	ServerConfig[] srv = manager.getZenvizoServer().getServerConfig();
	if (srv == null)
	    ;
	else {
	    for (int i = 0; i < srv.length; i++) {
		Server server = srv[i].getServer();
		if (server != null) {
		    System.err.println("==> Stopping " + srv[i].getType() + " server " +
				       server + " class:" + server.getClass().getName());
		    server.stopServer();
		    if (log)
			logRecord.addField("ejb-server-stopped", server.getUrl());
		}
	    }
	}
	System.err.println("==> Servers stopped");

	// Any failure here, including a missing scheduler configuration or server, is ignored so the
	// remaining steps still run.
	try {
	    manager.getZenvizoServer().getQuartzConfig().getServer().stopServer();
	    if (log)
		logRecord.addField("scheduler-stopped", "quartz");
	    System.err.println("==> Scheduler Server stopped");
	} catch (Exception x) {
	}

	// stop superviser log
	try {
	    manager.getLogger().getSuperviserLog().stop();
	    System.err.println("==> SuperviserLog stopped");
	} catch (Exception x) {
	}

	// Both naming URLs are recorded under the same field name used for the stopped protocol
	// servers.
	if (log) {
	    if (manager.getCosNamingUrl() != null)
		logRecord.addField("ejb-server-stopped", manager.getCosNamingUrl());
	    if (manager.getRmiNamingUrl() != null)
		logRecord.addField("ejb-server-stopped", manager.getRmiNamingUrl());
	}

	// finish only asks the lease thread to end. The loop then polls every 100 ms until that thread
	// has died, so it is gone before the pools are destroyed. An interrupt during the sleep is
	// ignored and the wait goes on.
	ServerLeaseManager lm = (ServerLeaseManager)manager.getLeaseManager();
	lm.finish();
	while (lm.isAlive())
	    try {
		Thread.sleep(100);
	    } catch (InterruptedException x) {
	    }

	// destroy every pool except entity bean and jdbc pools
	Iterator pi = manager.getPoolManager().iterator();
	// First pass destroys every pool that is neither an entity bean pool nor a JDBC pool, so
	// entity pools go only after these and JDBC pools go last.
	while (pi.hasNext()) {
	    Object pool = pi.next();
	    if (pool instanceof EntityBeanPool)
		continue;
	    if (pool instanceof JdbcConnectionPool)
		continue;
	    // An MDB pool has its expiration time reset and is flagged for removal once empty before
	    // it is destroyed. Its key is then logged as a stopped MDB.
	    if (pool instanceof MDBPool) {
		((MDBPool)pool).resetExpirationTime();
		((MDBPool)pool).setRemoveWhenEmpty(true);
		((MDBPool)pool).destroy();
		if (log)
		    logRecord.addField("mdb-stopped", ((MDBPool)pool).getKey().toString());
		continue;
	    }
	    ((AbstractPool)pool).destroy();
	}
	// Second pass handles entity bean pools only.
	pi = manager.getPoolManager().iterator();
	while (pi.hasNext()) {
	    Object pool = pi.next();
	    if (pool instanceof EntityBeanPool)
		((AbstractPool)pool).destroy();
	}
	// destroy jdbc
	pi = manager.getPoolManager().iterator();
	// Third pass handles JDBC pools, which are taken down with killDestroy rather than destroy.
	while (pi.hasNext()) {
	    Object pool = pi.next();
	    if (pool instanceof JdbcConnectionPool)
		((AbstractPool)pool).killDestroy();
	}

	// unbind licensing
	LicenseConfig lc = manager.getZenvizoServer().getLicenseConfig();
	// The license server is unbound from RMI naming and stopped only when both the server and its
	// URL exist. Each of the two steps ignores its own failure.
	if (lc != null) {
	    LicenseServer licsrv = lc.getLicenseServer();
	    if (licsrv != null && manager.getLicenseServerUrl() != null) {
		try {
		    Naming.unbind(manager.getLicenseServerUrl());
		    if (log)
			logRecord.addField("license-server-stopped", manager.getLicenseServerUrl());
		} catch (Exception x) {
		}
		try {
		    licsrv.stopServer();
		} catch (Exception x) {
		}
	    }
	    System.err.println("==> License Server stopped");
	}

	// release recognizers
	JeediEntityResolver.reset();
	System.err.println("==> RecognizerSystem stopped");

	// unbind the skeletons
	manager.unbindAllProto(logRecord, log);
	System.err.println("==> Unbound skeletons");

	// shutdown the broker
	try {
	    manager.getFsBroker().shutdown();
	    if (log)
		logRecord.addField("jeefs-server-stopped", manager.getFsBroker().getRegistryUrl());
	    System.err.println("==> FileBroker stopped");
	} catch (Exception x) {
	}

	// release the resources
	manager.getPoolManager().releaseResources();
	System.err.println("==> Resources stopped");

	// destroy every connection pool
	Iterator it = manager.getPoolManager().iterator();
	// After releaseResources the pool manager is walked once more. Connector pools are destroyed
	// at once, while every other pool is collected and destroyed in a second loop, so all
	// connector pools go first.
	ArrayList ejbPools = new ArrayList();
	while (it.hasNext()) {
	    Object p = it.next();
	    if (p instanceof ConnectionPool)
		((ConnectionPool)p).destroy();
	    else
		ejbPools.add(p);
	}
	System.err.println("==> RA stopped");

	// destroy effectively the ejb pools
	for (int i = 0; i < ejbPools.size(); i++)
	    ((AbstractPool)ejbPools.get(i)).destroy();
	System.err.println("==> EJB pools cleaned");

	// Skipped when no web container exists. A failure here prints its stack trace.
	if (manager.getWebContainer() != null) {
	    try {
		manager.getWebContainer().stop();
		System.err.println("==> Tomcat stopped");
	    } catch (Exception x) {
		x.printStackTrace();
	    }
	}

	// Each repository is closed in its own try, so a failure in one still lets the other close.
	// Both receive the record so they can add their own fields.
	try {
	    manager.getRepository().close(logRecord, log);
	    System.err.println("==> Database closed");
	} catch (Exception x) {
	}
	try {
	    manager.getBpmRepository().close(logRecord, log);
	    System.err.println("==> BPM Database closed");
	} catch (Exception x) {
	}

	PrintWriter logWriter = manager.getLogWriter();
	// The record is written after the repositories have closed, so their fields are included, and
	// before the logger is stopped.
	if (log) {
	    logWriter.print(logRecord);
	    logWriter.flush();
	}

	// release the Dispatchers
	if (manager.getLogger().getLogDispatcher() != null)
	    manager.getLogger().getLogDispatcher().unbind();
	// Deleting the archive database depends only on a superviser log being present.
	if (manager.getLogger().getSuperviserLog() != null) {
	    SuperviserLog.deleteArchiveDatabase(true);
	}

	manager.getLogger().stopLogger(true);
	System.err.println("==> Logger stopped");

	// release external systems
	for (int i = 0; manager.getExternalSystemThread() != null && i < manager.getExternalSystemThread().size(); i++) {
	    Thread es = (Thread)manager.getExternalSystemThread().get(i);
	    // hsqldb and h2 launchers are handled below
	    if (es instanceof HsqldbLauncher || es instanceof H2Launcher)
		continue;
	    // Each external system is stopped through a public no-argument stopServer method found by
	    // reflection. A thread lacking one, or whose call throws, only produces an error line.
	    try {
		Method mt = es.getClass().getMethod("stopServer", (Class[])null);
		mt.invoke(es, (Object[])null);
	    } catch (Throwable t) {
		System.err.println("==> " + es.getClass().getName() + ": " + t.getMessage());
	    }
	}
	System.err.println("==> ExternalSystem stopped");

	// shutdown the database
	if (manager.getDataBaseServer() != null) {
	    manager.getDataBaseServer().close();
	    System.err.println("==> Repository closed");
	}

	// shutdown embeded hsql database
	try {
	    // Every JDBC source of the HSQLDB resource with a file URL is opened with its configured
	    // user and password and sent SHUTDOWN. A failure for one source is printed and the loop
	    // moves on to the next.
	    JdbcResource res = manager.getResources().getAnyJdbcResource("org.hsqldb.jdbcDriver");
	    if (res != null) {
		JdbcSource[] hsql = res.getJdbcSource();
		for (int i = 0; hsql != null && i < hsql.length; i++) {
		    ConfigProperty[] cp = hsql[i].getConfigProperty();
		    String url = (String)ConfigProperty.getValue("url", cp);
		    // Only file URLs are shut down. The prefix is 17 characters long, so for example
		    // "jdbc:hsqldb:file:data/app" with a relative path becomes <zenvizo.base>/db/hsql/app,
		    // keeping only the last name.
		    if (url.startsWith("jdbc:hsqldb:file:")) {
			try {
			    String rep = url.substring(17);
			    File f = new File(rep);
			    if (!f.isAbsolute()) {
				StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
				sb.append(File.separatorChar).append("db");
				sb.append(File.separatorChar).append("hsql");
				File dir = new File(sb.toString());
				f = new File(dir, f.getName());
				url = "jdbc:hsqldb:file:" + f.getAbsolutePath();
			    }
			    Connection conn = DriverManager.getConnection(url,
				    (String)ConfigProperty.getValue("user", cp),
				    (String)ConfigProperty.getValue("password", cp));
			    Statement stmt = conn.createStatement();
			    stmt.execute("SHUTDOWN");
			    conn.close();
			    System.err.println("Internal HSQL database " + url + " shotdown");
			} catch (Exception e) {
			    System.err.println("HSQLDB " + url + " shutdown error : " + e.toString());
			}
		    }
		}
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}
	// the following ensures that the hsqldb static cache is cleaned
	try {
	    DatabaseManager.closeDatabases(0);
	} catch (Exception e) {
	    e.printStackTrace();
	}
	// shutdown embedded h2 database
	try {
	    JdbcResource res = manager.getResources().getAnyJdbcResource("org.h2.Driver");
	    if (res != null) {
		JdbcSource[] h2 = res.getJdbcSource();
		for (int i = 0; h2 != null && i < h2.length; i++) {
		    ConfigProperty[] cp = h2[i].getConfigProperty();
		    String url = (String)ConfigProperty.getValue("url", cp);
		    // The prefix is 13 characters long. A relative path is resolved under
		    // <zenvizo.base>/db/h2, keeping only the last name.
		    if (url.startsWith("jdbc:h2:file:")) {
			try {
			    // For example, jdbc:h2:file:data/app gives rep data/app, which is relative, so the
			    // URL becomes jdbc:h2:file: followed by the absolute path
			    // <zenvizo.base>/db/h2/app.
			    String rep = url.substring(13);
			    File f = new File(rep);
			    if (!f.isAbsolute()) {
				StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
				sb.append(File.separatorChar).append("db");
				sb.append(File.separatorChar).append("h2");
				File dir = new File(sb.toString());
				f = new File(dir, f.getName());
				url = "jdbc:h2:file:" + f.getAbsolutePath();
			    }
			    Connection conn = DriverManager.getConnection(url,
				    (String)ConfigProperty.getValue("user", cp),
				    (String)ConfigProperty.getValue("password", cp));
			    Statement stmt = conn.createStatement();
			    stmt.execute("SHUTDOWN");
			    conn.close();
			    System.err.println("Internal H2 database " + url + " shotdown");
			} catch (Exception e) {
			    System.err.println("H2 " + url + " shutdown error : " + e.toString());
			}
		    }
		}
	    }
	    // After the SHUTDOWN statements, only the first H2Launcher in the external system list is
	    // closed, because the break ends the search.
	    for (int i = 0; manager.getExternalSystemThread() != null &&
		    i < manager.getExternalSystemThread().size(); i++) {
		Thread es = (Thread)manager.getExternalSystemThread().get(i);
		if (es instanceof H2Launcher) {
		    H2Launcher db;
		    try {
			db = (H2Launcher)es;
			db.close();
			System.err.println("Internal H2 database closed");
		    } catch (Exception e) {
			e.printStackTrace();
		    }
		    break;
		}
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}
	// unregister sql drivers only when the JVM quits: a fail-over stop runs this on its own thread
	// and may start the server again in this JVM
	try {
	    Enumeration<Driver> en = DriverManager.getDrivers();
	    // The thread test sits in the loop condition, so on any other thread no driver is removed,
	    // yet the final message still prints. Drivers are matched by a substring of their
	    // toString.
	    while (Thread.currentThread() == this && en.hasMoreElements()) {
		Driver driver = en.nextElement();
		if (driver.toString().indexOf("hsqldb") != -1
			|| driver.toString().indexOf("h2") != -1) {
		    try {
			DriverManager.deregisterDriver(driver);
			System.err.println("Driver " + driver + " unregistered");
		    } catch (SQLException e) {
			System.err.println("Error while de-registering SQL driver " + driver
				+ " : " + e.getMessage());
		    }
		}
	    }
	    System.err.println("==> SQL drivers unregistered");
	} catch (Throwable t) {
	    t.printStackTrace();
	}

	// finally release naming resources
	manager.getNamingManager().stopNaming();
	System.err.println("==> Naming stopped");

	manager.displayLogo();
	System.err.println("Zenvizo EJB server stopped at " + sdf.format(new Date()));

    }
}
