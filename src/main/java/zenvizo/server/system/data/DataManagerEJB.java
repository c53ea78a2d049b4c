/*
 * Session bean that keeps serialized objects in a JDBC repository, using ZENVIZO_MSGKEY rows for
 * message keys and ZENVIZO_MSGQ rows for records under a key. Each business method first calls
 * getConnection. On first use that method looks up the DataSource through the JNDI context built
 * in ejbCreate, then caches one Connection until ejbRemove closes it. The statement and result set
 * live in instance fields that every method reassigns. SQL, naming and serialization failures are
 * rethrown as ResourceException with the cause linked.
 */
package zenvizo.server.system.data;

import java.io.IOException;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.TreeMap;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.resource.ResourceException;
import javax.sql.DataSource;

import zenvizo.connector.data.MessageQualifier;
import zenvizo.util.Serialization;

/**
 * A session bean providing basic primitive data operations on the
 * message repository: the equivalent of inserting and deleting records,
 * and setting enable/disable status.
 *
 */

public class DataManagerEJB
    implements SessionBean 
{
    Context ctx;
    /**
     * Opened lazily by getConnection and reused by every later call on this instance.
     */
    Connection conn;
    DatabaseMetaData dbmd;
    /**
     * Shared scratch fields; each method overwrites them, so a value left from an earlier call
     * carries no meaning.
     */
    PreparedStatement ps;
    ResultSet rs;

    public DataManagerEJB() { super(); } 
    /**
     * Must succeed before any business method, because getConnection looks the DataSource up
     * through ctx.
     */
    public void ejbCreate() throws CreateException
    {
	try {
	    this.ctx = new InitialContext();
	} catch (NamingException e) {
	    throw new CreateException(e.getMessage());
	}
    }
    public void ejbActivate() { }
    public void ejbPassivate() { }
    public void ejbRemove() {
	// Close errors are ignored; if no method ever opened a connection, conn is null and that
	// exception is swallowed too.
	try {conn.close();} catch (Exception x) {}
    }
    public void setSessionContext(SessionContext sessionContext) {}

    /**
     * Upserts the key row and then the record row, stamping both with the same millisecond
     * timestamp string, and commits only when auto-commit is off.
     */
    public void put(String mk, String key, Object msg)
	throws RemoteException, ResourceException
    {
	getConnection();
	String date = "" + System.currentTimeMillis();
	try {
	    // first check if the message key exists
	    ps = conn.prepareStatement("select * from ZENVIZO_MSGKEY where NAME=?");
	    ps.setString(1, mk);
	    rs = ps.executeQuery();
	    // An unknown mk is inserted enabled ('1'), with the timestamp in its second column.
	    if (! rs.next()) {
		rs.close();
		ps.close();
		// no, we are creating it
		ps = conn.prepareStatement("insert into ZENVIZO_MSGKEY values(?,?,'1')");
		ps.setString(1, mk);
		ps.setString(2, date);
		ps.executeUpdate();
		ps.close();
	    } else {
		rs.close();
		ps.close();
		ps = conn.prepareStatement("update ZENVIZO_MSGKEY set LASTUPDATE=? where NAME=?");
		ps.setString(1, date);
		ps.setString(2, mk);
		ps.executeUpdate();
		ps.close();
	    }
	    ps = conn.prepareStatement("select CDATE from ZENVIZO_MSGQ where NAME=? and MKEY=?");
	    ps.setString(1, key);
	    ps.setString(2, mk);
	    rs = ps.executeQuery();
	    if (! rs.next()) {
		rs.close();
		ps.close();
		// The first column gets key and mk joined by a hyphen (key "a", mk "b" gives "a-b"); the
		// record is inserted enabled, with the serialized object last.
		ps = conn.prepareStatement("insert into ZENVIZO_MSGQ values(?,?,?,?,'1',?)");
		ps.setString(1, key + "-" + mk);
		ps.setString(2, key);
		ps.setString(3, mk);
		ps.setString(4, date);
		ps.setBytes(5, Serialization.getByteBuffer(msg));
	    } else {
		rs.close(); // must close first
		ps.close();
		ps = conn.prepareStatement("update ZENVIZO_MSGQ set CDATE=?,OBJ=? where NAME=? and MKEY=?");
		ps.setString(1, date);
		ps.setBytes(2, Serialization.getByteBuffer(msg));
		ps.setString(3, key);
		ps.setString(4, mk);
	    }
	    // Runs whichever insert or update the branch above prepared.
	    ps.executeUpdate();
	    ps.close();
	    if (! conn.getAutoCommit()) // if we are in a transaction
		conn.commit();
	} catch (IOException e) {
	    ResourceException re = new ResourceException(e.getMessage());
	    re.setLinkedException(e);
	    throw re;
	} catch (SQLException e) {
	    ResourceException re = new ResourceException(e.getMessage());
	    re.setLinkedException(e);
	    throw re;
	}
    }
    /**
     * Deserializes the stored bytes of one record.
     */
    public Object get(String mk, String key)
	throws RemoteException, ResourceException
    {
	getConnection();	    
	try {
	    ps = conn.prepareStatement("select OBJ from ZENVIZO_MSGQ where NAME=? and MKEY=?");
	    ps.setString(1, key);
	    ps.setString(2, mk);
	    rs = ps.executeQuery();
	    if (! rs.next()) {
		// This EJBException is caught by the catch below and reaches the caller as a
		// ResourceException.
		throw new EJBException("record " + key + " with key " + mk + " not found");
	    } else {
		byte[] buff = rs.getBytes(1);
		rs.close();
		ps.close();
		return Serialization.getBufferedObject(buff);
	    } 
	} catch (Exception e) {
	    // Closes what is open while ignoring close errors, so the original failure is the one
	    // reported.
	    try { if (rs != null) rs.close(); } catch (Exception x) {}
	    try { if (ps != null) ps.close(); } catch (Exception x) {}
	    ResourceException re = new ResourceException(e.getMessage());
	    re.setLinkedException(e);
	    throw re;
	}
    }
    public String displayRecord(String mk, String key)
	throws RemoteException, ResourceException
    {
	// A MessageQualifier renders itself through display(); any other object falls back to
	// toString().
	Object o = get(mk, key);
	if (o instanceof MessageQualifier) {
	    return ((MessageQualifier)o).display();
	}
	else return o.toString();
    }
    /**
     * Sets the enable flag of a message key to "1" or "0" and refreshes LASTUPDATE; an unknown mk
     * updates no row and raises no error.
     */
    public void setEnable(String mk, boolean enable)
	throws RemoteException, ResourceException
    {
	getConnection();
	try {
	    String date = "" + System.currentTimeMillis();
	    ps = conn.prepareStatement("update ZENVIZO_MSGKEY set ENABLE=?,LASTUPDATE=? where NAME=?");
	    ps.setString(1, enable ? "1" : "0");
	    ps.setString(2, date);
	    ps.setString(3, mk);
	    ps.executeUpdate();
	    ps.close();
	} catch (SQLException e) {
	    ResourceException re = new ResourceException(e.getMessage());
	    re.setLinkedException(e);
	    throw re;
	}
    }
    /**
     * Record-level flag; the update also overwrites CDATE with the current time.
     */
    public void setEnable(String mk, String key, boolean enable)
	throws RemoteException, ResourceException
    {
	getConnection();
	try {
	    String date = "" + System.currentTimeMillis();
	    ps = conn.prepareStatement("update ZENVIZO_MSGQ set ENABLE=?,CDATE=? where NAME=? and MKEY=?");	    ps.setString(1, enable ? "1" : "0");
	    ps.setString(2, date);
	    ps.setString(3, key);
	    ps.setString(4, mk);
	    ps.executeUpdate();
	    ps.close();
	} catch (SQLException e) {
	    ResourceException re = new ResourceException(e.getMessage());
	    re.setLinkedException(e);
	    throw re;
	}
    }
    /**
     * Deletes only the record row; the ZENVIZO_MSGKEY row stays, and a missing record is not an
     * error.
     */
    public void remove(String mk, String key)
	throws RemoteException, ResourceException
    {
	getConnection();
	try {
	    ps = conn.prepareStatement("delete from ZENVIZO_MSGQ where NAME=? and MKEY=?");
	    ps.setString(1, key);
	    ps.setString(2, mk);
	    ps.executeUpdate();
	    ps.close();
	} catch (SQLException e) {
	    ResourceException re = new ResourceException(e.getMessage());
	    re.setLinkedException(e);
	    throw re;
	}
    }
    /**
     * Returns names sorted by TreeMap, each mapped to true only when ENABLE is exactly "1".
     */
    public Map listKeys()
	throws RemoteException, ResourceException
    {
	getConnection();	    
	try {
	    ps = conn.prepareStatement("select NAME,ENABLE from ZENVIZO_MSGKEY");
	    rs = ps.executeQuery();
	    TreeMap map = new TreeMap();
	    int c = 0;
	    while (rs.next()) {
		String n = rs.getString(1);
		String v = rs.getString(2);
		map.put(n, new Boolean("1".equals(v)));
		c++;
	    }
	    rs.close();
	    ps.close();
	    // c counts the rows read, so an empty table yields null rather than an empty map.
	    return c == 0 ? null : map; 
	} catch (Exception e) {
	    ResourceException re = new ResourceException(e.getMessage());
	    re.setLinkedException(e);
	    throw re;
	}
    }
    /**
     * Same shape as listKeys, restricted to records whose MKEY equals mk; null when mk has none.
     */
    public Map list(String mk)
	throws RemoteException, ResourceException
    {
	getConnection();	    
	try {
	    ps = conn.prepareStatement("select NAME,ENABLE from ZENVIZO_MSGQ where MKEY=?");
	    ps.setString(1, mk);
	    rs = ps.executeQuery();
	    TreeMap map = new TreeMap();
	    int c = 0;
	    while (rs.next()) {
		String n = rs.getString(1);
		String v = rs.getString(2);
		map.put(n, new Boolean("1".equals(v)));
		c++;
	    }
	    rs.close();
	    ps.close();
	    return c == 0 ? null : map;
	} catch (Exception e) {
	    ResourceException re = new ResourceException(e.getMessage());
	    re.setLinkedException(e);
	    throw re;
	}
    }
    /**
     * Stores cn in the key's MSG_TOKENIZER column; an unknown mk changes nothing.
     */
    public void setMessageTokenizer(String mk, String cn)
	throws RemoteException, ResourceException
    {
	getConnection();
	try {
	    ps = conn.prepareStatement("update ZENVIZO_MSGKEY set MSG_TOKENIZER=? where NAME=?");
	    ps.setString(1, cn);
	    ps.setString(2, mk);
	    ps.executeUpdate();
	    ps.close();
	} catch (Exception e) {
	    ResourceException re = new ResourceException(e.getMessage());
	    re.setLinkedException(e);
	    throw re;
	}
    }
    /**
     * Yields null both when mk has no row and when the column itself is null.
     */
    public String getMessageTokenizer(String mk)
	throws RemoteException, ResourceException
    {
	getConnection();
	try {
	    ps = conn.prepareStatement("select MSG_TOKENIZER from ZENVIZO_MSGKEY where NAME=?");
	    ps.setString(1, mk);
	    rs = ps.executeQuery();
	    String res = null;
	    if (rs.next()) {
		res = rs.getString(1);
	    }
	    rs.close();
	    ps.close();
	    return res;
	} catch (Exception e) {
	    ResourceException re = new ResourceException(e.getMessage());
	    re.setLinkedException(e);
	    throw re;
	}
    }
    void getConnection()
	throws ResourceException
    {
	// A cached connection is reused without checking whether it is still open.
	if (conn != null) return;
	try {
	    DataSource ds = (DataSource)
		ctx.lookup("java:comp/env/jdbc/repository");
	    conn = ds.getConnection();
	} catch (NamingException e) {
	    // Naming failures carry the fixed message "repository" instead of the naming error's text.
	    ResourceException re = new ResourceException("repository");
	    re.setLinkedException(e);
	    throw re;
	} catch (SQLException e) {
	    ResourceException re = new ResourceException(e.getMessage());
	    re.setLinkedException(e);
	    throw re;
	}
    }
}
