/*
 * Turns each call on the preference bean's remote interface into a call to the inherited execute,
 * which takes a method signature string and an argument array. The result is cast back to the
 * declared return type. Declared checked exceptions and EJBException are rethrown unchanged, and
 * any other exception is wrapped in an EJBException.
 */
package zenvizo.server.system.jwt;

import java.rmi.RemoteException;
import java.util.ArrayList;

import javax.ejb.CreateException;
import javax.ejb.EJBException;

import zenvizo.server.JrmpExecution;

/**
 * Implements the remote interface for JRMP.
 */
public class JWTPrefManagement_JRMP extends JrmpExecution implements zenvizo.server.system.jwt.JWTPrefManagement
{
	public void write(String p1, String p2, ArrayList p3)
			throws RemoteException
	{
		// The signature string gives the method name and its fully qualified parameter types, and
		// args holds the parameters in that same order.
		final String methodName= "write(java.lang.String,java.lang.String,java.util.ArrayList)";
		Object[] args= new Object[3];
		args[0]= p1;
		args[1]= p2;
		args[2]= p3;

		try { execute(methodName, args);
		} catch (Exception e) { 
			if (e instanceof RemoteException) throw ((RemoteException) e);
			if (e instanceof EJBException) throw ((EJBException) e);
			throw new EJBException(e); }
	}

	public ArrayList read(String p1, String p2)
			throws WrongArgumentException, RemoteException
	{
		final String methodName= "read(java.lang.String,java.lang.String)";
		Object[] args= new Object[2];
		args[0]= p1;
		args[1]= p2;

		try { return (ArrayList) execute(methodName, args);
		} catch (Exception e) { 
			if (e instanceof WrongArgumentException) throw ((WrongArgumentException) e);
			if (e instanceof RemoteException) throw ((RemoteException) e);
			if (e instanceof EJBException) throw ((EJBException) e);
			throw new EJBException(e); }
	}

	// This method is executed at object creation time.
	public zenvizo.server.system.jwt.JWTPrefManagement ejbCreate()
			throws CreateException, RemoteException
	{
		final String methodName= "ejbCreate()";

		// The cast makes null the argument array itself, so execute gets no arguments rather than
		// one null element.
		try { return (zenvizo.server.system.jwt.JWTPrefManagement) execute(methodName, (Object[]) null);
		} catch (Exception e) { 
			if (e instanceof CreateException) throw ((CreateException) e);
			if (e instanceof RemoteException) throw ((RemoteException) e);
			if (e instanceof EJBException) throw ((EJBException) e);
			throw new EJBException(e); }
	}

}
