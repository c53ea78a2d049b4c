/*
 * Wraps a JDBC source configured from deployment settings and hands out pooled connections tied to
 * the calling container. configure must run first: it loads the configured class and either
 * applies properties to it as a bean or, for a java.sql.Driver, builds a url and Properties read
 * back by getUrl and getProperties. getConnection without arguments takes credentials from the
 * caller's resource reference. The two-argument form then draws a connection from the pool
 * registered under the same JNDI name, registers it (and, for XA sources, its XAResource) with the
 * container, and logs the grant. Log writer and login timeout calls are forwarded to whichever
 * javax.sql interface the loaded object implements.
 */
package zenvizo.server.resource;

import java.io.File;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.Properties;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.DataSource;
import javax.sql.XAConnection;
import javax.sql.XADataSource;
import javax.transaction.xa.XAResource;

import zenvizo.manager.AbstractPool;
import zenvizo.manager.ExecutionThreadContext;
import zenvizo.server.Container;
import zenvizo.server.Manager;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.runtime.JdbcSource;
import zenvizo.server.deploy.runtime.ResourcePrincipal;
import zenvizo.server.deploy.runtime.RtResourceRef;
import zenvizo.server.deploy.runtime.RtServerObject;
import zenvizo.transaction.TxContext;
import zenvizo.util.Cipher;
import zenvizo.util.LogRecord;

public class JdbcDataSourceWrap implements DataSource {

  /**
   * Driver properties that accompany url; filled by configure only when the loaded class is a
   * java.sql.Driver, and the url itself is kept out of it.
   */
  Properties info;
  String url;
  String jndiName;
  Manager manager;
  public transient Object dataSource;
  /**
   * Class name taken from the resource's driver setting; configure instantiates it reflectively
   * into dataSource.
   */
  public transient String dataSourceClass;
  public boolean repository;
  
  public transient ConfigProperty configProperty[];
  /**
   * Connection pool looked up by jndiName on the first two-argument getConnection call and reused
   * afterwards.
   */
  public transient AbstractPool pool;
  public transient Connection connection;
  public transient int loginTimeout;
  public transient PrintWriter logWriter;

  public JdbcDataSourceWrap(JdbcSource jdbcSource, Manager mgr) {
    jndiName = jdbcSource.getJndiName();
    dataSourceClass = jdbcSource.getResource().getDriver();
    configProperty = jdbcSource.getConfigProperty();
    manager = mgr;
  }
  
  public void configure()
  throws Exception {
    dataSource = Class.forName(dataSourceClass).newInstance();
    // Classes that are not drivers are treated as beans and receive the config properties
    // directly; drivers instead get a Properties set built below.
    if (!(dataSource instanceof Driver)) {
      ConfigProperty.configure(dataSource, configProperty);  
    } else {
      info = new Properties();;
      for (int i=0; i<configProperty.length; i++) {
        String cn = configProperty[i].getConfigPropertyName();
        if ("url".equals(cn)) {
          url = (String)configProperty[i].getConfigPropertyValue();
          // Relative HSQLDB and H2 file paths are resolved under the zenvizo.base system property,
          // e.g. jdbc:hsqldb:file:test becomes jdbc:hsqldb:file:<base>/db/hsql/test. Every '/' is
          // then turned into the platform separator.
          if (dataSourceClass.equals("org.hsqldb.jdbcDriver") &&
              url.startsWith("jdbc:hsqldb:file:")) {
            StringBuffer ub = new StringBuffer("jdbc:hsqldb:file:");
            url = url.substring(ub.length());
            File fp = new File(url);
            if (!fp.isAbsolute()) {
              ub.append(System.getProperty("zenvizo.base"));
              ub.append("/db/hsql/").append(url);
            } else {
              ub.append(url);
            }
            url = ub.toString().replace('/', File.separatorChar);
          } else if (dataSourceClass.equals("org.h2.Driver") &&
                  url.startsWith("jdbc:h2:file:")) {
            StringBuffer ub = new StringBuffer("jdbc:h2:file:");
            url = url.substring(ub.length());
            File fp = new File(url);
            if (!fp.isAbsolute()) {
              ub.append(System.getProperty("zenvizo.base"));
              ub.append("/db/h2/").append(url);
            } else {
              ub.append(url);
            }
            url = ub.toString().replace('/', File.separatorChar);
          }
          // The resolved url is printed to standard error on every configure.
          System.err.println("DATABASE-URL:" + url);
        } else if ("password".equals(cn)) {
          // The password is passed through Cipher.decrypt with the "WL" key. When the result
          // starts with that prefix, the remainder replaces the stored value; otherwise the
          // original value is kept. A cipher that throws UnsupportedOperationException also leaves
          // the original value.
          Object value = configProperty[i].getConfigPropertyValue();
          try {
            String p = Cipher.decrypt("WL", (String)value);
            if (p.startsWith("WL")) {
              value = p.substring(2);
            }
          } catch (UnsupportedOperationException uoe) {
            ;
          }
          info.put(cn, value);
        } else if (configProperty[i].getConfigPropertyValue() != null) {
          info.put(cn, configProperty[i].getConfigPropertyValue());
        }
      }
    }
  }

