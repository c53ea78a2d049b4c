package zenvizo.server.system.printer;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * This interface declares methods to create an interface for PrinterManagement EJB.
 */
public interface PrinterManagementHome extends EJBHome {
  /**
   * Create instance of EJBObject for PrinterManagement EJB.
   */
  public PrinterManagement create()
    throws CreateException, RemoteException;
}
