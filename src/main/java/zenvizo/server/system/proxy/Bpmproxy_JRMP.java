/*
 * Server-side JRMP execution object for the Bpmproxy interface. Each method packs its arguments
 * into an array and passes them, with a signature string, to the inherited execute. It then casts
 * the result and sorts any exception into the types the method may throw.
 */
package zenvizo.server.system.proxy;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;

import zenvizo.process.BpmDescription;
import zenvizo.server.JrmpExecution;

public class Bpmproxy_JRMP extends JrmpExecution implements Bpmproxy {
	public String[] getProcesses() throws RemoteException {
		// The signature string is the only identification of the target method passed to execute.
		String method="getProcesses()";
		try {
			String[] result=(String[])execute(method,(Object[])null);
			return result;
		} catch(Exception e) {
			// RemoteException and EJBException pass through unchanged; any other exception,
			// including other unchecked ones, is wrapped in EJBException.
			if(e instanceof RemoteException)
				throw (RemoteException)e;
			else if(e instanceof EJBException)
				throw (EJBException)e;
			else
				throw new EJBException(e);
		}
	}

	public BpmDescription[] getProcessDescription(String str) throws RemoteException {
		String method="getProcessDescription(java.lang.String)";
		Object[] params={str};
		try {
			BpmDescription[] result=(BpmDescription[])execute(method,params);
			return result;
		} catch(Exception e) {
			if(e instanceof RemoteException)
				throw (RemoteException)e;
			else if(e instanceof EJBException)
				throw (EJBException)e;
			else
				throw new EJBException(e);
		}
	}

	/**
	 * @throws java.rmi.RemoteException
	 * @throws java.lang.RuntimeException
	 */
	public Object executeProcess(java.lang.String param0, java.lang.String param1, java.lang.Object[] param2) throws RuntimeException,RemoteException {
		String method="executeProcess(java.lang.String,java.lang.String,java.lang.Object[])";
		Object[] params={param0,param1,param2};
		try {
			Object result=execute(method,params);
			return result;
		} catch(Exception e) {
			// Unlike the other methods, every RuntimeException, EJBException included, is rethrown
			// as is, so only checked exceptions other than RemoteException get wrapped.
			if(e instanceof RuntimeException)
				throw (RuntimeException)e;
			else if(e instanceof RemoteException)
				throw (RemoteException)e;
			else if(e instanceof EJBException)
				throw (EJBException)e;
			else
				throw new EJBException(e);
		}
	}

	public Bpmproxy ejbCreate() throws CreateException, RemoteException {
		String method="ejbCreate()";
		try {
			Bpmproxy ret=(Bpmproxy)execute(method,(Object[])null);
			return ret;
		} catch(Exception e) {
			// A CreateException from execute keeps its type, so callers can tell a creation
			// failure from a remote error.
			if(e instanceof CreateException)
				throw (CreateException)e;
			else if(e instanceof RemoteException)
				throw (RemoteException)e;
			else if(e instanceof EJBException)
				throw (EJBException)e;
			else
				throw new EJBException(e);
		}
	}
}
