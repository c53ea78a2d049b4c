package zenvizo.server.log;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.ArrayList;

import zenvizo.server.deploy.runtime.LogEventFilter;

/**
 * Remote access to the server's log events, bound in the RMI registry as
 * ZenvizoLog.
 */
public interface LogDispatcher extends Remote
{
    /**
     * Registers a listener that receives every event passing the filters.
     *
     * @param logClient the listener
     * @throws RemoteException
     */
    public void addLogListener(LogClient logClient) throws RemoteException;

    /**
     * Lists the recent events about the given objects.
     *
     * @param objectPaths names the event names start with; null or empty
     *        for all
     * @return the matching events, oldest first
     * @throws RemoteException
     */
    public ArrayList listObjects(String[] objectPaths) throws RemoteException;

    /**
     * @param logClient the listener to remove
     * @throws RemoteException
     */
    public void removeLogListener(LogClient logClient) throws RemoteException;

    /**
     * Replaces the filters applied to the forwarded events.
     *
     * @param filters the filters
     * @throws RemoteException
     */
    public void setLogEventFilter(LogEventFilter[] filters) throws RemoteException;
}
