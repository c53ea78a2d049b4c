/*
 * Client-side home proxy that reaches the server through the inherited AcpEJBHome execute call at
 * its stored URL. The constructor records the URL and the interface names, and marks the bean as a
 * stateless session bean. create() runs the remote ejbCreate, then builds a
 * JWTUserManagementAcpStub from the inherited objectHandle, home handle and connection fields.
 */
package zenvizo.server.system.jwt;

import java.rmi.RemoteException;

import javax.ejb.CreateException;

import zenvizo.client.AcpEJBHome;
import zenvizo.client.AcpHomeHandle;

public class JWTUserManagementHomeAcpStub extends AcpEJBHome implements JWTUserManagementHome {

    public JWTUserManagementHomeAcpStub(String s) {
        setUrl(s);
        setHomeInterface("zenvizo.server.system.jwt.JWTUserManagementHome");
        setRemoteInterface("zenvizo.server.system.jwt.JWTUserManagement");
        setSession(true);
        setStateless(true);
    }

    public JWTUserManagement create() throws CreateException,RemoteException {
        try { 
            execute(url,"ejbCreate",null,null);
        }
        catch (Exception e) {
            if(e instanceof CreateException)
                throw (CreateException)e;
            if(e instanceof RemoteException)
                throw (RemoteException)e;
            // Any other failure is wrapped in a RemoteException with an empty message and the
            // original as its cause.
            throw new RemoteException("",e);
        }
        AcpHomeHandle home=(AcpHomeHandle)getHomeHandle();
        JWTUserManagementAcpStub stub=new JWTUserManagementAcpStub(objectHandle,home,connection,interact,rfact);
        // Clearing the handle after handing it to the stub means a later create cannot give out
        // the same handle twice.
        objectHandle=null;
        return stub;
    }

}
