package zenvizo.server;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.ejb.SessionBean;

import zenvizo.manager.StateEvent;
import zenvizo.manager.TimeStampedObject;
import zenvizo.server.deploy.runtime.EJBInputStream;
import zenvizo.server.deploy.runtime.RtEjb;
import zenvizo.server.deploy.runtime.RtServerObject;
import zenvizo.server.log.ServerTrace;
import zenvizo.transaction.TxContext;
import zenvizo.util.LogRecord;
import zenvizo.util.Serialization;

/**
* The class supports pooling of the stateful bean instances at J2EE Server level
*/

public class StatefulBeanPool extends ServerPool {
	LogRecord logRecord;
	PrintWriter logWriter;
	String errorMsg;
	String nl = System.getProperty("line.separator");
	long t;

	StatefulBeanPool(Manager m) {
		super(m);
	}
/**
* Tries to match a bean instance with arg[0] handler
*
* @param	args	Invocation arguments
* @return	Bean matching arg[0] handler, or null if not available
*/
	public Object matchSession(Object[] args) throws Exception {
		// The handler derived from arg[0] is the key into the available map. With no handler
		// nothing can match, so null is returned before any trace is written.
		String handler = Container.getObjectHandler((String)args[0]);
		if (handler == null) {
			return null;
		}
		Object sess = null;
		// serverTrace is fetched from the manager on first use. Each entry point repeats this
		// check because any of them may run first.
		if (serverTrace == null) {
			serverTrace = manager.getServerTrace();
		}
		StringBuffer trace = null;
		if (serverTrace.isEnabled(ServerTrace.TRACE_POOLS)) {
			trace = new StringBuffer();
			trace.append("\t<match>").append(handler).append("</match>").append(nl);
		}
		SessionContainer ct = null;
		ContainerString key = new ContainerString(handler);
		ct = (SessionContainer)available.get(key);
		// A matched container is registered again as a listener, given the caller's execution
		// context from args[2] and marked used before it is returned.
		if (ct != null) {
			sess = (Object)ct;
			ct.addStateChangedListener(this);
			ct.setExecutionContext((ExecutionContext)args[2]);
			setUsed(ct);
		}
		if (trace != null) {
			if (sess != null) {
				trace.append("\t<found>").append(sess.toString()).append("</found>").append(nl);
			}
			else {
				trace.append("\t<found></found>").append(nl);
			}
			serverTrace.trace("stateful-pool", trace.toString());
		}
		return sess;
	}
/**
* Creates a new session container for the bean named by arg[0]. Returns null for handler type 1.
*/
	public Object startSession(String id, Object[] args) throws Exception {
		String bname = (String)args[0];
		// HANDLER_SESSION never gets a new container here. getSession loads such instances from
		// storage instead.
		if (Container.getHandlerType(bname) == Container.HANDLER_SESSION) {
			return null;
		}
		String type = (String)args[1];
		RtEjb rtso = (RtEjb)args[3];
		// args[3] must be an RtEjb and args[2] an ExecutionContext.
		SessionContainer sess = new SessionContainer(rtso);
		sess.setExecutionContext((ExecutionContext)args[2]);
		sess.addStateChangedListener(this);
		if (serverTrace == null) {
			serverTrace = manager.getServerTrace();
		}
		if (serverTrace.isEnabled(ServerTrace.TRACE_POOLS)) {
			StringBuffer trace = new StringBuffer();
			trace.append("\t<start>").append(bname).append("</start>").append(nl);
			trace.append("\t<type>").append(type).append("</type>").append(nl);
			trace.append("\t<started>").append(sess.toString()).append("</started>").append(nl);
			serverTrace.trace("stateful-pool", trace.toString());
		}
		return sess;
	}
/**
* In case of stateful session bean instance this method loads the corresponding bean instance from Storage and return it. The loaded bean will be activated by calling the ejbActivate method
*/
	public Object getSession(Object[] args) throws Exception {
		Object sess = null;
		try {
			// The superclass lookup is tried first. Only an IllegalStateException for a handler of
			// type 1 falls through to storage; for any other type it is rethrown.
			sess = super.getSession(args);
		}
		catch (IllegalStateException x) {
			String bname = (String)args[0];
			if (Container.getHandlerType(bname) != Container.HANDLER_SESSION) {
				throw x;
			}
			String handler = Container.getObjectHandler(bname);
			// loadFromStorage deletes the row it reads, so a saved instance can be loaded only
			// once per save.
			sess = loadFromStorage(handler, (RtServerObject)args[3]);
			if (sess != null) {
				SessionContainer ct = (SessionContainer)sess;
				ct.setExecutionContext((ExecutionContext)args[2]);
				ct.addStateChangedListener(this);
				// MET_EJB_ACTPASS is set around ejbActivate, the same value destroy sets before
				// ejbPassivate.
				ct.setMethodType(Container.MET_EJB_ACTPASS);
				setUsed(ct);
				// The caller's subject is installed on the manager before ejbActivate runs.
				manager.setSubject(((ExecutionContext)args[2]).getSubject());
				try {
					ct.getBean().ejbActivate();
				}
				catch (Exception ax) {
					// When activation fails, the listener gets a state event of id 3 for the
					// container, and then the original exception is rethrown.
					if (listener != null) {
						StateEvent evt = new StateEvent(3, ct);
						listener.poolStateChanged(evt);
					}
					throw ax;
				}
			}
			if (serverTrace.isEnabled(ServerTrace.TRACE_POOLS)) {
				StringBuffer trace = new StringBuffer();
				trace.append("\t<load>").append(handler).append("</load>").append(nl);
				if (sess != null) {
					trace.append("\t<stored>").append(sess.toString()).append("</stored>").append(nl);
				}
				else {
					trace.append("\t<found></found>").append(nl);
				}
				serverTrace.trace("stateful-pool", trace.toString());
			}
		}
		return sess;
	}
/**
* Passivates the bean instance and saves it to Storage, unless it was destroyed or has expired; in that case it is removed from Storage and ejbRemove is called.
*/
	public void destroy(Object o) {
		SessionBean sb = null;
		if (serverTrace == null) {
			serverTrace = manager.getServerTrace();
		}
		// An instance counts as expired when it was created before expirationTime. For example, a
		// creation time of 1000 with an expirationTime of 2000 is expired.
		boolean expired = (expirationTime > ((TimeStampedObject)o).getCreationTime());
		if (serverTrace.isEnabled(ServerTrace.TRACE_POOLS)) {
			StringBuffer trace = new StringBuffer();
			trace.append("\t<destroy>").append(o.toString()).append("</destroy>").append(nl);
			serverTrace.trace("stateful-pool", trace.toString());
		}
		SessionContainer ct = (SessionContainer)o;
		ct.resetAppliLicense();
		sb = ct.getBean();
		// State change 3 or expiry removes the stored copy and calls ejbRemove. State change 2
		// only removes the stored copy. Any other state passivates and saves the instance.
		if (ct.getStateChange() != 3 && !expired) {
			if (ct.getStateChange() == 2) {
				removeFromStorage(ct.getObjectHandler());
				return;
			}
			ct.setMethodType(Container.MET_EJB_ACTPASS);
			try {
				sb.ejbPassivate();
			}
			catch (RemoteException e) { }
			saveToStorage(o);
			if (listener != null) {
				StateEvent evt = new StateEvent(2, o);
				listener.poolStateChanged(evt);
			}
		}
		else {
			try {
				removeFromStorage	(ct.getObjectHandler());
				sb.ejbRemove();
			}
			catch (Exception x) { }
		}
	}
/**
* Handles a state change of a bean instance; an event of id 1 from a container that must stop is turned into id 2 before being passed on.
*/
	public void stateChanged(StateEvent evt) {
		if (serverTrace == null) {
			serverTrace = manager.getServerTrace();
		}
		if (serverTrace.isEnabled(ServerTrace.TRACE_POOLS)) {
			StringBuffer trace = new StringBuffer();
			trace.append("\t<state-changed>").append(StateEvent.idName[evt.getId()]).append("</state-changed>").append(nl);
			trace.append("\t<source>").append(evt.getSource().toString()).append("</source>").append(nl);
			serverTrace.trace("stateful-pool", trace.toString());
		}
		// An id 1 event from a container whose getMustStop is true is passed on as id 2.
		if (evt.getId() == 1 && ((Container)evt.getSource()).getMustStop()) {
			evt.setId(2);
		}
		super.stateChanged(evt);
	}
/**
* Writes the bean instance into  database upon passivation.
*/
	public void saveToStorage(Object o) {
		String name = ((Container)o).getObjectHandler();
		// The text after the first '/' and before the last '#' is compared with the three mgmt
		// beans, which are never stored. For example, "x/mgmt/Deploy#7" gives "mgmt/Deploy" and is
		// skipped.
		int slash = name.indexOf('/');
		if (slash != -1) {
			String ejb = name.substring(slash + 1);
			int hash = ejb.lastIndexOf('#');
			if (hash != -1) {
				ejb = ejb.substring(0, hash);
			}
			if ("mgmt/Superviser".equals(ejb) || "mgmt/Deploy".equals(ejb) || "mgmt/LocalDeploy".equals(ejb)) {
				return;
			}
		}
		Connection con = null;
		PreparedStatement ps = null;
		try {
			con = manager.getConnection();
			// The row is inserted first with the name and the creation time in milliseconds as a
			// string. OBJ is then filled by an update, and one commit covers both statements.
			ps = con.prepareStatement("insert into ZENVIZO_STORAGE (NAME,CDATE) values(?,?)");
			ps.setString(1, name);
			ps.setString(2, System.currentTimeMillis() + "");
			ps.executeUpdate();
			ps.close();
			ps = con.prepareStatement("update ZENVIZO_STORAGE set OBJ=? where NAME=?");
			byte[] buff = Serialization.getByteBuffer(o);
			ps.setBytes(1, buff);
			ps.setString(2, name);
			ps.executeUpdate();
			ps.close();
			ps = null;
			con.commit();
			con.close();
			con = null;
		}
		catch (SQLException e) {
			log("saveToStorage", name, e);
			e.printStackTrace();
		}
		catch (IOException e) {
			log("saveToStorage", name, e);
			e.printStackTrace();
		}
		catch (Exception e) {
			log("saveToStorage", name, e);
			e.printStackTrace();
		}
		finally {
			release(con, ps);
		}
	}
/**
* Reads the bean instance stored under the given name and deletes it from storage
*/
	public Object loadFromStorage(String name, RtServerObject rt) {
		System.currentTimeMillis();
		Object o = null;
		Connection con = null;
		PreparedStatement ps = null;
		try {
			con = manager.getConnection();
			ps = con.prepareStatement("select OBJ from ZENVIZO_STORAGE where NAME=?");
			ps.setString(1, name);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				try {
					ByteArrayInputStream boin = new ByteArrayInputStream(rs.getBytes(1));
					// Deserialisation uses the class loader of the bean's jar, so the bean's own
					// classes can be resolved.
					ClassLoader cl = rt.getServerObject().getJar().getClassLoader();
					o = (new EJBInputStream(boin, cl)).readObject();
				}
				catch (Exception es) {
					log("loadFromStorage", name, es);
					es.printStackTrace();
				}
				ps.close();
				if (o != null) {
					ps = con.prepareStatement("delete from ZENVIZO_STORAGE where NAME=?");
					ps.setString(1, name);
					ps.executeUpdate();
					con.commit();
				}
			}
			ps.close();
			ps = null;
			con.close();
			con = null;
		}
		catch (SQLException e) {
			log("loadFromStorage", name, e);
			e.printStackTrace();
		}
		catch (Exception e) {
			log("loadFromStorage", name, e);
			e.printStackTrace();
		}
		finally {
			release(con, ps);
		}
		return o;
	}
