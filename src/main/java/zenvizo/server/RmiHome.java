package zenvizo.server;

import java.io.PrintWriter;
import java.io.Serializable;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.RemoteObject;

import javax.ejb.EJBHome;
import javax.ejb.EJBMetaData;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.ejb.HomeHandle;
import javax.ejb.RemoveException;

import zenvizo.server.deploy.Bean;
import zenvizo.server.deploy.runtime.RtEjb;
import zenvizo.util.LogRecord;

/**
 * Server side remote home of a bean. The generated homes create their
 * objects through createEJBObject and export them with export.
 */
abstract public class RmiHome implements EJBHome {
	/** Suffix of the object class: "_JRMP" or "_IIOP". */
	String sufix;
	String protocol;
	Manager manager;
	/** JNDI name of the bean. */
	String name;

	protected RmiHome() {
	}

	public void setZenvizoName(String jndi) {
		name = new String(jndi);
	}

	public void setZenvizoManager(Manager mgr) {
		manager = mgr;
	}

	/**
	 * Instantiates the class named after the remote interface plus the
	 * suffix, e.g. "Admin_JRMP", from the bean's class loader.
	 */
	protected EJBObject createEJBObject() throws RemoteException {
		RtEjb rtso = (RtEjb) manager.getRtServerObject(name);
		try {
			Bean bean = (Bean) rtso.getServerObject();
			StringBuffer sb = new StringBuffer(bean.getRemote());
			sb.append(sufix);
			RmiExecution rx = (RmiExecution) bean.getJar().getClassLoader().loadClass(sb.toString()).newInstance();
			rx.initialize(this, rtso);
			return rx;
		}
		catch (Exception x) {
			log("createEJBObject", x);
			throw new RemoteException(name, x);
		}
	}

	protected abstract void export(Remote obj) throws RemoteException;

	/**
	 * Writes an error record about this home to the server log.
	 */
	void log(String method, Throwable x) {
		PrintWriter logWriter = manager.getLogWriter();
		LogRecord logRecord = manager.getLogRecord();
		if (logRecord.fill("error", "container.call-error")) {
			logRecord.setError(x);
			if (logRecord.addField("name", name)) {
				logRecord.addField("method", method);
				logRecord.addField("type", protocol);
			}
			logWriter.print(logRecord);
			logWriter.flush();
		}
	}

	/**
	 * Creates an object attached to an existing instance: the key is its
	 * object handler (a String, or a PKHandler for entities).
	 */
	public EJBObject createFromHandleKey(Object key) throws RemoteException {
		RmiExecution rx = (RmiExecution) createEJBObject();
		if (key instanceof PKHandler)
			rx.handle = key;
		else if (rx instanceof RmiEntity)
			((RmiEntity) rx).setPKHandler(Container.getPrimaryKey(key), Container.getObjectHandler(key));
		else
			rx.createFromHandleKey((String) key);
		export(rx);
		return rx;
	}

	public EJBMetaData getEJBMetaData() throws RemoteException {
		throw new RemoteException(name + ": no EJBMetaData");
	}

	public HomeHandle getHomeHandle() throws RemoteException {
		return new StubHomeHandle((EJBHome) RemoteObject.toStub(this));
	}

	public void remove(Handle handle) throws RemoteException, RemoveException {
		handle.getEJBObject().remove();
	}

	/**
	 * Removes the entity of that primary key; sessions have none.
	 */
	public void remove(Object primaryKey) throws RemoteException, RemoveException {
		RmiExecution rx = (RmiExecution) createEJBObject();
		if (!(rx instanceof RmiEntity))
			throw new RemoveException(name + ": session bean");
		StringBuffer sb = new StringBuffer(manager.getUniqueExecutionId());
		sb.append('/').append(name).append('#').append(primaryKey.toString());
		((RmiEntity) rx).setPKHandler(primaryKey, sb.toString());
		rx.remove();
	}

	/**
	 * Home handle holding the stub of the home.
	 */
	static class StubHomeHandle implements HomeHandle, Serializable {
		EJBHome stub;

		StubHomeHandle(EJBHome stub) {
			this.stub = stub;
		}

		public EJBHome getEJBHome() throws RemoteException {
			return stub;
		}
	}
}
