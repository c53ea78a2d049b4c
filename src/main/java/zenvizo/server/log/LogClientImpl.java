package zenvizo.server.log;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

/**
 * Log listener that prints the events it receives on the standard output.
 */
public class LogClientImpl implements LogClient
{
    boolean laconic;

    public LogClientImpl()
    {
    }

    /**
     * Exports this listener so a dispatcher can call it back.
     *
     * @param laconic true to print the events in their short form
     * @throws RemoteException if the export fails
     */
    public void export(boolean laconic) throws RemoteException
    {
        this.laconic = laconic;
        UnicastRemoteObject.exportObject(this, 0);
    }

    public void logMessage(LogEvent record) throws RemoteException
    {
        System.out.print(record.toString(laconic, !laconic));
        System.out.flush();
    }
}
