/*
 * Wraps one physical JDBC connection taken from a JdbcConnectionContainer and sends almost every
 * Connection call through con(), which refuses work once the wrapper is closed. close sets the
 * closed flag at most once and reports a ConnectionEvent, with this wrapper as its source, to the
 * container's listener; the physical connection itself is left open. The wrapper also serves as
 * the PooledConnection: getConnection hands out the physical connection with no closed check, and
 * listener registration is ignored.
 */
package zenvizo.server.resource;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

/**
 * Connection handed to the application by a pooled data source. It
 * delegates to the physical connection of its pool entry; closing it
 * gives the entry back to the pool (connectionClosed on the container's
 * listener) instead of closing the physical connection. Once closed, it
 * refuses every call.
 */
public class JdbcConnectionWrap implements Connection, PooledConnection
{
    /**
     * Supplies the physical connection at construction, the listener that close notifies, and the
     * answer to getPooledConnection.
     */
    JdbcConnectionContainer container;
    /**
     * Read once in the constructor; every delegating method works on this reference.
     */
    Connection connection;
    /**
     * Set only by close and never cleared in this class, so a closed wrapper stays closed.
     */
    boolean closed;

    /**
     * cc must not be null, since its connection is fetched right away.
     */
    public JdbcConnectionWrap(JdbcConnectionContainer cc)
    {
        container = cc;
        connection = cc.getConnection();
    }

    public JdbcConnectionContainer getConnectionContainer()
    {
        return container;
    }

    /**
     * @return the physical connection
     */
    public Connection getConnection()
    {
        // Bypasses the closed check, so callers reach the physical connection even after close.
        return connection;
    }

    /**
     * Answers from the container instead of returning this wrapper, although this class itself
     * implements PooledConnection.
     */
    public PooledConnection getPooledConnection() throws SQLException
    {
        return container.getPooledConnection();
    }

    /**
     * Every delegating method goes through here, so after close each of them throws SQLException
     * before the physical connection is touched.
     */
    Connection con() throws SQLException
    {
        if (closed)
            throw new SQLException("Connection closed");
        return connection;
    }

    /**
     * Gives the connection back to the pool; later calls do nothing.
     */
    public void close() throws SQLException
    {
        // The test and set happen under the lock so two concurrent close calls notify the listener
        // only once; the listener call itself runs outside the lock.
        synchronized (this)
        {
            if (closed)
                return;
            closed = true;
        }
        // With no listener the flag is still set, but nobody is told that the wrapper closed.
        ConnectionEventListener cel = container.getConnectionEventListener();
        if (cel != null)
            cel.connectionClosed(new ConnectionEvent(this));
    }

    /**
     * Reports only this wrapper's flag; the state of the physical connection is not consulted.
     */
    public boolean isClosed() throws SQLException
    {
        return closed;
    }

    /**
     * The only listener told is the pool's, which the container holds.
     */
    public void addConnectionEventListener(ConnectionEventListener listener)
    {
    }

    /**
     * Does nothing, matching addConnectionEventListener.
     */
    public void removeConnectionEventListener(ConnectionEventListener listener)
    {
    }

    /**
     * Statements are not pooled, so there are no statement events.
     */
    public void addStatementEventListener(StatementEventListener listener)
    {
    }

    /**
     * Does nothing, matching addStatementEventListener.
     */
    public void removeStatementEventListener(StatementEventListener listener)
    {
    }

    public Statement createStatement() throws SQLException
    {
        // Statements come straight from the physical connection and are not tracked here, so
        // closing the wrapper does not close them.
        return con().createStatement();
    }

    public PreparedStatement prepareStatement(String sql) throws SQLException
    {
        return con().prepareStatement(sql);
    }

    public CallableStatement prepareCall(String sql) throws SQLException
    {
        return con().prepareCall(sql);
    }

    public String nativeSQL(String sql) throws SQLException
    {
        return con().nativeSQL(sql);
    }

    public void setAutoCommit(boolean autoCommit) throws SQLException
    {
        // Settings made through the wrapper stay on the physical connection after close, because
        // close does not reset them.
        con().setAutoCommit(autoCommit);
    }

    public boolean getAutoCommit() throws SQLException
    {
        return con().getAutoCommit();
    }

    public void commit() throws SQLException
    {
        // No transaction state is kept here; commit and rollback act on the physical connection
        // directly.
        con().commit();
    }

    public void rollback() throws SQLException
    {
        con().rollback();
    }

    public DatabaseMetaData getMetaData() throws SQLException
    {
        return con().getMetaData();
    }

