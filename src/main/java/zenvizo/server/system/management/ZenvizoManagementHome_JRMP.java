/*
 * Local JRMP home for the management bean: create builds the EJB object, runs its ejbCreate, and
 * exports it for remote calls before returning it.
 */
package zenvizo.server.system.management;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.management.j2ee.Management;

import zenvizo.server.JrmpHome;
import zenvizo.server.ObjectHandle;

public class ZenvizoManagementHome_JRMP extends JrmpHome implements
    ZenvizoManagementHome, ObjectHandle {

  public ZenvizoManagementHome_JRMP() {
  }

  public Management create() throws CreateException, RemoteException {
    try {
      ZenvizoManagement_JRMP obj = (ZenvizoManagement_JRMP) this.createEJBObject();
      obj.ejbCreate();
      export(obj);
      return (Management) (obj);
    } catch (Exception ex) {
      // CreateException, RemoteException and EJBException pass through unchanged; any other
      // failure, such as a failed cast, is wrapped in an EJBException.
      if (ex instanceof CreateException) {
        throw (CreateException) ex;
      } else if (ex instanceof RemoteException) {
        throw (RemoteException) ex;
      } else if (ex instanceof EJBException) {
        throw (EJBException) ex;
      } else {
        throw new EJBException(ex);
      }
    }
  }
}
