/*
 * Client-side home for the stateful Admin session bean over the Acp transport. The constructor
 * records the URL, the interface names and the session flags. create() runs ejbCreate remotely and
 * then wraps the current object handle and the home handle in a new AdminAcpStub.
 */
package zenvizo.server.system.superviser;

import java.rmi.RemoteException;

import javax.ejb.CreateException;

import zenvizo.client.AcpEJBHome;
import zenvizo.client.AcpHomeHandle;

/**
 * Acp client stub for the stateful session home <code>AdminHome</code>.
 */
public class AdminHomeAcpStub extends AcpEJBHome implements AdminHome {

    public AdminHomeAcpStub(String url) {
        setUrl(url);
        setHomeInterface("zenvizo.server.system.superviser.AdminHome");
        setRemoteInterface("zenvizo.server.system.superviser.Admin");
        setSession(true);
        setStateless(false);
    }


    @Override
    public Admin create() throws CreateException, RemoteException {
        try {
            // Null arguments because ejbCreate takes none. Any failure other than CreateException
            // or RemoteException is wrapped in a RemoteException with an empty message.
            execute(url, "ejbCreate", null, null);
        } catch (Exception e) {
            if (e instanceof CreateException) {
                throw (CreateException) e;
            } else if (e instanceof RemoteException) {
                throw (RemoteException) e;
            } else {
                throw new RemoteException("", e);
            }
        }
        AcpHomeHandle hh = (AcpHomeHandle) getHomeHandle();
        AdminAcpStub ret = new AdminAcpStub(objectHandle, hh, connection, interact, rfact);
        // The object handle now belongs to the returned stub, so the home drops its own reference.
        objectHandle = null;
        return ret;
    }
}
