package zenvizo.server.system.jwt;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/** 
 * Home interface for JWTPrefManagement.
 */
public interface JWTPrefManagementHome extends EJBHome
{

	/**  
	 * Create a JWTPrefManagement.
	 *
	 * @return the object identity.
	 */
	public zenvizo.server.system.jwt.JWTPrefManagement create()
			throws CreateException, RemoteException;

}
