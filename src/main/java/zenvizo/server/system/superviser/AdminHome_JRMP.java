/*
 * Server-side Admin home over JRMP. create() builds an Admin_JRMP object, runs its ejbCreate,
 * exports it and returns it. CreateException, RemoteException and EJBException pass through
 * unchanged, and any other exception is wrapped in an EJBException.
 */
package zenvizo.server.system.superviser;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;

import zenvizo.server.JrmpHome;
import zenvizo.server.ObjectHandle;

/**
 * JRMP server-side home for <code>AdminHome</code>.
 */
public class AdminHome_JRMP extends JrmpHome implements AdminHome, ObjectHandle {

	@Override
	public Admin create() throws CreateException, RemoteException {
		try {
			Admin_JRMP jrmp = (Admin_JRMP) createEJBObject();
			jrmp.ejbCreate();
			export(jrmp);
			return jrmp;
		} catch (Exception e) {
			if (e instanceof CreateException) {
				throw (CreateException) e;
			} else if (e instanceof RemoteException) {
				throw (RemoteException) e;
			} else if (e instanceof EJBException) {
				throw (EJBException) e;
			} else {
				throw new EJBException(e);
			}
		}
	}

}
