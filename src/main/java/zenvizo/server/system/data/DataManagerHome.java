/*
 * Home interface whose create method gives a DataManager reference or fails with CreateException
 * or RemoteException.
 */
package zenvizo.server.system.data;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface DataManagerHome extends EJBHome {

    public DataManager create() throws CreateException, RemoteException;
    
}
