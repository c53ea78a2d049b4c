/*
 * EJB home interface whose only method creates a remote WorkManager.
 */
package zenvizo.server.system.bpm.work;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface WorkManagerHome extends EJBHome {
   public WorkManager create() throws CreateException, RemoteException;
}
