/*
 * Creates JRMP Recognizer objects. create builds the object, runs its ejbCreate, then exports it,
 * so clients only receive initialized, reachable references.
 */
package zenvizo.server.system.data;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;

import zenvizo.server.JrmpHome;
import zenvizo.server.ObjectHandle;

/**
 * The JRMP implementation of the Home interface
 */
public class RecognizerHome_JRMP extends JrmpHome implements RecognizerHome, ObjectHandle {
  public Recognizer create() throws CreateException, RemoteException {
    try {
      DomRecognizer_JRMP jrmp=(DomRecognizer_JRMP)createEJBObject();
      jrmp.ejbCreate();
      export(jrmp);
      return jrmp;
    } catch(Exception e) {
      // CreateException, RemoteException and EJBException pass through unchanged; any other
      // exception is wrapped in an EJBException.
      if(e instanceof CreateException) {
        throw(CreateException)e;
      }
      if(e instanceof RemoteException) {
        throw(RemoteException)e;
      }
      if(e instanceof EJBException) {
        throw(EJBException)e;
      }
      throw new EJBException(e);
    }
  }
}
