/*
 * Remote EJB interface for records addressed by a message key mk and a record key. It stores,
 * fetches, enables, removes, displays and lists records, and reads or sets a per-key string. Every
 * operation may throw RemoteException or ResourceException.
 */
package zenvizo.server.system.data;

import java.rmi.RemoteException;
import java.util.Map;

import javax.ejb.EJBObject;
import javax.resource.ResourceException;

public interface DataManager extends EJBObject {

    public void put(String mk, String key, Object msg) throws RemoteException, ResourceException;

    public Object get(String mk, String key) throws RemoteException, ResourceException;

    public void setEnable(String mk, boolean enable) throws RemoteException, ResourceException;

    /**
     * Three-argument overload that acts on one record under mk, unlike the two-argument form
     * above.
     */
    public void setEnable(String mk, String key, boolean enable) throws RemoteException, ResourceException;

    public void remove(String mk, String key) throws RemoteException, ResourceException;

    public String displayRecord(String mk, String key) throws RemoteException, ResourceException;

    public Map listKeys() throws RemoteException, ResourceException;

    public Map list(String mk) throws RemoteException, ResourceException;

    public String getMessageTokenizer(String mk) throws RemoteException, ResourceException;

    public void setMessageTokenizer(String mk, String cn) throws RemoteException, ResourceException;
    
}
