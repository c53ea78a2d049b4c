/*
 * Remote bean interface for managing connection definitions: create, update, get, delete and list,
 * each taking the calling JWTUser as its first argument. All but listConnection can throw
 * WrongArgumentException, and all can throw IllegalAccessException or RemoteException.
 */
package zenvizo.server.system.jwt;

import java.rmi.RemoteException;
import java.util.ArrayList;

import javax.ejb.EJBObject;

public interface JWTConnectionManagement extends EJBObject {
	public void createConnection(JWTUser user, JWTConnection connection)
		throws WrongArgumentException, IllegalAccessException, RemoteException;
	public void updateConnection(JWTUser user, JWTConnection connection)
		throws WrongArgumentException, IllegalAccessException, RemoteException;
	public JWTConnection getConnection(JWTUser user, String name)
		throws WrongArgumentException, IllegalAccessException, RemoteException;
	public void deleteConnection(JWTUser user, String name)
		throws WrongArgumentException, IllegalAccessException, RemoteException;
	public ArrayList listConnection(JWTUser user)
		throws IllegalAccessException, RemoteException;
}
