package zenvizo.server.log;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Remote listener registered with a LogDispatcher: it receives the
 * events the dispatcher forwards.
 */
public interface LogClient extends Remote
{
    /**
     * Receives one logged event.
     *
     * @param record the event
     * @throws RemoteException
     */
    public void logMessage(LogEvent record) throws RemoteException;
}
