/*
 * Server-side home that creates WorkManager objects over JRMP.
 */
package zenvizo.server.system.bpm.work;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;

import zenvizo.server.JrmpHome;
import zenvizo.server.ObjectHandle;

public class WorkManagerHome_JRMP extends JrmpHome implements WorkManagerHome, ObjectHandle {
   
   public WorkManager create() throws CreateException, RemoteException {
      try {
         // Runs in this order: build the object, run ejbCreate on it, then export it. Declared
         // exceptions and EJBException pass through unchanged, and anything else is wrapped in
         // EJBException.
         WorkManager_JRMP jrmp = (WorkManager_JRMP) createEJBObject();
         jrmp.ejbCreate();
         export(jrmp);
         return jrmp;
      } catch(Exception e) {
         if(e instanceof CreateException)
            throw (CreateException) e;
         if(e instanceof RemoteException)
            throw (RemoteException) e;
         if(e instanceof EJBException)
            throw (EJBException) e;
         throw new EJBException(e);
      }
   }
}
