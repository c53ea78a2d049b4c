/*
 * Client-side home that creates JWTConnectionManagement objects by asking the endpoint at url to
 * run ejbCreate, then wraps the result in a JWTConnectionManagementAcpStub. The constructor sets
 * the URL, the interface names and the stateless-session flags that both create methods rely on.
 * Each create calls execute first and only then builds the stub from the inherited objectHandle,
 * connection, interact and rfact fields.
 */
package zenvizo.server.system.jwt;

import java.rmi.RemoteException;

import javax.ejb.CreateException;

import zenvizo.client.AcpEJBHome;
import zenvizo.client.AcpHomeHandle;

public class JWTConnectionManagementHomeAcpStub extends AcpEJBHome implements JWTConnectionManagementHome{

	public JWTConnectionManagementHomeAcpStub(String url){
		setUrl(url);
		setHomeInterface("zenvizo.server.system.jwt.JWTConnectionManagementHome");
		setRemoteInterface("zenvizo.server.system.jwt.JWTConnectionManagement");
		setSession(true);
		setStateless(true);
	}
	
	public JWTConnectionManagement create()
	throws CreateException, RemoteException{
	
		//Creates an object
		try{
			execute(url, "ejbCreate", null, null);
		}catch(Exception f){
			// CreateException and RemoteException pass through unchanged; anything else, runtime
			// failures included, is wrapped in a RemoteException with an empty message, so callers
			// only deal with the two declared types.
			if(f instanceof CreateException)
				throw (CreateException)f;
			else
				if(f instanceof RemoteException)
					throw (RemoteException)f;
			else throw new RemoteException("", f);
		}
		
		AcpHomeHandle myHome = (AcpHomeHandle)getHomeHandle();
		JWTConnectionManagementAcpStub obj = new JWTConnectionManagementAcpStub(objectHandle, myHome, connection, interact, rfact);
		// The stub has already taken objectHandle, and clearing the inherited field keeps it from
		// being carried into the next create on this home.
		objectHandle=null;
		return obj;
	}
	
	public JWTConnectionManagement create(String jwtServer,String jwtAdmin)
	throws CreateException, RemoteException{
		
		//Creates an object
		try{
			Class[] arg = new Class[2];
			Object[] value = new Object[2];
			arg[0] = java.lang.String.class;
			value[0] = jwtServer;
			arg[1] = java.lang.String.class;
			value[1] = jwtAdmin;
			execute(url, "ejbCreate", arg, value);
		}catch(Exception f){
			if(f instanceof CreateException)
				throw (CreateException)f;
			else
				if(f instanceof RemoteException)
					throw (RemoteException)f;
			else throw new RemoteException("", f);
		}

		AcpHomeHandle myHome = (AcpHomeHandle)getHomeHandle();
		JWTConnectionManagementAcpStub obj = new JWTConnectionManagementAcpStub(objectHandle, myHome, connection, interact, rfact);
		objectHandle=null;
		return obj;
	}
}
