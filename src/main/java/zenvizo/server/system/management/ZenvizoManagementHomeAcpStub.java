/*
 * Client home for the management bean, reached through an ACP URL. The constructor records the URL
 * and the interface names and marks the bean as a stateless session bean. create asks the server
 * to run ejbCreate, then wraps the resulting handle and the shared connection in a new remote
 * stub.
 */
package zenvizo.server.system.management;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.management.j2ee.Management;

import zenvizo.client.AcpEJBHome;
import zenvizo.client.AcpHomeHandle;

public class ZenvizoManagementHomeAcpStub extends AcpEJBHome implements
    ZenvizoManagementHome {

  public ZenvizoManagementHomeAcpStub(String acpUrl) {
    this.setUrl(acpUrl);
    setHomeInterface("zenvizo.server.system.management.ZenvizoManagementHome");
    setRemoteInterface("zenvizo.server.system.management.ZenvizoManagement");
    setSession(true);
    setStateless(true);
  }

  public Management create() throws CreateException, RemoteException {
    try {
      this.execute(url, "ejbCreate", null, null);
    } catch (Exception e) {
      if (e instanceof CreateException) {
        throw (CreateException) e;
      } else if (e instanceof RemoteException) {
        throw (RemoteException) e;
      } else {
        throw new RemoteException("", e);
      }
    }
    AcpHomeHandle ahh = (AcpHomeHandle) this.getHomeHandle();
    ZenvizoManagementAcpStub obj = new ZenvizoManagementAcpStub(this.objectHandle,
        ahh, this.connection, this.interact, this.rfact);
    // Clears the home's handle once it has been handed to the stub, so the next create starts
    // without one.
    this.objectHandle = null;
    return obj;
  }
}