/**
* Removes the given bean instance associated with the name from storage
*/
	public void removeFromStorage(String name) {
		Connection con = null;
		PreparedStatement ps = null;
		try {
			con = manager.getConnection();
			ps = con.prepareStatement("delete from ZENVIZO_STORAGE where NAME=?");
			ps.setString(1, name);
			ps.executeUpdate();
			con.commit();
			ps.close();
			ps = null;
			con.close();
			con = null;
		}
		catch (SQLException e) {
			log("removeFromStorage", name, e);
			e.printStackTrace();
		}
		finally {
			release(con, ps);
		}
	}

	private void release(Connection con, PreparedStatement ps) {
		if (ps != null) {
			try { ps.close(); } catch (SQLException x) { }
		}
		if (con != null) {
			try { con.rollback(); } catch (SQLException x) { }
			try { con.close(); } catch (SQLException x) { }
		}
	}
/**
* Writes an error record about a storage operation to the server log.
*/
	void log(String mt, String name, Exception x) {
		// The message, record and writer are fetched on the first call. Every later call refills
		// the same LogRecord.
		if (logRecord == null) {
			errorMsg = LogRecord.getServerString("repository.error");
			logRecord = manager.getLogRecord();
			logWriter = manager.getLogWriter();
		}
		logRecord.fill("error", errorMsg);
		logRecord.addField("method", mt);
		logRecord.addField("name", name);
		String sid = TxContext.getSessId();
		// The session id field is added only when TxContext has one.
		if (sid != null) {
			logRecord.addField("sess-id", sid);
		}
		if (x != null) {
			logRecord.setError(x);
		}
		logWriter.print(logRecord);
		logWriter.flush();
	}
}
