package zenvizo.server.system.data;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * The Home interface of the Recognizer.
 */
public interface RecognizerHome extends EJBHome {
  /**
   * Returns a new Recognizer reference.
   */
  public Recognizer create() throws CreateException, RemoteException ;
}
