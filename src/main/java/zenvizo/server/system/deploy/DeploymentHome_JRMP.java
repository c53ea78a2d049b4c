/*
 * Server-side home for the JRMP transport. create builds a new Deployment_JRMP through the
 * inherited createEJBObject, runs its ejbCreate and only then exports it, so no remote call can
 * reach an object that has not been initialised. CreateException, RemoteException and EJBException
 * keep their type; anything else is wrapped in EJBException.
 */
package zenvizo.server.system.deploy;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;

import zenvizo.server.JrmpHome;
import zenvizo.server.ObjectHandle;

public class DeploymentHome_JRMP
extends JrmpHome
implements DeploymentHome, ObjectHandle {
   public DeploymentHome_JRMP()
   throws RemoteException {
      super();
   }
   public Deployment create()
   throws CreateException, RemoteException {
      try {
         Deployment_JRMP jrmp = (Deployment_JRMP)createEJBObject();
         jrmp.ejbCreate();
         export(jrmp);
         return jrmp;
      } catch(Exception e) {
         if (e instanceof CreateException) { throw (CreateException)e; }
         if (e instanceof RemoteException) { throw (RemoteException)e; }
         if (e instanceof EJBException) { throw (EJBException)e; }
         throw new EJBException(e);
      }
   }
}
