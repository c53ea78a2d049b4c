/*
 * Wraps a JDBC Connection so that closing it also drops the wrapped connection from a shared map.
 * Every other Connection method passes straight through to the wrapped one, and none of the
 * statements, metadata, savepoints or LOBs it returns are wrapped. The map is shared with whatever
 * code fills it, and removal locks on the map itself, so other code that reads or writes it must
 * synchronize on the same object for the two to be coordinated.
 */
package zenvizo.util;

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
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * A connection that delegates every call to the real one and, when closed, removes the real
 * connection from the map of open connections (connection -> stack of the code that opened it),
 * so what remains in the map is what was never closed.
 */
public class JBConnection implements Connection {

	/**
	 * Used only as the prefix of toString.
	 */
	String tag;
	/**
	 * The connection that does all the work; it, not this wrapper, is the key in clients.
	 */
	Connection real;
	/**
	 * Shared map keyed by the wrapped connection; a HashMap is not thread-safe, hence the lock in
	 * close.
	 */
	HashMap<Connection, StackTraceElement[]> clients;

	/**
	 * Only stores references: the map is neither copied nor updated here, so putting the wrapped
	 * connection into it is left to the caller.
	 */
	public JBConnection(String tag, Connection real, HashMap<Connection, StackTraceElement[]> clients) {
		this.tag = tag;
		this.real = real;
		this.clients = clients;
	}

	/**
	 * The removal sits in finally, so the entry goes even when the wrapped close throws. A second
	 * close calls the wrapped close again, and removing an absent key changes nothing.
	 */
	public void close() throws SQLException {
		try {
			real.close();
		} finally {
			// Locks the shared map because other threads may add or remove entries at the same
			// time.
			synchronized (clients) {
				clients.remove(real);
			}
		}
	}

	/**
	 * Checks this wrapper first, so unwrap(Connection.class) or unwrap(JBConnection.class) returns
	 * the wrapper itself. Only types the wrapper does not implement, such as a driver class, reach
	 * the wrapped connection.
	 */
	public <T> T unwrap(Class<T> iface) throws SQLException {
		if (iface.isInstance(this))
			return iface.cast(this);
		return real.unwrap(iface);
	}

