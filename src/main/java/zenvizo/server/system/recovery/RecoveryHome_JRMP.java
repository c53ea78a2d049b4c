/*
 * Server-side home for the recovery bean; create rethrows its declared exceptions and EJBException
 * unchanged and wraps anything else in EJBException.
 */
package zenvizo.server.system.recovery;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;

import zenvizo.server.JrmpHome;
import zenvizo.server.ObjectHandle;

public class RecoveryHome_JRMP extends JrmpHome implements RecoveryHome,ObjectHandle  {
	public Recovery create() throws CreateException, RemoteException {
		try {
			Recovery_JRMP jrmp=(Recovery_JRMP)createEJBObject();
			// ejbCreate runs before export, so the object is initialized before it can be reached
			// remotely.
			jrmp.ejbCreate();
			export(jrmp);
			return jrmp;
		} catch(Exception e) {
			if(e instanceof CreateException)
				throw (CreateException)e;
			else if(e instanceof RemoteException)
				throw (RemoteException)e;
			else if(e instanceof EJBException)
				throw (EJBException)e;
			else
				throw new EJBException(e);
		}
	}
}
