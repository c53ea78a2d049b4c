/*
 * Home interface whose create() returns a JWTUserManagement remote object.
 */
package zenvizo.server.system.jwt;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface JWTUserManagementHome extends EJBHome {

    public JWTUserManagement create() throws CreateException,RemoteException;

}
