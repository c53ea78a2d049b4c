/*
 * Holds one pooled JDBC connection together with the identity strings the pool matches on, its
 * optional PooledConnection source, the connection event listener and any license string granted
 * for it. The constructor derives idString as name:pass and configString as config:name:pass.
 * isEquivalent compares a plain String against idString, and a JdbcConnectionHandler or another
 * container against configString.
 */
package zenvizo.server.resource;

import java.sql.Connection;

import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;

public class JdbcConnectionContainer {

	Connection connection;

    PooledConnection pooledConnection;

	String configString;

	String idString;

    String jndiName;

    String license;

	ConnectionEventListener listener;

	JdbcConnectionContainer(Connection cnx, String n, String p, String jndi, String c) {
        connection = cnx;
		String name = "";
		String pass = "";
		String config = "";
		// Credentials count only when both are non-null; otherwise both stay empty. An unnamed
		// connection therefore gets the idString ':', which is the key matchSession builds for
		// null args.
		if (n != null && p != null) {
			name = new String(n);
			pass = new String(p);
		}
		if (c != null) {
			config = new String(c);
		}
        jndiName = new String(jndi);
		StringBuffer sb = new StringBuffer(config);
		sb.append(':').append(name).append(':').append(pass);
		configString = sb.toString();
		sb.setLength(0);
		sb.append(name).append(':').append(pass);
		idString = sb.toString();
	}

	String getConfigString() {
		return configString;
	}

    String getJndiName() {
        return jndiName;
    }

    void setLicense(String l) {
        license = l;
    }

    String getLicense() {
        return license;
    }

	PooledConnection getPooledConnection() {
		return pooledConnection;
	}

	void setPooledConnection(PooledConnection pc) {
		pooledConnection = pc;
	}

	Connection getConnection() {
		return connection;
	}

	void setConnectionEventListener(ConnectionEventListener lst) {
		listener = lst;
	}

    ConnectionEventListener getConnectionEventListener() {
		return listener;
	}

	/**
	 * Example: a container made with name app and pass pw matches the String app:pw but not
	 * app:other. A handler or container matches only when the config prefix agrees as well.
	 */
	boolean isEquivalent(Object o) {
		if (o == null) return false;
		if (o instanceof String) {
			return idString.equals((String) o);
		}
		if (o instanceof JdbcConnectionHandler) {
			return configString.equals(o.toString());
		}
		if (o instanceof JdbcConnectionContainer) {
			return configString.equals(((JdbcConnectionContainer) o).getConfigString());
		}
		return false;
	}

	@Override
    public String toString() {
		return connection.toString();
	}
}
