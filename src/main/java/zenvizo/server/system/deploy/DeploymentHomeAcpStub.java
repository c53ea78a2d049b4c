/*
 * Client-side home for Deployment over the Acp transport. The constructor records the server URL,
 * names the home and remote interfaces, and marks the bean as a stateful session bean. create runs
 * ejbCreate remotely, then passes the inherited object handle, connection and related fields to a
 * new DeploymentAcpStub and clears its own handle.
 */
package zenvizo.server.system.deploy;

import java.rmi.RemoteException;

import javax.ejb.CreateException;

import zenvizo.client.AcpEJBHome;
import zenvizo.client.AcpHomeHandle;

public class DeploymentHomeAcpStub
extends AcpEJBHome
implements DeploymentHome {

   public DeploymentHomeAcpStub(String url) {
      setUrl(url);
      setHomeInterface("zenvizo.server.system.deploy.DeploymentHome");
      setRemoteInterface("zenvizo.server.system.deploy.Deployment");
      setSession(true);
      setStateless(false);
   }

   public Deployment create()
   throws CreateException, RemoteException {
      try {
         execute(url, "ejbCreate", null, null);
      } catch(Exception e) {
         // CreateException and RemoteException keep their type; any other failure is wrapped in a
         // RemoteException with an empty message and the original as its cause.
         if (e instanceof CreateException) { throw (CreateException)e; }
         if (e instanceof RemoteException) { throw (RemoteException)e; }
         throw new RemoteException("", e);
      }
      // Fetched only after the remote ejbCreate has succeeded, so a failed create never builds a
      // stub.
      AcpHomeHandle homeHandle = (AcpHomeHandle) getHomeHandle();
      DeploymentAcpStub stub =
         new DeploymentAcpStub(objectHandle, homeHandle, connection, interact, rfact);
      objectHandle = null; // the handle now belongs to the stub
      return stub;
   }
}
