package zenvizo.server.system.printer;

import java.rmi.RemoteException;

import javax.ejb.CreateException;

import zenvizo.client.AcpEJBHome;
import zenvizo.client.AcpHomeHandle;

/**
 * Stub implementation of PrinterManagementHome interface.
 * This class will be used automatically by APL, client code 
 * should not reference this class directly.
 */
public class PrinterManagementHomeAcpStub extends AcpEJBHome implements PrinterManagementHome {
  /** Constructor.
   * @param urlName url link name for access the EJB on the server.
   */
  public PrinterManagementHomeAcpStub(String urlName) {
    setUrl (urlName);
    setHomeInterface ("zenvizo.server.system.printer.PrinterManagementHome");
    setRemoteInterface ("zenvizo.server.system.printer.PrinterManagement");
    // Marks the bean as a stateless session bean.
    setSession (true);
    setStateless (true);
  }

  /**
   * Create instance of EJBObject for PrinterManagement EJB.
   */
  public PrinterManagement create() throws CreateException, RemoteException {
    try {
      // The remote ejbCreate runs first. If it fails, no stub is built.
      execute(url, "ejbCreate", null, null);
    }
    catch (Exception e) {
      if (e instanceof CreateException) throw (CreateException) e;
      if (e instanceof RemoteException) throw (RemoteException) e;
      throw new RemoteException("", e);
    }

    AcpHomeHandle ahh = (AcpHomeHandle) getHomeHandle();
    // The handle returned by the remote ejbCreate becomes the new stub's URL. It is cleared so
    // that a later create cannot reuse it.
    PrinterManagementAcpStub obj = new PrinterManagementAcpStub(objectHandle, ahh, connection, interact, rfact);
    objectHandle = null;
    return obj;
  }
}
