/*
 * Exposes a server JDBC source inside a naming context as a DataSource that forwards every call to
 * the wrapper currently registered with the manager. The constructor picks the binding name: the
 * resource reference name for application refs, or the source's own name when there is no runtime
 * ref. bind must run before any connection call, since it captures the manager the lookups depend
 * on. Missing sources give null or -1 rather than exceptions.
 */
package zenvizo.server.resource;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.sql.DataSource;

import zenvizo.server.Manager;
import zenvizo.server.NameBind;
import zenvizo.server.deploy.ResourceRef;
import zenvizo.server.deploy.runtime.JdbcSource;
import zenvizo.server.deploy.runtime.RtResourceRef;

/**
 * DataSource bound into a naming context. Every call looks up the server-level source by
 * zenvizoJndiName, so it always uses whatever is registered at that moment.
 */
public class JdbcFactory implements DataSource {

  RtResourceRef rtResource;
  ResourceRef resource;
  String jndiName;
  String zenvizoJndiName;
  Manager manager;
  public boolean repository;

  /**
   * A null runtime ref marks this as the repository case, bound under the source's own JNDI name.
   * Otherwise the application's res-ref name is used, while lookups always use the source's name.
   */
  public JdbcFactory(JdbcSource jdbcSource,
          RtResourceRef rt, ResourceRef r) {
    rtResource = rt;
    resource = r;
    if (rtResource == null) {
      repository = true;
    }
    if (!repository) {
      jndiName = rtResource.getResRefName();
    } else {
      jndiName = jdbcSource.getJndiName();
    }
    zenvizoJndiName = jdbcSource.getJndiName();
  }

  public void bind(Context ctx)
          throws NamingException {
    // The manager singleton is read once, under the lock, so concurrent binds all see the same
    // instance.
    synchronized (this) {
      if (manager == null) {
        manager = Manager.getInstance();
      }
    }
    // A leading jdbc/ is dropped before parsing, e.g. jdbc/orders is bound as orders relative to
    // ctx.
    if (jndiName.startsWith("jdbc/")) {
      NameBind.addBinding(ctx, Environment.parse(jndiName.substring(5)), this);
    } else {
      NameBind.addBinding(ctx, Environment.parse(jndiName), this);
    }
  }

  public Object getDataSource() {
    return this;
  }

  /**
   * Returns null rather than throwing when the source is not registered or has no content yet.
   */
  public Connection getConnection()
          throws SQLException {
    JdbcSource ds = (JdbcSource)manager.getJdbcDataSource(zenvizoJndiName);
    if (ds == null) {
      return null;
    }
    DataSource dw = (DataSource)ds.getContent();
    if (dw == null) {
      return null;
    }
    return dw.getConnection();
  }

  public Connection getConnection(String user, String pass)
          throws SQLException {
    JdbcSource ds = (JdbcSource)manager.getJdbcDataSource(zenvizoJndiName);
    if (ds == null) {
      return null;
    }
    DataSource dw = (DataSource)ds.getContent();
    if (dw == null) {
      return null;
    }
    return dw.getConnection(user, pass);
  }
  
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
  
  public PrintWriter getLogWriter()
  throws SQLException {
    JdbcSource ds = (JdbcSource)manager.getJdbcDataSource(zenvizoJndiName);
    if (ds == null) {
      return null;
    }
    DataSource dw = (DataSource)ds.getContent();
    if (dw == null) {
      return null;
    }
    return dw.getLogWriter();
  }

  public void setLogWriter(PrintWriter out) 
  throws SQLException {
    JdbcSource ds = (JdbcSource)manager.getJdbcDataSource(zenvizoJndiName);
    if (ds == null) {
      return;
    }
    DataSource dw = (DataSource)ds.getContent();
    if (dw == null) {
      return;
    }
    dw.setLogWriter(out);
  }

  public void setLoginTimeout(int sec) 
  throws SQLException {
    JdbcSource ds = (JdbcSource)manager.getJdbcDataSource(zenvizoJndiName);
    if (ds == null) {
      return;
    }
    DataSource dw = (DataSource)ds.getContent();
    if (dw == null) {
      return;
    }
    dw.setLoginTimeout(sec);
  }

  /**
   * -1 stands for a missing source or a source without content.
   */
  public int getLoginTimeout() 
  throws SQLException {
    JdbcSource ds = (JdbcSource)manager.getJdbcDataSource(zenvizoJndiName);
    if (ds == null) {
      return -1;
    }
    DataSource dw = (DataSource)ds.getContent();
    if (dw == null) {
      return -1;
    }
    return dw.getLoginTimeout();
  }

  String getJndiName() {
    return jndiName;
  }
}
