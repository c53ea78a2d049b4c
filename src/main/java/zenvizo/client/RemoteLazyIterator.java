package zenvizo.client;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Server side source of a lazy collection: hands out the next page.
 */
public interface RemoteLazyIterator extends Remote
{
    /**
     * @return the next page (a list of values or remote objects), or null
     *         when there is no more data
     * @throws RemoteException
     */
    public Object lazyGetNext() throws RemoteException;
}