  /**
   * Resolves credentials by walking from the thread's execution context to its container and
   * runtime object, then to the resource reference whose JNDI name equals this source's. The
   * credentials are then handed to getConnection(name, pass).
   */
  public Connection getConnection() 
  throws SQLException {
    String name = null;
    String pass = null;
    ExecutionThreadContext ctx = null;
    try {
      ctx = manager.getExecutionThreadContext();
    } catch (Exception nx) {
      ;
    }
    if (ctx != null) {
      // credentials from the matching resource reference of the container
      Container container = (Container)ctx.getContainer();
      if (container != null) {
        RtServerObject rt = container.getRtServerObject();
        if (rt != null) {
          RtResourceRef ref[] = rt.getRtResourceRef();
          if (ref != null) {
            for (int i=0; i<ref.length; i++) {
              // Only the first reference with the same JNDI name is used. The loop stops there
              // even when that reference has no principal, which leaves both credentials null.
              if (jndiName.equals(ref[i].getJndiName())) {
                ResourcePrincipal principal = ref[i].getResourcePrincipal();
                if (principal != null) {
                  name = principal.getUser();
                  pass = principal.getPassword();
                }
                break;
              }  
            }
          }
        }  
      }
    }
    // With no thread context, container or matching reference, null credentials reach the pool.
    return getConnection(name, pass);
  }

  public Connection getConnection(String name, String pass) 
  throws SQLException {
    if (pool == null) {
      pool = manager.getPoolManager().get(jndiName);
    }
    Object args[] = new Object[2];
    args[0] = name;
    args[1] = pass;
    JdbcConnectionWrap con = null;
    int waited = 0;
    ExecutionThreadContext ctx;
    try {
      long start = System.currentTimeMillis();
      JdbcConnectionContainer concon =
              (JdbcConnectionContainer)pool.getSession(args);
      con = new JdbcConnectionWrap(concon);
      waited = (int)(System.currentTimeMillis() - start);
      ctx = null;
    } catch (SQLException sq) {
      throw sq;
    } catch (Exception x) {
      x.printStackTrace();
      throw new SQLException(x.toString());
    }
    try {
      ctx = manager.getExecutionThreadContext();
    } catch (Exception nx) {
      ;
    }
    // Without a thread context the connection is returned without being registered anywhere.
    if (ctx != null) {
      Container container = (Container)ctx.getContainer();
      // For XA sources the pooled connection's XAResource is registered and enlisted, so the
      // connection joins the container's transaction. If enlistment fails, the SQLException is
      // raised after the connection has already been added to the container.
      if (dataSource instanceof javax.sql.XADataSource) {
        // JTA
        XAConnection xcon =
                (XAConnection)con.getPooledConnection();
        XAResource xar = xcon.getXAResource();
        container.addResource(con);
        container.addXAResource(xar);
        try {
          container.enlistResources();
        } catch (Exception x) {
          throw new SQLException(x.toString());
        }
      } else {
        container.addResource(con);
      }
    }
    log(con, ctx, waited);
    return con;
  }
  
  /**
   * Reports no wrapped interfaces: isWrapperFor is always false and unwrap returns null.
   */
  public boolean isWrapperFor(Class<?> iface)
  throws SQLException {
    return false;
  }

  public <T> T unwrap(Class<T> iface)
  throws SQLException {
    return null;
  }

  public java.util.logging.Logger getParentLogger()
  throws java.sql.SQLFeatureNotSupportedException {
    throw new java.sql.SQLFeatureNotSupportedException();
  }
  
  /**
   * Tries XADataSource, then ConnectionPoolDataSource, then DataSource, moving on whenever a cast
   * fails. A java.sql.Driver matches none of them, so it yields null.
   */
  public PrintWriter getLogWriter()
  throws SQLException {
    if (dataSource == null) {
      return null;
    }
    try {
      return ((XADataSource)dataSource).getLogWriter();
    } catch (ClassCastException cx) {
      ;
    }
    try {
      return ((ConnectionPoolDataSource)dataSource).getLogWriter();
    } catch (ClassCastException cx) {
      ;
    }
    try {
      return ((DataSource)dataSource).getLogWriter();
    } catch (ClassCastException cx) {
      ;
    }
    return null;
  }

