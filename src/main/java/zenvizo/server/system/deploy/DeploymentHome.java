/*
 * Remote home interface whose one creation method returns a Deployment remote object.
 */
package zenvizo.server.system.deploy;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface DeploymentHome extends EJBHome {
   public Deployment create()
   throws CreateException, RemoteException;
}
