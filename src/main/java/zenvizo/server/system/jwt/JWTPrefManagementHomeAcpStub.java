/*
 * Builds clients for the preference bean over the Acp transport. The constructor records the
 * server URL and marks the bean as a stateless session bean. Then create runs ejbCreate on the
 * server and wraps the home's current state in a JWTPrefManagementAcpStub.
 */
package zenvizo.server.system.jwt;

import java.rmi.RemoteException;

import javax.ejb.CreateException;

import zenvizo.client.AcpEJBHome;
import zenvizo.client.AcpHomeHandle;

/**
 * AcpHomeStub implementation.
 */
public class JWTPrefManagementHomeAcpStub
		extends AcpEJBHome
		implements zenvizo.server.system.jwt.JWTPrefManagementHome
{
	public JWTPrefManagementHomeAcpStub(String u) 
	{
		setUrl(u);
		setHomeInterface("zenvizo.server.system.jwt.JWTPrefManagementHome");
		setRemoteInterface("zenvizo.server.system.jwt.JWTPrefManagement");
		setSession(true);
		setStateless(true);
	}
	public JWTPrefManagement create()
			throws CreateException, RemoteException
	{                
		try { execute(url, "ejbCreate", null, null);
		} catch (Exception e) { 
			// Create and remote exceptions pass through unchanged; any other exception is wrapped
			// in a RemoteException with an empty message.
			if (e instanceof CreateException) throw ((CreateException) e);
			if (e instanceof RemoteException) throw ((RemoteException) e);
			throw new RemoteException("", e); }
		AcpHomeHandle homeHandle= (AcpHomeHandle) getHomeHandle();

		JWTPrefManagement remote;
		remote= new JWTPrefManagementAcpStub(
			objectHandle, homeHandle, connection, interact, rfact);

		// Drops the home's reference to the handle now held by the returned stub.
		objectHandle= null;
		return remote;
	}
}