  /**
   * Uses the same cast order as getLogWriter. The first matching interface receives the writer,
   * and a source matching none is left unchanged.
   */
  public void setLogWriter(PrintWriter out) 
  throws SQLException {
    try {
      ((XADataSource)dataSource).setLogWriter(out);
      return;
    } catch (ClassCastException cx) {
      ;
    }
    try {
      ((ConnectionPoolDataSource)dataSource).setLogWriter(out);
      return;
    } catch (ClassCastException cx) {
      ;
    }
    try {
      ((DataSource)dataSource).setLogWriter(out);
      return;
    } catch (ClassCastException cx) {
      ;
    }
  }

  /**
   * Forwards the timeout to the first of the three interfaces the source implements; a driver
   * receives nothing.
   */
  public void setLoginTimeout(int sec) 
  throws SQLException {
    try {
      ((XADataSource)dataSource).setLoginTimeout(sec);
      return;
    } catch (ClassCastException cx) {
      ;
    }
    try {
      ((ConnectionPoolDataSource)dataSource).setLoginTimeout(sec);
      return;
    } catch (ClassCastException cx) {
      ;
    }
    try {
      ((DataSource)dataSource).setLoginTimeout(sec);
      return;
    } catch (ClassCastException cx) {
      ;
    }
  }

  /**
   * -1 stands for a source that is not loaded yet or that matches none of the three interfaces,
   * such as a driver.
   */
  public int getLoginTimeout() 
  throws SQLException {
    if (dataSource == null) {
      return -1;
    }
    try {
      return ((XADataSource)dataSource).getLoginTimeout();
    } catch (ClassCastException cx) {
      ;
    }
    try {
      return ((ConnectionPoolDataSource)dataSource).getLoginTimeout();
    } catch (ClassCastException cx) {
      ;
    }
    try {
      return ((DataSource)dataSource).getLoginTimeout();
    } catch (ClassCastException cx) {
      ;
    }
    return -1;
  }
  
  /**
   * Writes a connection-granted record to the manager's log writer, unless the source or the
   * caller is excluded.
   */
  private void log(Object con, ExecutionThreadContext ctx, int waited) {
    // Connections from these named sources are never logged.
    if ("jdbc/repository".equals(jndiName)) {
      return;
    }
    if ("jdbc/bpm".equals(jndiName)) {
      return;
    }
    if ("jdbc/zer0sp4m".equals(jndiName)) {
      return;
    }
    // For jdbc/work, requests whose call stack contains SqlLessEJB are not logged. A failure while
    // scanning the stack falls through to logging.
    if ("jdbc/work".equals(jndiName)) {
      try {
        StackTraceElement[] ste = new Exception().getStackTrace();
        for (int i=0; i<ste.length; i++) {
          if ("zenvizo.server.system.sql.SqlLessEJB".equals(
                  ste[i].getClassName())) {
            return;
          }
        }
      } catch (Throwable ignore1) {
        ;
      }
    }
    // Prefers the process-wide Manager instance and falls back to the one given at construction.
    Manager mgr = Manager.getInstance();
    if (mgr == null) {
      mgr = manager;
    }
    Connection connection = ((JdbcConnectionWrap)con).getConnection();
    // Connections whose string form starts with org.hsqldb. are not logged.
    if (connection.toString().startsWith("org.hsqldb.")) {
      return;
    }
    PrintWriter logWriter = mgr.getLogWriter();
    LogRecord logRecord = mgr.getLogRecord();
    // Nothing is written unless the record accepts the message key. The name, id, waited and owner
    // fields depend on the type field being accepted, while sess-id is added whenever a
    // transaction session id exists.
    if (logRecord.fill("manager.jdbc-connection-granted")) {
      if (logRecord.addField("type",
                             connection.getClass().getName())) {
        logRecord.addField("name", jndiName);
        logRecord.addField("id", connection.toString());
        logRecord.addField("waited", Integer.toString(waited));
        if (ctx != null) {
          Container cont = (Container)ctx.getContainer();
          logRecord.addField("owner-id", cont.getObjectBaseHandler());
        }
      }
      String sid = TxContext.getSessId();
      if (sid != null) {
        logRecord.addField("sess-id", sid);
      }
      logWriter.print(logRecord);
      logWriter.flush();
    }
  }

  String getJndiName() {
    return jndiName;
  }
  
  Object getDataSource() {
    return dataSource;
  }
  
  String getUrl() {
    return url;
  }
  
  /**
   * Returns a copy, so callers cannot change the properties held for the driver.
   */
  Properties getProperties() {
    return (Properties)info.clone();
  }
  

}