    public void setReadOnly(boolean readOnly) throws SQLException
    {
        con().setReadOnly(readOnly);
    }

    public boolean isReadOnly() throws SQLException
    {
        return con().isReadOnly();
    }

    public void setCatalog(String catalog) throws SQLException
    {
        con().setCatalog(catalog);
    }

    public String getCatalog() throws SQLException
    {
        return con().getCatalog();
    }

    public void setTransactionIsolation(int level) throws SQLException
    {
        con().setTransactionIsolation(level);
    }

    public int getTransactionIsolation() throws SQLException
    {
        return con().getTransactionIsolation();
    }

    public SQLWarning getWarnings() throws SQLException
    {
        return con().getWarnings();
    }

    public void clearWarnings() throws SQLException
    {
        con().clearWarnings();
    }

    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException
    {
        return con().createStatement(resultSetType, resultSetConcurrency);
    }

    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException
    {
        return con().prepareStatement(sql, resultSetType, resultSetConcurrency);
    }

    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException
    {
        return con().prepareCall(sql, resultSetType, resultSetConcurrency);
    }

    public Map<String, Class<?>> getTypeMap() throws SQLException
    {
        return con().getTypeMap();
    }

    public void setTypeMap(Map<String, Class<?>> map) throws SQLException
    {
        con().setTypeMap(map);
    }

    public void setHoldability(int holdability) throws SQLException
    {
        con().setHoldability(holdability);
    }

    public int getHoldability() throws SQLException
    {
        return con().getHoldability();
    }

    public Savepoint setSavepoint() throws SQLException
    {
        return con().setSavepoint();
    }

    public Savepoint setSavepoint(String name) throws SQLException
    {
        return con().setSavepoint(name);
    }

    public void rollback(Savepoint savepoint) throws SQLException
    {
        con().rollback(savepoint);
    }

    public void releaseSavepoint(Savepoint savepoint) throws SQLException
    {
        con().releaseSavepoint(savepoint);
    }

    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException
    {
        return con().createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException
    {
        return con().prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException
    {
        return con().prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException
    {
        return con().prepareStatement(sql, autoGeneratedKeys);
    }

    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException
    {
        return con().prepareStatement(sql, columnIndexes);
    }

    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException
    {
        return con().prepareStatement(sql, columnNames);
    }

    public Clob createClob() throws SQLException
    {
        return con().createClob();
    }

    public Blob createBlob() throws SQLException
    {
        return con().createBlob();
    }

    public NClob createNClob() throws SQLException
    {
        return con().createNClob();
    }

    public SQLXML createSQLXML() throws SQLException
    {
        return con().createSQLXML();
    }

    public boolean isValid(int timeout) throws SQLException
    {
        return con().isValid(timeout);
    }

    public String getClientInfo(String name) throws SQLException
    {
        return con().getClientInfo(name);
    }

    public Properties getClientInfo() throws SQLException
    {
        return con().getClientInfo();
    }

    public Array createArrayOf(String typeName, Object[] elements) throws SQLException
    {
        return con().createArrayOf(typeName, elements);
    }

    public Struct createStruct(String typeName, Object[] attributes) throws SQLException
    {
        return con().createStruct(typeName, attributes);
    }

    public void setSchema(String schema) throws SQLException
    {
        con().setSchema(schema);
    }

    public String getSchema() throws SQLException
    {
        return con().getSchema();
    }

    public void abort(Executor executor) throws SQLException
    {
        // Aborts the physical connection itself; this wrapper's closed flag stays false
        // afterwards.
        con().abort(executor);
    }

    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException
    {
        con().setNetworkTimeout(executor, milliseconds);
    }

    public int getNetworkTimeout() throws SQLException
    {
        return con().getNetworkTimeout();
    }

    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        // The answer comes from the physical connection's own unwrap, not from this wrapper class.
        return con().unwrap(iface);
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
        return con().isWrapperFor(iface);
    }

    public void setClientInfo(String name, String value) throws SQLClientInfoException
    {
        // con() cannot be used here because its SQLException does not fit the declared
        // SQLClientInfoException, so the closed check is repeated with an exception that carries
        // no message.
        if (closed)
            throw new SQLClientInfoException();
        connection.setClientInfo(name, value);
    }

    public void setClientInfo(Properties properties) throws SQLClientInfoException
    {
        if (closed)
            throw new SQLClientInfoException();
        // Same check as the single-property setter before the whole set is passed on.
        connection.setClientInfo(properties);
    }
}
