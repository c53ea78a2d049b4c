/*
 * Remote RMI interface that rebuilds an EJB object reference from a key.
 */
package zenvizo.server;

import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface ObjectHandle
        extends Remote
{
    /**
     * The key is untyped, and a remote call can fail with RemoteException.
     */
    public EJBObject createFromHandleKey(Object key) throws RemoteException;
}
