/*
 * Declares the remote EJB contract for user accounts. All but the first getUser take an acting
 * user first; the others take a target second, or a password in the second getUser. Every method
 * can throw IllegalAccessException and RemoteException. The create, delete, update and change
 * calls can also throw WrongArgumentException.
 */
package zenvizo.server.system.jwt;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface JWTUserManagement extends EJBObject{

   /**
    * The only entry point that takes no JWTUser, just a name and a password.
    */
   public JWTUser getUser(String name, String password) 
	throws IllegalAccessException,RemoteException;
   public JWTUser getUser(JWTUser user, String password) 
	throws IllegalAccessException,RemoteException;
   public JWTUser[] listUsers(JWTUser user) 
	throws IllegalAccessException, RemoteException;
   /**
    * Unlike updateUser and the two change calls, create and delete return nothing.
    */
   public void createUser(JWTUser user, JWTUser target) 
	throws WrongArgumentException, IllegalAccessException,RemoteException;
   public void deleteUser(JWTUser user, JWTUser target) 
	throws WrongArgumentException,IllegalAccessException,RemoteException;
   public JWTUser updateUser(JWTUser user, JWTUser target) 
	throws WrongArgumentException,IllegalAccessException,RemoteException;
   public JWTUser changeUserPassword(JWTUser user, JWTUser target) 
	throws WrongArgumentException,IllegalAccessException,RemoteException;
   public JWTUser changeDefaultPreferences(JWTUser user, JWTUser target) 
	throws WrongArgumentException,IllegalAccessException,RemoteException;
}
