/*
 * Server-side JWTConnectionManagement object: each method packs its arguments under a
 * method-signature string, hands them to the inherited execute and casts what comes back.
 * JWTConnectionManagementHome_JRMP creates an instance, runs one ejbCreate on it and exports it.
 * Every method rethrows its declared exceptions and EJBException unchanged and wraps any other
 * exception in EJBException.
 */
package zenvizo.server.system.jwt;

import java.rmi.RemoteException;
import java.util.ArrayList;

import javax.ejb.CreateException;
import javax.ejb.EJBException;

import zenvizo.server.JrmpExecution;

public class JWTConnectionManagement_JRMP extends JrmpExecution implements JWTConnectionManagement{
	
	public JWTConnection getConnection(JWTUser admin, String connectionName)
	throws WrongArgumentException, IllegalAccessException, RemoteException{
		// The signature spells each parameter type fully qualified, and args follows the same
		// order, so both must change together with the parameter list.
		String sign = "getConnection(zenvizo.server.system.jwt.JWTUser,java.lang.String)";
		Object[] args = new Object[2];
		args[0] = admin;
		args[1] = connectionName;
		try{
			// A null result passes the cast, while any other wrong type raises ClassCastException,
			// which the catch below wraps in EJBException.
			return (JWTConnection)execute(sign,args);
		}catch(Exception f){
			// The declared checked exceptions are tested before EJBException so each reaches the
			// caller as itself; the final wrap lets undeclared failures out unchecked.
			if(f instanceof WrongArgumentException)	
				throw (WrongArgumentException)f;
			else if(f  instanceof IllegalAccessException)
					throw (IllegalAccessException)f;
			else	if(f instanceof RemoteException)
					throw (RemoteException)f;
				else if(f instanceof EJBException)
						throw (EJBException)f;
					else throw new EJBException(f);
		}
	}
	public void createConnection(JWTUser admin, JWTConnection jwtConnection)
	throws WrongArgumentException, IllegalAccessException, RemoteException{
		String sign = "createConnection(zenvizo.server.system.jwt.JWTUser,zenvizo.server.system.jwt.JWTConnection)";
		Object[] args = new Object[2];
		args[0] = admin;
		args[1] = jwtConnection;
		try{
			// The return value of execute is ignored; only failure is reported, through the
			// exceptions below.
			execute(sign,args);
		}catch(Exception f){
			if(f instanceof WrongArgumentException)	
				throw (WrongArgumentException)f;
			else if(f  instanceof IllegalAccessException)
					throw (IllegalAccessException)f;
			else	if(f instanceof RemoteException)
					throw (RemoteException)f;
				else if(f instanceof EJBException)
						throw (EJBException)f;
					else throw new EJBException(f);
		}
	}
	public void updateConnection(JWTUser admin, JWTConnection jwtConnection)
	throws WrongArgumentException, IllegalAccessException, RemoteException{
		String sign = "updateConnection(zenvizo.server.system.jwt.JWTUser,zenvizo.server.system.jwt.JWTConnection)";
		Object[] args = new Object[2];
		args[0] = admin;
		args[1] = jwtConnection;
		try{
			execute(sign,args);
		}catch(Exception f){
			if(f instanceof WrongArgumentException)	
				throw (WrongArgumentException)f;
			else if(f  instanceof IllegalAccessException)
					throw (IllegalAccessException)f;
			else	if(f instanceof RemoteException)
					throw (RemoteException)f;
				else if(f instanceof EJBException)
						throw (EJBException)f;
					else throw new EJBException(f);
		}
	}

	public void deleteConnection(JWTUser admin, String connectionName)
	throws WrongArgumentException, IllegalAccessException, RemoteException{
		String sign = "deleteConnection(zenvizo.server.system.jwt.JWTUser,java.lang.String)";
		Object[] args = new Object[2];
		args[0] = admin;
		args[1] = connectionName;
		try{
			execute(sign,args);
		}catch(Exception f){
			if(f instanceof WrongArgumentException)	
				throw (WrongArgumentException)f;
			else if(f  instanceof IllegalAccessException)
					throw (IllegalAccessException)f;
			else	if(f instanceof RemoteException)
					throw (RemoteException)f;
				else if(f instanceof EJBException)
						throw (EJBException)f;
					else throw new EJBException(f);
		}
	}
	public ArrayList listConnection(JWTUser admin)
	throws IllegalAccessException, RemoteException{
		// Only the admin user is sent, and the catch has no WrongArgumentException branch, in line
		// with the throws clause.
		String sign = "listConnection(zenvizo.server.system.jwt.JWTUser)";
		Object[] args = new Object[1];
		args[0] = admin;
		try{
			// The result is cast to a raw ArrayList; element types are not checked here.
			return (ArrayList)execute(sign,args);
		}catch(Exception f){
			if(f  instanceof IllegalAccessException)
				throw (IllegalAccessException)f;
			else	if(f instanceof RemoteException)
					throw (RemoteException)f;
				else if(f instanceof EJBException)
						throw (EJBException)f;
					else throw new EJBException(f);
		}
	}

	//Ejb Methods
	public JWTConnectionManagement ejbCreate()
	throws CreateException, RemoteException{
		// The home ignores this return value and exports the object it called ejbCreate on.
		String sign = "ejbCreate()";
		try{
			// The (Object[]) cast passes null as the argument array itself instead of letting it
			// bind as a single element or to another execute overload.
			return (JWTConnectionManagement)execute(sign,(Object[])null);
		}catch(Exception f){
			if(f  instanceof CreateException)
				throw (CreateException)f;
			else	if(f instanceof RemoteException)
					throw (RemoteException)f;
				else if(f instanceof EJBException)
						throw (EJBException)f;
					else throw new EJBException(f);
		}
	}

	public JWTConnectionManagement ejbCreate(String jwtServer,String jwtAdmin)
	throws CreateException, RemoteException{
		// Reached from create(jwtServer, jwtAdmin); both strings are forwarded unchecked, so null
		// or empty values reach execute as given.
		String sign = "ejbCreate(java.lang.String,java.lang.String)";
		Object[] args = new Object[2];
		args[0] = jwtServer;
		args[1] = jwtAdmin;
		try{
			return (JWTConnectionManagement)execute(sign,args);
		}catch(Exception f){
			if(f  instanceof CreateException)
				throw (CreateException)f;
			else	if(f instanceof RemoteException)
					throw (RemoteException)f;
				else if(f instanceof EJBException)
						throw (EJBException)f;
					else throw new EJBException(f);
		}
	}
}
