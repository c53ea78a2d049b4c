package zenvizo.server.system.data;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * Home of the data engine manager.
 */
public interface DataEngineManagerHome extends EJBHome {
  public DomDataEngineManager create() throws CreateException, RemoteException;
}
