package zenvizo.server;

import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnectionFactory;

import zenvizo.connector.manager.DefaultManager;
import zenvizo.manager.AbstractPool;
import zenvizo.manager.PoolManager;
import zenvizo.server.log.ServerTrace;

/**
 * Server variant of the connector manager. It builds server connection pools and writes allocation
 * traces.
 */
public class ConnectorManager extends DefaultManager
{
    ServerTrace serverTrace;
    Manager manager;
    String nl = System.getProperty ("line.separator");

    private ConnectorManager (PoolManager poolManager, Manager mgr)
    {
        super (poolManager);
        zenvizoServer = true;
        manager = mgr;
    }

    /**
     *  Return the shared instance, creating it on first use.
     */
    public static synchronized DefaultManager getInstance (PoolManager poolManager, Manager mgr)
    {
        if (instance == null)
            instance = new ConnectorManager (poolManager, mgr);
        return instance;
    }

    /**
     *  Create a pool for the server environment.
     */
    protected AbstractPool createPool (ManagedConnectionFactory mcf)
    {
        return new ServerConnectionPool (mcf, manager);
    }

    /**
     *  With Tracing in server-environment.
     */
    protected void traceAllocate (ManagedConnectionFactory mcf, AbstractPool pool,
                                ConnectionRequestInfo cri)
    {
        // The trace is looked up lazily on the first allocation, then kept for later calls.
        if (serverTrace == null)
            serverTrace = Manager.getInstance().getServerTrace();
        // Only a trace level with the manager bit (TRACE_MANAGER) set produces output. The record
        // is built as XML-like tagged lines.
        if (serverTrace.isEnabled (ServerTrace.TRACE_MANAGER))
        {
            StringBuffer sb = new StringBuffer ("\t<action>");
            sb.append ("allocate</action>").append (nl);
            sb.append ("\t<factory>").append (mcf.toString()).append ("</factory>").append (nl);
            if (pool != null)
                sb.append (pool.toString());
            if (cri != null)
                sb.append ("\t<request-info>").append (cri.toString()).append ("</request-info>").append (nl);
            serverTrace.trace ("connection-manager", sb.toString());
        }
    }
}
