/*
 * Remote home interface whose create hands back an Explorer reference.
 */
package zenvizo.server.system.explorer;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ExplorerHome extends EJBHome {
	
  	public Explorer create() throws CreateException,RemoteException ;
  	
  }
