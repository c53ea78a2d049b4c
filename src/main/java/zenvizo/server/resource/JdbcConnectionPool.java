/*
 * Pools JDBC connections for one configured data source and acts as the connection event listener
 * of each connection it opens. Closed connections are handed back through setAvailable and failed
 * ones are removed. startSession optionally obtains a license string, opens a connection through
 * DBConnector under doPrivileged, and wraps the result in a JdbcConnectionContainer. matchSession
 * searches the available containers for a matching user:password identity, and destroy closes the
 * connection and frees its license. The license client is created lazily on the first license
 * request; requestLicense and createLicenseClient share the cat, url and grantTime fields.
 */
package zenvizo.server.resource;

import java.io.PrintWriter;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.sql.Connection;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;

import zenvizo.license.client.LicenseClientImpl;
import zenvizo.manager.AbstractPool;
import zenvizo.manager.StateEvent;
import zenvizo.server.Manager;
import zenvizo.server.deploy.runtime.JdbcSource;
import zenvizo.server.deploy.runtime.LicenseConfig;
import zenvizo.server.log.ServerTrace;
import zenvizo.transaction.TxContext;
import zenvizo.util.LogRecord;

public class JdbcConnectionPool extends AbstractPool implements ConnectionEventListener {

	JdbcSource jdbcSource;

	Manager manager;

	LicenseClientImpl licenseClient;

	String cat;

    String url;

    // 8 hours in milliseconds
    static final long oneDay = 60 * 60 * 8 * 1000;

    /**
     * Records when requestLicense last received a license whose checked field exceeded 255. It
     * starts at 0, so the first request goes out.
     */
    long grantTime;

	public JdbcConnectionPool(Manager mgr) {
		manager = mgr;
	}

	/**
	 * A value of -1 from the source leaves the pool's existing lease or maximum unchanged.
	 */
	public void setJdbcSource(JdbcSource ds) {
		jdbcSource = ds;
		int val = ds.getPersistence();
		if (val != -1) setLease(val);
		val = ds.getMaxConnections();
		if (val != -1) setMaximum(val);
	}

    public long getInstanceTimeout(Object[] args) {
		return 0;
	}

	public Object matchSession(Object[] args) throws Exception {
		ServerTrace st = manager.getServerTrace();
		String handle = null;
		StringBuffer sb;
		// The key has the same user:password form as JdbcConnectionContainer's idString: args
		// {app, pw} give app:pw, and null args give ':', which matches connections opened without
		// credentials.
		if (args != null) {
			sb = new StringBuffer();
			if (args[0] != null) sb.append(args[0].toString());
			sb.append(':');
			if (args[1] != null) sb.append(args[1].toString());
			handle = sb.toString();
		} else {
			handle = new String(":");
		}
		StringBuffer trace = null;
		if (st.isEnabled(32)) {
			// the password part of the handle is kept out of the trace
			String traceUser = (args != null && args[0] != null) ? args[0].toString() : "";
			trace = new StringBuffer();
			trace.append("\t<name>").append(jdbcSource.getJndiName());
			trace.append("</name>\n");
			trace.append("\t<match>").append(traceUser);
			trace.append("</match>\n");
		}
		Object ses = null;
		// The first equivalent container wins, in the iteration order of the available map's
		// values.
		Iterator it = available.values().iterator();
		while(it.hasNext()) {
			JdbcConnectionContainer o = (JdbcConnectionContainer) it.next();
			if (trace != null) {
				trace.append("\t<available>").append(o.toString());
				trace.append("</available>\n");
			}
			if (o.isEquivalent(handle)) {
				ses = o;
				break;
			}
		}
		if (trace != null) {
			if (ses != null) {
				trace.append("\t<found>").append(ses.toString());
				trace.append("</found>\n");
			} else {
				trace.append("\t<found></found>\n");
			}
			st.trace("jdbc-pool", trace.toString());
		}
		return ses;
	}

