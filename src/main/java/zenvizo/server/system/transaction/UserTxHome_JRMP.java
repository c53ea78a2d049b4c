/*
 * JRMP home: create instantiates a UserTx_JRMP, runs its ejbCreate, exports it and returns it,
 * wrapping unexpected exceptions in EJBException.
 */
package zenvizo.server.system.transaction;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;

import zenvizo.server.JrmpHome;
import zenvizo.server.ObjectHandle;

public class UserTxHome_JRMP extends JrmpHome implements UserTxHome, ObjectHandle{
	public UserTxHome_JRMP(){}

	//UserTxHome
	public UserTx create() throws CreateException, RemoteException{
		UserTx_JRMP jrmp;
		try {
			jrmp = (UserTx_JRMP) this.createEJBObject();
			// ejbCreate runs before export, so a failed creation never exports the object.
			jrmp.ejbCreate();
			export(jrmp);
			return jrmp;
		} catch (Exception e) {
			if (e instanceof CreateException) {
				throw(CreateException) e;
			} else if (e instanceof RemoteException) {
				throw(RemoteException) e;
			} else if (e instanceof EJBException) {
				throw(EJBException) e;
			} else {
				throw new EJBException(e);
			}
		}
	}
	
}
