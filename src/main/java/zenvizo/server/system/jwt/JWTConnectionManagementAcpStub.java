/*
 * Client-side implementation of JWTConnectionManagement over the Acp connector classes. Each
 * method packs its parameter types and values into parallel arrays and passes them, with the
 * method name and getUrl(), to the inherited execute, casting the result where a value is
 * returned. Exceptions the interface declares are rethrown unchanged. Any other exception is
 * wrapped in a RemoteException with an empty message, so callers see only declared types.
 */
package zenvizo.server.system.jwt;

import java.rmi.RemoteException;
import java.util.ArrayList;

import javax.resource.cci.Interaction;

import zenvizo.client.AcpEJBObject;
import zenvizo.client.AcpHomeHandle;
import zenvizo.connector.AcpConnection;
import zenvizo.connector.AcpRecordFactory;

public class JWTConnectionManagementAcpStub extends AcpEJBObject 
			implements JWTConnectionManagement{
	public JWTConnectionManagementAcpStub(String url, AcpHomeHandle handle){
		super(url, handle);
	}
	/**
	 * Takes an already opened connection, interaction and record factory and stores them in fields
	 * inherited from AcpEJBObject.
	 */
	public JWTConnectionManagementAcpStub(String url, AcpHomeHandle handle,
		AcpConnection connection, Interaction interact, AcpRecordFactory rfact){
		super(url, handle);

		this.connection = connection;
		this.interact = interact;
		this.rfact = rfact;
	}
	public JWTConnection getConnection(JWTUser user, String name)
		throws WrongArgumentException, IllegalAccessException, RemoteException {

		try{
			// cs holds the declared parameter types, so each entry is known even when its value is
			// null; cs and os must stay in the same order as the interface method.
			Class[] cs = new Class[2]; Object[] os = new Object[2];
			cs[0] = JWTUser.class;		os[0] = user;
			cs[1] = String.class;		os[1] = name;

			return (JWTConnection)execute(getUrl(), "getConnection", cs, os);
		}
		catch(Exception e){
			// Declared exceptions pass through as they are; anything else, such as a
			// ClassCastException from the result cast, becomes a RemoteException with e as its
			// cause.
			if (e instanceof WrongArgumentException) throw (WrongArgumentException)e;
			if (e instanceof IllegalAccessException) throw (IllegalAccessException)e;
			if (e instanceof RemoteException) throw (RemoteException)e;

			throw new RemoteException("", e);
		}
	}
	public void createConnection(JWTUser user, JWTConnection connection)
		throws WrongArgumentException, IllegalAccessException, RemoteException {

		try{
			Class[] cs = new Class[2]; Object[] os = new Object[2];
			cs[0] = JWTUser.class;			os[0] = user;
			cs[1] = JWTConnection.class;	os[1] = connection;

			execute(getUrl(), "createConnection", cs, os);
			return ;
		}
		catch(Exception e){
			if (e instanceof WrongArgumentException) throw (WrongArgumentException)e;
			if (e instanceof IllegalAccessException) throw (IllegalAccessException)e;
			if (e instanceof RemoteException) throw (RemoteException)e;

			throw new RemoteException("", e);
		}
	}
	public void updateConnection(JWTUser user, JWTConnection connection)
		throws WrongArgumentException, IllegalAccessException, RemoteException {

		try{
			Class[] cs = new Class[2]; Object[] os = new Object[2];
			cs[0] = JWTUser.class;			os[0] = user;
			cs[1] = JWTConnection.class;	os[1] = connection;

			execute(getUrl(), "updateConnection", cs, os);
			return ;
		}
		catch(Exception e){
			if (e instanceof WrongArgumentException) throw (WrongArgumentException)e;
			if (e instanceof IllegalAccessException) throw (IllegalAccessException)e;
			if (e instanceof RemoteException) throw (RemoteException)e;

			throw new RemoteException("", e);
		}
	}
	public void deleteConnection(JWTUser user, String name)
		throws WrongArgumentException, IllegalAccessException, RemoteException {

		try{
			Class[] cs = new Class[2]; Object[] os = new Object[2];
			cs[0] = JWTUser.class;	 os[0] = user;
			cs[1] = String.class;	 os[1] = name;

			execute(getUrl(), "deleteConnection", cs, os);
			return ;
		}
		catch(Exception e){
			if (e instanceof WrongArgumentException) throw (WrongArgumentException)e;
			if (e instanceof IllegalAccessException) throw (IllegalAccessException)e;
			if (e instanceof RemoteException) throw (RemoteException)e;

			throw new RemoteException("", e);
		}
	}
	public ArrayList listConnection(JWTUser user)
		throws IllegalAccessException, RemoteException {

		try{
			Class[] cs = new Class[1]; Object[] os = new Object[1];
			cs[0] = JWTUser.class;	 os[0] = user;

			return (ArrayList)execute(getUrl(), "listConnection", cs, os);
		}
		catch(Exception e){
            // WrongArgumentException is not declared here, so if execute throws one it is wrapped
            // in a RemoteException.
            if (e instanceof IllegalAccessException) throw (IllegalAccessException)e;
            if (e instanceof RemoteException) throw (RemoteException)e;

            throw new RemoteException("", e);
        }
	}
}
