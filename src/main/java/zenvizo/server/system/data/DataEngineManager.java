package zenvizo.server.system.data;

import java.rmi.RemoteException;
import java.util.Map;
import java.util.Properties;

import javax.ejb.EJBObject;
import javax.resource.ResourceException;

/**
 * Stores the message keys, the message qualifiers of each key and their metadata in the
 * repository.
 *
 * @see DomDataEngineManager
 */
public interface DataEngineManager extends EJBObject {

  /**
   * Inserts or replaces the qualifier name (a MessageQualifier) in key.
   */
  public void put(String key, String name, Object value) throws RemoteException, ResourceException;

  public Object get(String key, String name) throws RemoteException, ResourceException;

  /**
   * The qualifier as highlighted text (with a null key, name is the text to highlight).
   */
  public String displayRecord(String key, String name) throws RemoteException, ResourceException;

  public void setEnable(String key, boolean enable) throws RemoteException, ResourceException;

  public void setEnable(String key, String name, boolean enable) throws RemoteException, ResourceException;

  public void remove(String key, String name) throws RemoteException, ResourceException;

  public void removeKey(String key) throws RemoteException, ResourceException;

  /**
   * Key names to their enable flag (Boolean), null when there is none.
   */
  public Map listKeys() throws RemoteException, ResourceException;

  /**
   * Qualifier names of the key to their enable flag (Boolean), null when there is none.
   */
  public Map list(String key) throws RemoteException, ResourceException;

  public void putFixedValues(String key, String name, Properties values) throws RemoteException, ResourceException;

  public void removeFixedValues(String key, String name, Properties values) throws RemoteException, ResourceException;

  public void setMessageIterator(String key, String className) throws RemoteException, ResourceException;

  public String getMessageIterator(String key) throws RemoteException, ResourceException;

  public void setMessageWriter(String key, String className) throws RemoteException, ResourceException;

  public String getMessageWriter(String key) throws RemoteException, ResourceException;
}
