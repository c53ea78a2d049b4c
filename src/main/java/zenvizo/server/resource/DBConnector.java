/*
 * Opens a database connection for a JdbcDataSourceWrap as a PrivilegedExceptionAction, so it can
 * be passed to AccessController.doPrivileged. run() tests the wrapped data source against the JDBC
 * source kinds in turn and asks the first match for a connection, using the stored user and
 * password only when named is set.
 */
package zenvizo.server.resource;

import java.security.PrivilegedExceptionAction;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.Properties;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.DataSource;
import javax.sql.XADataSource;

/**
 * DBConnector
 *
 */
class DBConnector implements PrivilegedExceptionAction {

    JdbcDataSourceWrap dsw;
    boolean named;
    String name;
    String pass;

    DBConnector(JdbcDataSourceWrap dsw, boolean named, String name, String pass) {
        this.dsw = dsw;
        this.named = named;
        this.name = name;
        this.pass = pass;
    }

    public Object run() throws Exception {
        Object dataSource = dsw.getDataSource();
        Object con = null;
        // The order matters for a class that implements several interfaces: XADataSource wins over
        // ConnectionPoolDataSource, which wins over DataSource and then Driver. The result may
        // therefore be an XAConnection, a PooledConnection or a Connection.
        if(dataSource instanceof XADataSource) {
            if(named) {
                con = ((XADataSource) dataSource).getXAConnection(this.name, this.pass);
            } else {
                con = ((XADataSource) dataSource).getXAConnection();
            }
        } else if(dataSource instanceof ConnectionPoolDataSource) {
            ConnectionPoolDataSource cpds = (ConnectionPoolDataSource) dataSource;
            if(named) {
                con = cpds.getPooledConnection(this.name, this.pass);
            } else {
                con = cpds.getPooledConnection();
            }
        } else if(dataSource instanceof DataSource) {
            if(named) {
                con = ((DataSource) dataSource).getConnection(this.name, this.pass);                        
            } else {
                con = ((DataSource) dataSource).getConnection();
            }
        } else if(dataSource instanceof Driver) {
            // Credentials go into the wrapper's properties as "user" and "password" entries before
            // connect(url, info).
            Properties info = dsw.getProperties();
            String url = dsw.getUrl();
            if(named) {
                info.put("user", this.name);
                info.put("password", this.pass);
            }
            con = ((Driver) dataSource).connect(url, info);
        } else {
            // Any other source type fails with an SQLException that names its class.
            throw new SQLException("Data Source " + dataSource.getClass().getName() + " unsupported.");
        }
        String s = con.toString();
        if(s.indexOf("hsql") != -1) {
        }        
        return con;
    }
}
