/*
 * EJB home interface whose create() returns an Admin or throws CreateException.
 */
package zenvizo.server.system.superviser;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface AdminHome extends EJBHome {
    public Admin create ( ) throws CreateException, RemoteException;
}
