/*
 * Home interface whose create yields a Recovery remote object.
 */
package zenvizo.server.system.recovery;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface RecoveryHome extends EJBHome  {
	public Recovery create() throws CreateException, RemoteException;
}