	/**
	 * Same order as unwrap: true for any type this wrapper implements, otherwise the wrapped
	 * connection decides.
	 */
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface.isInstance(this) || real.isWrapperFor(iface);
	}

	/**
	 * With tag "pool", for example, this gives "pool:" followed by the wrapped connection's own
	 * toString.
	 */
	public String toString() {
		return tag + ":" + real;
	}

	/**
	 * From here on each method forwards to the wrapped connection unchanged, and any object it
	 * returns is the wrapped connection's own, handed back as is.
	 */
	public Statement createStatement() throws SQLException {
		return real.createStatement();
	}

	public PreparedStatement prepareStatement(String p0) throws SQLException {
		return real.prepareStatement(p0);
	}

	public CallableStatement prepareCall(String p0) throws SQLException {
		return real.prepareCall(p0);
	}

	public String nativeSQL(String p0) throws SQLException {
		return real.nativeSQL(p0);
	}

	public void setAutoCommit(boolean p0) throws SQLException {
		real.setAutoCommit(p0);
	}

	public boolean getAutoCommit() throws SQLException {
		return real.getAutoCommit();
	}

	/**
	 * Transaction calls go straight through; close neither commits nor rolls back before closing
	 * the wrapped connection.
	 */
	public void commit() throws SQLException {
		real.commit();
	}

	public void rollback() throws SQLException {
		real.rollback();
	}

	public boolean isClosed() throws SQLException {
		return real.isClosed();
	}

	public DatabaseMetaData getMetaData() throws SQLException {
		return real.getMetaData();
	}

	public void setReadOnly(boolean p0) throws SQLException {
		real.setReadOnly(p0);
	}

	public boolean isReadOnly() throws SQLException {
		return real.isReadOnly();
	}

	public void setCatalog(String p0) throws SQLException {
		real.setCatalog(p0);
	}

	public String getCatalog() throws SQLException {
		return real.getCatalog();
	}

	public void setTransactionIsolation(int p0) throws SQLException {
		real.setTransactionIsolation(p0);
	}

	public int getTransactionIsolation() throws SQLException {
		return real.getTransactionIsolation();
	}

	public SQLWarning getWarnings() throws SQLException {
		return real.getWarnings();
	}

	public void clearWarnings() throws SQLException {
		real.clearWarnings();
	}

	public Statement createStatement(int p0, int p1) throws SQLException {
		return real.createStatement(p0, p1);
	}

	public PreparedStatement prepareStatement(String p0, int p1, int p2) throws SQLException {
		return real.prepareStatement(p0, p1, p2);
	}

	public CallableStatement prepareCall(String p0, int p1, int p2) throws SQLException {
		return real.prepareCall(p0, p1, p2);
	}

	public Map<String, Class<?>> getTypeMap() throws SQLException {
		return real.getTypeMap();
	}

	public void setTypeMap(Map<String, Class<?>> p0) throws SQLException {
		real.setTypeMap(p0);
	}

	public void setHoldability(int p0) throws SQLException {
		real.setHoldability(p0);
	}

	public int getHoldability() throws SQLException {
		return real.getHoldability();
	}

	public Savepoint setSavepoint() throws SQLException {
		return real.setSavepoint();
	}

	public Savepoint setSavepoint(String p0) throws SQLException {
		return real.setSavepoint(p0);
	}

	public void rollback(Savepoint p0) throws SQLException {
		real.rollback(p0);
	}

	public void releaseSavepoint(Savepoint p0) throws SQLException {
		real.releaseSavepoint(p0);
	}

	public Statement createStatement(int p0, int p1, int p2) throws SQLException {
		return real.createStatement(p0, p1, p2);
	}

	public PreparedStatement prepareStatement(String p0, int p1, int p2, int p3) throws SQLException {
		return real.prepareStatement(p0, p1, p2, p3);
	}

	public CallableStatement prepareCall(String p0, int p1, int p2, int p3) throws SQLException {
		return real.prepareCall(p0, p1, p2, p3);
	}

	public PreparedStatement prepareStatement(String p0, int p1) throws SQLException {
		return real.prepareStatement(p0, p1);
	}

	public PreparedStatement prepareStatement(String p0, int[] p1) throws SQLException {
		return real.prepareStatement(p0, p1);
	}

	public PreparedStatement prepareStatement(String p0, String[] p1) throws SQLException {
		return real.prepareStatement(p0, p1);
	}

	public Clob createClob() throws SQLException {
		return real.createClob();
	}

	public Blob createBlob() throws SQLException {
		return real.createBlob();
	}

	public NClob createNClob() throws SQLException {
		return real.createNClob();
	}

	public SQLXML createSQLXML() throws SQLException {
		return real.createSQLXML();
	}

	public boolean isValid(int p0) throws SQLException {
		return real.isValid(p0);
	}

	public void setClientInfo(String p0, String p1) throws SQLClientInfoException {
		real.setClientInfo(p0, p1);
	}

	public void setClientInfo(Properties p0) throws SQLClientInfoException {
		real.setClientInfo(p0);
	}

	public String getClientInfo(String p0) throws SQLException {
		return real.getClientInfo(p0);
	}

	public Properties getClientInfo() throws SQLException {
		return real.getClientInfo();
	}

	public Array createArrayOf(String p0, Object[] p1) throws SQLException {
		return real.createArrayOf(p0, p1);
	}

	public Struct createStruct(String p0, Object[] p1) throws SQLException {
		return real.createStruct(p0, p1);
	}

	public void setSchema(String p0) throws SQLException {
		real.setSchema(p0);
	}

	public String getSchema() throws SQLException {
		return real.getSchema();
	}

	/**
	 * Only close touches the map; abort is passed on as is, so the map entry is not removed here.
	 */
	public void abort(Executor p0) throws SQLException {
		real.abort(p0);
	}

	public void setNetworkTimeout(Executor p0, int p1) throws SQLException {
		real.setNetworkTimeout(p0, p1);
	}

	public int getNetworkTimeout() throws SQLException {
		return real.getNetworkTimeout();
	}
}
