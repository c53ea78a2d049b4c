/*
 * Home interface whose no-argument create yields a remote UserTx object.
 */
package zenvizo.server.system.transaction;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface UserTxHome  extends EJBHome{
	public UserTx create() throws CreateException, RemoteException;
}
