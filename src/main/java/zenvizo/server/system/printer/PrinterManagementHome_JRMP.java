/*
 * Creates PrinterManagement objects for JRMP callers: create() builds a PrinterManagement_JRMP,
 * runs its ejbCreate, exports it and returns it.
 */
package zenvizo.server.system.printer;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;

import zenvizo.server.JrmpHome;
import zenvizo.server.ObjectHandle;

public class PrinterManagementHome_JRMP extends JrmpHome
  implements PrinterManagementHome, ObjectHandle {

  public PrinterManagement create() throws CreateException,RemoteException {
    try {
      PrinterManagement_JRMP jrmp = (PrinterManagement_JRMP)createEJBObject();
      // ejbCreate runs before export, so an instance whose creation throws is never exported; the
      // value ejbCreate returns is ignored.
      jrmp.ejbCreate();
      export( jrmp );
      return jrmp;
    } catch(Exception e) {
      if( e instanceof CreateException ) {
        throw(CreateException)e;
      } else if( e instanceof RemoteException ) {
        throw(RemoteException)e;
      } else if( e instanceof EJBException )  {
        throw(EJBException)e;
      } else {
        // Any other checked exception, which create() cannot declare, is wrapped in the unchecked
        // EJBException.
        throw new EJBException( e );
      }
    }
  }
}
