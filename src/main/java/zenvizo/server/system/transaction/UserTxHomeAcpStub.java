/*
 * Client home stub that configures itself as a stateless session home for the given URL and, on
 * create, runs ejbCreate remotely, then wraps the resulting object handle and its connection,
 * interaction and record factory in a UserTxAcpStub.
 */
package zenvizo.server.system.transaction;

import java.rmi.RemoteException;

import javax.ejb.CreateException;

import zenvizo.client.AcpEJBHome;
import zenvizo.client.AcpHomeHandle;

public class UserTxHomeAcpStub extends AcpEJBHome implements UserTxHome{
	
    public UserTxHomeAcpStub(String url){
		this.setUrl(url);
        this.setHomeInterface("zenvizo.server.system.transaction.UserTxHome");
        this.setRemoteInterface("zenvizo.server.system.transaction.UserTx");
		this.setSession(true);
		this.setStateless(true);
	}

	//implements UserTxHome
	public UserTx create() throws CreateException, RemoteException{
		try {
            execute(url,"ejbCreate",null,null);
		} catch (Exception e){
			if (e instanceof CreateException)
				throw(CreateException) e;
			else if (e instanceof RemoteException)
					throw(RemoteException) e;
			else
				throw new RemoteException("", e);
		}
		AcpHomeHandle homeHandle = (AcpHomeHandle)this.getHomeHandle();
		UserTxAcpStub obj=new UserTxAcpStub(objectHandle, homeHandle, connection, interact,rfact);
		// Clearing the field leaves the handle only with the returned stub, not with this home.
		objectHandle=null;
		return obj;
	}

}
