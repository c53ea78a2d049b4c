/*
 * Serves a server-side LazyIterator to remote clients one batch at a time. After export over RMI
 * or IIOP, each lazyGetNext call reads up to fetchSize entries and touches the owning execution.
 * The iterator is closed and the object unexported once the data runs out or a read fails. The
 * unreferenced callback and destroy also close the iterator, so its resources are freed whether or
 * not the client reads to the end.
 */
package zenvizo.server;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.Unreferenced;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;

import javax.rmi.PortableRemoteObject;

import zenvizo.client.RemoteLazyIterator;
import zenvizo.server.jrmp.JRMI;
import zenvizo.sql.LazyIterator;

/**
 * Remote lazy iterator. It stores the server native iterator, so the data
 * can be retrieved in small portions via client requests.
 */
public class SessRemoteLazyIterator implements Remote, RemoteLazyIterator, Unreferenced {

    /**
     * Cleared whenever the iterator is released, together with objIterator.
     */
    RmiExecution execution;
    LazyIterator objIterator;
    /**
     * Upper bound on entries per batch; a value of zero or less reads nothing, and the call
     * returns null.
     */
    int fetchSize;
    /**
     * "rmi" or "iiop" selects how the object is exported; any other value exports nothing but
     * still sets exported.
     */
    String proto;
    boolean exported;

    SessRemoteLazyIterator(LazyIterator it, int fs, String p, RmiExecution ex) {
        objIterator = it;
        fetchSize = fs;
        proto = p;
        execution = ex;
    }

    /**
     * Retrieves accessor to the next portion of data. The amount of contained entries
     * depends on the value of fetch size parameter.
     * @return List instance with entries objects, or null when no more data is
     * available.
     */
    public Object lazyGetNext() throws RemoteException {
        // Once the iterator has been released, further calls return null, the same result as end
        // of data.
        if (objIterator == null) {
            execution = null;
            return null;
        }
        ArrayList lst = new ArrayList();
        try {
            int i = 0;
            // Example: fetchSize 100 over 250 entries gives batches of 100, 100 and 50; the third
            // call finds no more entries and releases the iterator.
            while (i < fetchSize && objIterator.hasNext()) {
                Object obj = objIterator.next();
                lst.add(obj);
                i++;
            }
            // Each batch also calls touchZenvizoEjb through the execution; a failure there is
            // handled like a read failure.
            execution.execute("touchZenvizoEjb", null);
        }
        catch (Exception x) {
            execution = null;
            objIterator.close();
            objIterator = null;
            unexport();
            // The original failure is kept as the cause of the RemoteException sent to the client.
            throw new RemoteException("", x);
        }

        // Releasing as soon as the last entry is read lets the final batch still carry data, while
        // the next call returns null.
        if (objIterator.hasNext() == false) {
            execution = null;
            objIterator.close();
            objIterator = null;
            unexport();
        }

        // An empty list is turned into null, so the client sees a single end-of-data signal.
        if (lst.isEmpty()) return null;
        else return lst;
    }

    boolean isEmpty() {
        return objIterator == null;
    }

    /**
     * DGC unreference callback method.
     */
    public void unreferenced() {
        // The null check avoids closing a second time after lazyGetNext has already released the
        // iterator.
        if (objIterator != null) {
            objIterator.close();
            objIterator = null;
        }
    }

    void export() throws RemoteException {
        if ("rmi".equals(proto)) {
            try {
                // doPrivileged runs the export with this code's own permissions rather than its
                // callers'.
                AccessController.doPrivileged(new PrivilegedExceptionAction() {
                    public Object run() throws Exception {
                        Remote exp = SessRemoteLazyIterator.this;
                        JRMI.exportObject(exp);
                        return null;
                    }
                });
            }
            catch (PrivilegedActionException x) {
                Throwable th = x.getCause();
                // A RemoteException cause is rethrown as it is; any other cause is wrapped.
                if (th instanceof RemoteException) throw (RemoteException)th;
                throw new RemoteException("", th);
            }
        } else if ("iiop".equals(proto)) {
            try {
                AccessController.doPrivileged(new PrivilegedExceptionAction() {
                    public Object run() throws Exception {
                        Remote exp = SessRemoteLazyIterator.this;
                        PortableRemoteObject.exportObject(exp);
                        return null;
                    }
                });
            }
            catch (PrivilegedActionException x) {
                Throwable th = x.getCause();
                if (th instanceof RemoteException) throw (RemoteException)th;
                throw new RemoteException("", th);
            }
        }
        exported = true;
    }

    private void unexport() {
        // An object that was never exported is left alone, so release paths may call this more
        // than once.
        if (!exported) return;
        if ("rmi".equals(proto)) {
            AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {
                    try {
                        // A RemoteException is ignored here, and exported is cleared afterwards
                        // all the same.
                        JRMI.unexportObject(SessRemoteLazyIterator.this, true);
                    }
                    catch (RemoteException rx) {}
                    return null;
                }
            });
        } else if ("iiop".equals(proto)) {
            AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {
                    try {
                        Remote exp = SessRemoteLazyIterator.this;
                        PortableRemoteObject.unexportObject(exp);
                    }
                    catch (RemoteException rx) {}
                    return null;
                }
            });
        }
        exported = false;
    }
    
    void destroy() {
        // Requires that the iterator has not yet been released, because objIterator is
        // dereferenced directly.
        objIterator.close();
        unexport();
    }
}
