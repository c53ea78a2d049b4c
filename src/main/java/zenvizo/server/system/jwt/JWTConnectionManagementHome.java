/*
 * Home interface whose create methods open a JWTConnectionManagement session, either with no
 * arguments or with a user and password.
 */
package zenvizo.server.system.jwt;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface JWTConnectionManagementHome extends EJBHome {
	JWTConnectionManagement create() 
			throws CreateException,RemoteException;
	JWTConnectionManagement create(String user, String password) 
		throws CreateException,RemoteException;
}