	public Object startSession(String id, Object[] args) throws Exception {
		String name = "";
		String pass = "";
		boolean named = false;
		// Credentials are used only when a user name is given; a missing password then becomes
		// empty.
		if (args != null && args[0] != null) {
			name = (String) args[0];
			if (args[1] != null) pass = (String) args[1];
			named = true;
		}
        String license = null;
        String jdbcDriver = jdbcSource.getResource().getDriver();
        // No license is requested for the org.hsqldb.jdbcDriver driver or for repository and BPM
        // repository sources. requestLicense itself may also return null.
        if (!"org.hsqldb.jdbcDriver".equals(jdbcDriver)) {
        if (!jdbcSource.isRepository() && !jdbcSource.isBpmRepository()) {
            license = requestLicense(5000);
        }
        }
		JdbcDataSourceWrap dsw = (JdbcDataSourceWrap) jdbcSource.getContent();
		DBConnector dbc = new DBConnector(dsw, named, name, pass);
		Object con = null;
		try {
			// DBConnector runs as a privileged action, so a connect failure arrives wrapped in
			// PrivilegedActionException.
			con = AccessController.doPrivileged(dbc);
		} catch(PrivilegedActionException px) {
            // Any license already granted is freed before the underlying exception is rethrown, so
            // a failed connect does not keep one. Errors raised while freeing it are only printed.
            try {
                if (license != null) {
                    licenseClient.free(license);
                }
            } catch(Throwable th) {
                th.printStackTrace();
            }
            throw px.getException();
		}
		JdbcConnectionContainer cc = null;
		// When the driver returns a PooledConnection, the container keeps it alongside its logical
		// Connection.
		if (con instanceof PooledConnection) {
			cc = new JdbcConnectionContainer(((PooledConnection) con).getConnection(),
                                             name, pass, jdbcSource.getJndiName(), jdbcSource.toString());
			cc.setPooledConnection((PooledConnection) con);
		} else {
			cc = new JdbcConnectionContainer((Connection) con, name, pass, jdbcSource.getJndiName(),
                                             jdbcSource.toString());
		}
		cc.setConnectionEventListener(this);
		ServerTrace st = manager.getServerTrace();
		if (st.isEnabled(32)) {
			StringBuffer trace = new StringBuffer();
			trace.append("\t<start>").append(jdbcSource.getJndiName());
			trace.append("</start>\n");
			trace.append("\t<started>").append(cc.toString());
			trace.append("</started>\n");
			st.trace("jdbc-pool", trace.toString());
		}
        // The license travels with the container so that destroy can free it when the connection
        // is discarded.
        cc.setLicense(license);
		return cc;
	}

	public void destroy(Object o) {
		ServerTrace st = manager.getServerTrace();
		if (st.isEnabled(32)) {
			StringBuffer trace = new StringBuffer();
			trace.append("\t<name>").append(jdbcSource.toString());
			trace.append("</name>");
			trace.append("\t<destroy>").append(o.toString());
			trace.append("</destroy>\n");
			st.trace("jdbc-pool", trace.toString());
		}
		JdbcConnectionContainer cc = (JdbcConnectionContainer) o;
		Connection con = cc.getConnection();
		// Close errors are swallowed so that the license below is still freed.
		try {
			if (!con.isClosed()) {
				con.close();
			}
		} catch(Throwable th) {
		}
        if (cc.getLicense() != null) {
            try {
                licenseClient.free(cc.getLicense());
            } catch(Throwable th) {
                PrintWriter logWriter = manager.getLogWriter();
                LogRecord logRecord = manager.getLogRecord();
                if (logRecord.fill("error", "security.license-server-error")) {
                    // If adding the server field fails, the record is dropped without being
                    // printed.
                    if (url != null && !logRecord.addField("license-server", url)) {
                        return;
                    }
                    if (cat.length() > 0) {
                        logRecord.addField("cat", cat);
                    }
                    logRecord.addField("type", "ra.jdbc");
                    logRecord.setError(th);
                    logWriter.print(logRecord);
                    logWriter.flush();
                }
            }
        }
	}

	public void connectionClosed(ConnectionEvent event) {
		JdbcConnectionWrap cw = (JdbcConnectionWrap) event.getSource();
		JdbcConnectionContainer cont = cw.getConnectionContainer();
		// A closed connection is made available again for matchSession. The listener receives
		// state 1 with the wrapper as its source.
		setAvailable(cont);
		if (listener != null) {
			StateEvent se = new StateEvent(1, cw);
			listener.poolStateChanged(se);
		}
		if (!jdbcSource.isRepository() && !jdbcSource.isBpmRepository()) {
			log(cont.toString(), null);
		}
	}

	public void connectionErrorOccurred(ConnectionEvent event) {
		JdbcConnectionWrap cw = (JdbcConnectionWrap) event.getSource();
		JdbcConnectionContainer cont = cw.getConnectionContainer();
		// A connection that reported an error is removed rather than reused. The listener receives
		// state 2, and the SQLException is passed to log.
		remove(cont);
		if (listener != null) {
			StateEvent se = new StateEvent(2, cw);
			listener.poolStateChanged(se);
		}
		log(cont.toString(), event.getSQLException());
	}

