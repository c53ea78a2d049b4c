package zenvizo.server;

import java.util.Iterator;

import javax.ejb.EJBHome;
import javax.xml.rpc.handler.soap.SOAPMessageContext;

import zenvizo.server.deploy.Entity;
import zenvizo.server.deploy.MessageDriven;
import zenvizo.server.deploy.Session;
import zenvizo.server.deploy.runtime.EnterpriseApplication;
import zenvizo.server.deploy.runtime.RtEjb;
import zenvizo.server.deploy.runtime.RtServerObject;

/**
 * Static helpers to execute methods on deployed server objects.
 */
public class DelegateSrv {

	/**
	 * Executes a method on the deployed object with the given jndi name.
	 *
	 * @param	jndiName		The jndi name of the ejb
	 * @param	method			The method name on the ejb to execute
	 * @param	data			Array of arguments for the method parms
	 *
	 * @return	The returned object
	 */
	public static Object executeRmiExecution(String jndiName, String method, Object[] data) {

		// Lookup takes the first server object whose jndi name matches. Every failure, including a
		// missing name, is printed and rethrown as a RuntimeException holding only the original's
		// toString().
		try {

			// Check if this machine has the jndi name specified.
			RtServerObject so = null;
			// Needed because so still points at the last object visited when no name matches.
			boolean found = false;

			Iterator i = Manager.getInstance().serverObjects();
			while (i.hasNext()) {
				so = (RtServerObject) i.next();
				if (jndiName.equals(so.getJndiName())) {
					found = true;
					break;
				}
			}

			if (found) {
				TimedExecution rx = new TimedExecution();
				// The matched object must be an RtEjb; any other type fails the cast and surfaces
				// as the RuntimeException below.
				rx.initialize((EJBHome) null, (RtEjb) so);
				return rx.execute(method, data);
			}

			throw new UnsupportedOperationException(jndiName + ": no such object");

		} catch (java.lang.Throwable t) {
			t.printStackTrace();
			throw new java.lang.RuntimeException(t.toString());
		}

	};

	/**
	 * Executes a method on the deployed object with the given jndi name.
	 *
	 * @param	jndiName		The jndi name of the ejb
	 * @param	method			The method name on the ejb to execute
	 * @param	data			Array of arguments for the method parms
	 *
	 * @return	Session id and thrown exception, or null if the object is not found
	 */
	public static Object[] executeRmiExecution(String jndiName, String method, String sessid, Object[] data) {
		return executeRmiExecution(jndiName, method, sessid, data, null);
	};

	/**
	 * Executes a method on the deployed object with the given jndi name.
	 *
	 * @param	jndiName		The jndi name of the ejb
	 * @param	method			The method name on the ejb to execute
	 * @param	data			Array of arguments for the method parms
	 * @param	ctx				SoapMessageContext passed to the execution
	 *
	 * @return	Session id and thrown exception, or null if the object is not found
	 */
	public static Object[] executeRmiExecution(String jndiName, String method, String sessid, Object[] data, SOAPMessageContext ctx) {

		// Unlike the three-argument form, nothing is thrown here: a lookup or setup failure comes
		// back as {null, throwable}, and an unknown name returns null.
		try {

			// Check if this machine has the jndi name specified.
			RtServerObject so = null;
			boolean found = false;

			Iterator i = Manager.getInstance().serverObjects();
			while (i.hasNext()) {
				so = (RtServerObject) i.next();
				if (jndiName.equals(so.getJndiName())) {
					found = true;
					break;
				}
			}

			if (found) {
				return executeRmiExecution(so, jndiName, method, sessid, data, ctx);
			}

		} catch (java.lang.Throwable t) {
			t.printStackTrace();
			Object[] ret = new Object[2];
			ret[0] = null;
			ret[1] = t;
			return ret;
		}

		return null;
	};

	/**
	 * Executes a method on the given server object.
	 *
	 * @param	jndiName		The jndi name of the ejb
	 * @param	method			The method name on the ejb to execute
	 * @param	data			Array of arguments for the method parms
	 * @param	ctx				SoapMessageContext passed to the execution
	 *
	 * @return	Session id and thrown exception
	 */
	public static Object[] executeRmiExecution(RtServerObject so, String jndiName, String method, String sessid, Object[] data, SOAPMessageContext ctx) throws Exception {

		RmiExecution rx = null;
		TimedMDBExecution mdb = null;

		// Exactly one of rx and mdb is set after this block. Message-driven beans are keyed
		// "sessid/jndiName#R"; a null sessid yields "null/jndiName#R".
		if (so.getServerObject() instanceof Session)
			rx = new TimedExecution();
		else if (so.getServerObject() instanceof Entity)
			rx = new TimedEntity();
		else if (so.getServerObject() instanceof MessageDriven)
			mdb = new TimedMDBExecution(sessid + "/" + jndiName + "#R");
		else throw new UnsupportedOperationException(so.getServerObject().getClass().getName() + ": not supported");

		if (rx != null)
			rx.initialize((EJBHome) null, (RtEjb) so);

		Throwable thr = null;

		// Failures of the invoked method are returned in ret[1] and never thrown; the method's own
		// return value is not passed back.
		try {	// handle exception

			if (rx != null) {
				// Stateful sessions reattach to their bean through the key "sessid/jndiName#B",
				// e.g. "s7/ejb/Cart#B"; without both a jndi name and a session id no handle is
				// looked up.
				if (jndiName != null && sessid != null && so.getServerObject() instanceof Session && "Stateful".equals(((Session) so.getServerObject()).getSessionType())) {
					String handle = sessid + "/" + jndiName + "#B";
					rx.createFromHandleKey(handle);
				}

				if (ctx != null)
					rx.setMessageContext(ctx);

				rx.execute(method, data);
			}
			if (mdb != null)
				mdb.execute(method, data);

		} catch (Throwable th) {
			thr = th;
		}

		// ret[0] is read after execution, so it holds whatever session id the execution left.
		Object[] ret = new Object[2];
		if (rx != null)
			ret[0] = rx.sessid;
		else if (mdb != null)
			ret[0] = mdb.sessid;
		ret[1] = thr;

		return ret;

	};

	/**
	 * Returns null when no server object has this name; a null jndiName throws.
	 */
	public static ClassLoader getClassLoader(String jndiName) throws Exception {

		Iterator i = Manager.getInstance().serverObjects();
		while (i.hasNext()) {
			RtServerObject so = (RtServerObject) i.next();
			if (jndiName.equals(so.getJndiName()))
				return so.getRtJar().getJar().getClassLoader();
		}

		return null;
	};

	/**
	 * Searches deployed enterprise applications rather than the server object list; the first
	 * application that knows the name wins.
	 */
	public static ClassLoader getComponentClassLoader(String jndiName) throws Exception {

		for (int i = 0; i < Manager.getInstance().getDeployedModules().getDeployedObject().length; i++) {
			Object o = Manager.getInstance().getDeployedModules().getDeployedObject()[i].getContent();
			if (o != null && o instanceof EnterpriseApplication[]) {
				EnterpriseApplication[] ea = (EnterpriseApplication[]) o;
				for (int j = 0; j < ea.length; j++) {
					RtServerObject so = ea[j].getJndiRtServerObject(jndiName);
					if (so != null)
						return so.getRtJar().getJar().getClassLoader();
				}
			}
		}

		return null;
	};
}
