package zenvizo.server.log;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import zenvizo.server.deploy.runtime.LogEventFilter;
import zenvizo.server.jrmp.JRMI;

/**
 * Log writer that hands the events passing its filters to remote
 * listeners. It is exported through JRMI and bound in the server's RMI
 * registry as ZenvizoLog. The most recent events are kept for listObjects.
 */
public class LogDispatcherImpl extends AbstractLog implements LogDispatcher
{
    /**
     * Name under which the dispatcher is bound in the registry.
     */
    static final String BIND_NAME = "ZenvizoLog";

    /**
     * Number of recent events kept for listObjects.
     */
    static final int KEPT = 100;

    LinkedList clients = new LinkedList();
    LinkedList recent = new LinkedList();
    boolean stopped = true;
    boolean bound;
    int registryPort;

    public LogDispatcherImpl()
    {
    }

    /**
     * Forwards the event to every listener. A listener that cannot be
     * reached is dropped. A null record (the logger stopping its writers)
     * stops the dispatcher.
     *
     * @param lme the log message event
     */
    public void logMessage(LogMessageEvent lme)
    {
        LogEvent record = (lme == null) ? null : lme.getRecord();
        if (record == null)
        {
            stop();
            return;
        }
        Object[] targets;
        synchronized (this)
        {
            if (stopped || checkFilters(record) == false)
            {
                return;
            }
            recent.addLast(record);
            if (recent.size() > KEPT)
            {
                recent.removeFirst();
            }
            targets = clients.toArray();
        }
        for (int i = 0; i < targets.length; i++)
        {
            try
            {
                ((LogClient) targets[i]).logMessage(record);
            }
            catch (Exception x)
            {
                synchronized (this)
                {
                    clients.remove(targets[i]);
                }
            }
        }
    }

    public synchronized void start()
    {
        stopped = false;
    }

    public synchronized void stop()
    {
        stopped = true;
    }

    public synchronized boolean isStopped()
    {
        return stopped;
    }

    public synchronized void addLogListener(LogClient logClient) throws RemoteException
    {
        if (!clients.contains(logClient))
        {
            clients.add(logClient);
        }
    }

    public synchronized void removeLogListener(LogClient logClient) throws RemoteException
    {
        clients.remove(logClient);
    }

    public synchronized ArrayList listObjects(String[] objectPaths) throws RemoteException
    {
        ArrayList list = new ArrayList();
        Iterator it = recent.iterator();
        while (it.hasNext())
        {
            LogEvent le = (LogEvent) it.next();
            if (objectPaths == null || objectPaths.length == 0)
            {
                list.add(le);
                continue;
            }
            String name = le.getName();
            for (int i = 0; name != null && i < objectPaths.length; i++)
            {
                if (objectPaths[i] != null && name.startsWith(objectPaths[i]))
                {
                    list.add(le);
                    break;
                }
            }
        }
        return list;
    }

    public synchronized void setLogEventFilter(LogEventFilter[] filters) throws RemoteException
    {
        filters = (filters == null) ? new LogEventFilter[0] : filters;
        setFilters(filters);
    }

    /**
     * Exports the dispatcher and binds it in the registry of the given port
     * on this host.
     *
     * @param registryPort port of the server's RMI registry
     * @throws RemoteException if the export or the binding fails
     */
    public synchronized void bind(int registryPort) throws RemoteException
    {
        if (bound)
        {
            return;
        }
        JRMI.exportObject(this);
        try
        {
            Registry registry = LocateRegistry.getRegistry("localhost", registryPort);
            registry.rebind(BIND_NAME, this);
        }
        catch (RemoteException x)
        {
            JRMI.unexportObject(this, true);
            throw x;
        }
        this.registryPort = registryPort;
        bound = true;
    }

    public synchronized boolean isBound()
    {
        return bound;
    }

    /**
     * Removes the binding and unexports the dispatcher; failures are ignored.
     */
    public synchronized void unbind()
    {
        if (!bound)
        {
            return;
        }
        bound = false;
        try
        {
            Registry registry = LocateRegistry.getRegistry("localhost", registryPort);
            registry.unbind(BIND_NAME);
        }
        catch (RemoteException x)
        {
        }
        catch (NotBoundException x)
        {
        }
        try
        {
            JRMI.unexportObject(this, true);
        }
        catch (RemoteException x)
        {
        }
        clients.clear();
    }
}