	/**
	 * Writes an info record for a close (x null) or an error record otherwise. The record carries
	 * the data source JNDI name, the connection id and, when one exists, the transaction context's
	 * session id.
	 */
	void log(String name, Exception x) {
        String jdbcDriver = jdbcSource.getResource().getDriver();
        // Nothing is logged for the org.hsqldb.jdbcDriver driver or for three fixed JNDI names.
        if ("org.hsqldb.jdbcDriver".equals(jdbcDriver)) {
            return;
        }

        String jndiName = jdbcSource.getJndiName();
        if ("jdbc/repository".equals(jndiName))
            return;
        if ("jdbc/bpm".equals(jndiName))
            return;
        if ("jdbc/zer0sp4m".equals(jndiName))
            return;
        // connections used from SqlLessEJB are not logged
        if ("jdbc/work".equals(jndiName))
            try {
                // For jdbc/work, the current stack is scanned frame by frame and logging stops at
                // the first frame from SqlLessEJB. The unbraced if guards only this try block.
                StackTraceElement[] ste = (new Exception()).getStackTrace();
                for(int i = 0; i < ste.length; ++i) {
                    if ("zenvizo.server.system.sql.SqlLessEJB".equals(ste[i].getClassName())) return;
                }
            } catch(Throwable ignore) {
            }

		LogRecord logRecord = manager.getLogRecord();
	 	PrintWriter logWriter = manager.getLogWriter();
	 	String label = null;
	 	String level = null;
		if (x == null) {
			level = "info";
			label = "manager.jdbc-connection-closed";
		} else {
			label = "manager.jdbc-connection-error";
			level = "error";
		}
        // When fill returns false, nothing is printed.
        if (logRecord.fill(level, label)) {
            logRecord.addField("name", jdbcSource.getJndiName());
            logRecord.addField("id", name);
            logRecord.setError(x);
			String sid = TxContext.getSessId();
			if (sid != null) {
				logRecord.addField("sess-id", sid);
			}
			logWriter.print(logRecord);
			logWriter.flush();
		}
	}

    String requestLicense(int to) throws Exception {
        // Only the lazy client creation is synchronized; the grantTime check and the request below
        // run outside the lock.
        synchronized(this) {
            if (licenseClient == null) {
                createLicenseClient();
            }
        }

        // Within eight hours of grantTime, no license is requested and null is returned.
        if ((System.currentTimeMillis() - grantTime) > oneDay) {
            String license = licenseClient.request(to);
            // The reply is split on whitespace and its fourth token on '-'. If the third part of
            // that token parses above 255, grantTime is set, the license is freed and null is
            // returned. For example, a-b-300 triggers this, a-b-12 keeps the license, and a
            // non-numeric part is ignored.
            StringTokenizer sts = new StringTokenizer(license);
            for(int i = 0; i < 4 && sts.hasMoreTokens(); ++i) {
                String sval = sts.nextToken();
                if (i == 3) {
                    StringTokenizer stm = new StringTokenizer(sval, "-");
                    for(int j = 0; j < 3 && stm.hasMoreTokens(); ++j) {
                        String mval = stm.nextToken();
                        if (j == 2) {
                            try {
                                if (Integer.parseInt(mval) > 255) {
                                    grantTime = System.currentTimeMillis();
                                    licenseClient.free(license);
                                    license = null;
                                }
                            } catch(Exception x) {
                            }
                        }
                    }
                }
            }
            return license;
        }
        return null;
    }

    void createLicenseClient() throws Exception {
        // A null category becomes empty, so later cat.length() calls see a string.
        cat = manager.getZenvizoServer().getLicenseCategory();
        if (cat == null)
            cat = "";
        LicenseConfig lc = manager.getZenvizoServer().getLicenseConfig();
        if (lc != null) {
            // With forceLocal set, the manager's license server URL is used. Otherwise the
            // configured JNDI name is used, falling back to an address built from the manager's
            // rmi uid when that name is empty and a license server is configured.
            if (lc.getForceLocal()) {
                url = manager.getLicenseServerUrl();
            } else {
                url = lc.getJndiName();
                if ((url == null || url.length() == 0) && lc.getLicenseServer() != null)
                    url = manager.getUid("rmi") + "zenvizo/LicenseServer";
            }
        }
        try {
            // Without a URL, the client is built with the numeric argument 2000 instead.
            if (url != null && url.length() != 0) {
                licenseClient = new LicenseClientImpl(cat, "ra.jdbc", url, false);
            } else {
                licenseClient = new LicenseClientImpl(cat, "ra.jdbc", 2000, false);
            }
            licenseClient.connect();
        } catch(Exception t) {
            PrintWriter logWriter = manager.getLogWriter();
            LogRecord logRecord = manager.getLogRecord();
            if (logRecord.fill("error", "security.license-server-error")) {
                if (url != null && !logRecord.addField("license-server", url)) {
                    return;
                }
                if (cat.length() > 0) {
                    logRecord.addField("cat", cat);
                }
                logRecord.addField("type", "ra.jdbc");
                logRecord.setError(t);
                logWriter.print(logRecord);
                logWriter.flush();
            }
            throw t;
        }
    }

}
