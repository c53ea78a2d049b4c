/*
 * Client-side implementation of JWTPrefManagement that forwards each call through the inherited
 * execute method. It sends the method name with parallel arrays of parameter types and argument
 * values, so the receiving side can find the matching method. Checked exceptions are narrowed back
 * to the interface's declared types.
 */
package zenvizo.server.system.jwt;

import java.rmi.RemoteException;
import java.util.ArrayList;

import javax.resource.cci.Interaction;

import zenvizo.client.AcpEJBObject;
import zenvizo.client.AcpHomeHandle;
import zenvizo.connector.AcpConnection;
import zenvizo.connector.AcpRecordFactory;

public class JWTPrefManagementAcpStub extends AcpEJBObject implements JWTPrefManagement {

	public JWTPrefManagementAcpStub(String name,AcpHomeHandle handle) {
		super(name,handle);
	}
	/**
	 * Unlike the two-argument form, this reuses a supplied connection, interaction and record
	 * factory, setting the inherited fields after super.
	 */
	public JWTPrefManagementAcpStub(String name, AcpHomeHandle handle,AcpConnection connection, Interaction interact, AcpRecordFactory rfact) {
		super(name,handle);
	    this.connection=connection;
		this.interact=interact;
		this.rfact=rfact;
	}
 	public void write(String userName,String cnx,ArrayList prefs) throws RemoteException{
		try {
			// types[i] must match the declared parameter type of the server method at index i, so
			// the order here must follow the interface signature.
			Class []types =new Class[3];
			Object[]args = new Object[3];		
			types[0]=String.class;
			args[0]=userName;
			types[1]=String.class;
			args[1]=cnx;
			types[2]=ArrayList.class;
			args[2]=prefs;
			
			execute(getUrl(), "write",types,args) ;
		}
		catch (Exception e) {
			// Anything that is not already a RemoteException is wrapped with an empty message,
			// keeping the cause.
			if (e instanceof RemoteException) throw (RemoteException)e;
			else throw new RemoteException("",e);
		}
	}
	 public ArrayList read(String userName,String cnx) throws WrongArgumentException, RemoteException {
		 try {
			Class []types =new Class[2];
			Object[]args = new Object[2];		
			types[0]=String.class;
			args[0]=userName;
			types[1]=String.class;
			args[1]=cnx;
			return (ArrayList)execute(getUrl(), "read",types,args) ;
		}
		catch (Exception e) {
			// WrongArgumentException is checked first so it reaches the caller unwrapped; all
			// other non-remote failures become a RemoteException.
			if (e instanceof WrongArgumentException) throw (WrongArgumentException)e;
			else if (e instanceof RemoteException) throw (RemoteException)e;
			else throw new RemoteException("",e);
		}
	}
}
