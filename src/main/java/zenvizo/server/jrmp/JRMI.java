package zenvizo.server.jrmp;

import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

/**
 * Exports the server's remote objects with a JUnicastServerRef, so their
 * stubs carry a JUnicastRef and every call brings the caller's context.
 */
public class JRMI
{
    private JRMI()
    {
    }

    /**
     * Exports the object on an anonymous port (the server's socket factory
     * chooses the real one).
     *
     * @param obj the object to export
     * @return the stub of the object
     * @throws RemoteException if the export fails
     */
    public static Remote exportObject(Remote obj) throws RemoteException
    {
        return new JUnicastServerRef(0).exportObject(obj, null, false);
    }

    /**
     *
     * @param obj the exported object
     * @param force unexport even with calls pending
     * @return true if the object was unexported
     * @throws NoSuchObjectException if the object is not exported
     */
    public static boolean unexportObject(Remote obj, boolean force) throws NoSuchObjectException
    {
        return UnicastRemoteObject.unexportObject(obj, force);
    }
}
