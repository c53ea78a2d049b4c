/*
 * Extends the connector connection pool so that a connection handed out on a thread with an
 * execution context is tied to that thread's container: its XA resource is enlisted or its local
 * transaction registered, and the connection is recorded with the container. setRtConnector, run
 * from the constructor, takes lease, wait timeout, maximum size, resource security and transaction
 * support from the runtime connector description. Close, cleanup and error events undo the
 * container bookkeeping, delisting XA resources with a success or failure flag, before the base
 * pool's own handling runs. The trace methods write tag-style lines to the server trace when pool
 * tracing is on, and delist failures are logged through the manager.
 */
package zenvizo.server;

import java.io.PrintWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.LocalTransaction;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.security.auth.Subject;
import javax.transaction.xa.XAResource;

import zenvizo.connector.AbstractManagedConnectionFactory;
import zenvizo.connector.DelegateCon;
import zenvizo.connector.manager.ConnectionPool;
import zenvizo.manager.ExecutionThreadContext;
import zenvizo.server.deploy.ResourceRef;
import zenvizo.server.deploy.runtime.RtConnector;
import zenvizo.server.log.ServerTrace;
import zenvizo.transaction.TxContext;
import zenvizo.util.LogRecord;

/**
 *
 * <p>Title: ServerConnectionPool</p>
 * <p>Description: pooling and closing connector connections shall be made here.</p>
 *
 */

public class ServerConnectionPool extends ConnectionPool {
    
    /**
     * Fetched from the manager on the first trace call and reused afterwards.
     */
    ServerTrace serverTrace;
    Manager manager;
    /**
     * Maps each connection handed out inside a container to its XAResource, so that same resource
     * can be delisted when the connection closes, is cleaned up or fails; created only when the
     * adapter declares XATransaction.
     */
    Map xaResources;
    /**
     * Set from the resource adapter's transaction-support string; at most one of the two becomes
     * true.
     */
    boolean localTransactionSupport, xaTransactionSupport;
    String nl = System.getProperty("line.separator");
    
    ServerConnectionPool(ManagedConnectionFactory fact, Manager mgr) {
        super(fact);
        zenvizoServer = true;
        manager = mgr;
        setRtConnector(manager.getRtConnector(fact));
    }
    
    void setRtConnector(RtConnector rc) {
        // With no runtime descriptor the pool keeps whatever settings the base constructor gave
        // it.
        if (rc == null) {
            return;
        }
        setKey(rc.getJndiName());
        int val = rc.getPersistence();
        if (val >= 0) {
            setLease(val);
        }
        
        // A waitConnection on the factory wins when set and non-negative, otherwise the
        // descriptor's value is taken, and a negative result keeps the current timeout; e.g.
        // factory 5000 gives 5000, factory unset with descriptor 3000 gives 3000.
        val = -1;
        if (mcf instanceof AbstractManagedConnectionFactory) {
            // giving priority to the waitConnection stored in mcf.
            AbstractManagedConnectionFactory af = (AbstractManagedConnectionFactory) mcf;
            if (af.getWaitConnection() != null) {
                val = af.getWaitConnection().intValue();
            }
        }
        if (val < 0) {
            val = rc.getWaitConnection();
        }
        if (val >= 0) {
            waitTimeout = val;
        }
        async = rc.getAsyncTransition();
        
        val = rc.getMaxConnections();
        // -1 means no maximum was given, so the base pool's maximum stays.
        if (val != -1) {
            maximum = val;
        }

        resourceSecurity = rc.getResourceSecurity();
        // Falls back to security derived from the factory; an exception there is swallowed and
        // leaves resourceSecurity null.
        if (resourceSecurity == null && mcf instanceof AbstractManagedConnectionFactory) {
            AbstractManagedConnectionFactory af = (AbstractManagedConnectionFactory) mcf;
            try {
                resourceSecurity = DelegateCon.getAbstractResourceSecurity(af);
            } catch (Exception x) {
            }
        }
        String txSupport = rc.getConnector().getResourceadapter().getTransactionSupport();
        
        // Only the exact strings LocalTransaction and XATransaction switch support on; null or any
        // other value leaves both flags false and no XA map.
        if (txSupport != null) {
            if (txSupport.equals("LocalTransaction")) {
                localTransactionSupport = true;
            } else if (txSupport.equals("XATransaction")) {
                xaTransactionSupport = true;
                xaResources = Collections.synchronizedMap(new HashMap());
            }
        }
    }
    
    public Object getSession(Object[] args) throws Exception {
        ManagedConnection mc = (ManagedConnection) super.getSession(args);
        // A null from the base pool is passed back with no container bookkeeping.
        if (mc == null) {
            return null;
        }

        ExecutionThreadContext ctx = manager.getExecutionThreadContext();

        Container cont = null;
        if (ctx != null) {
            cont = (Container) ctx.getContainer();
        }
        // XA takes precedence over local support; the resource is added and recorded under mc
        // before enlistResources, so the container enlists it and later events can find it by
        // connection.
        if (cont != null && xaTransactionSupport) {
            XAResource xar = mc.getXAResource();
            cont.addXAResource(xar);
            xaResources.put(mc, xar);
            cont.enlistResources();
        } else if (cont != null && localTransactionSupport) {
            LocalTransaction lt = mc.getLocalTransaction();
            cont.addLocalTransaction(lt, mc);
        }
        if (cont != null) { // no execution context in this thread otherwise.
            cont.addConnector(mc, this);
        }

        return mc;
    }
    
    public void connectionClosed(ConnectionEvent evt) {
        
        ExecutionThreadContext ctx = null;
        ManagedConnection mc = (ManagedConnection) evt.getSource();
        
        // The thread named manager runs no component, so its context is looked up from the
        // connection itself; any other thread uses its own current context.
        if ("manager".equals(Thread.currentThread().getName())) {
            ctx = manager.getExecutionThreadContextByResource(mc);
        } else {
            ctx = manager.getExecutionThreadContext();
        }
        
        if (ctx != null) {
            Container cont = (Container) ctx.getContainer();

            // Delisting with TMSUCCESS marks the work as ended normally; a failure is only logged
            // and closing goes on.
            if (xaTransactionSupport) {
                XAResource xar = (XAResource) xaResources.remove(mc);
                if (xar != null) {
                    try {
                        cont.delistResource(xar, XAResource.TMSUCCESS);
                    } catch (Exception x) {
                        log(x, mc);
                    }
                }
            }
            // Code 0 here, whereas connectionErrorOccurred passes -1.
            cont.removeConnector(mc, 0);
        }
        
        // Runs after the container bookkeeping, and also when no context was found.
        super.connectionClosed(evt);
    }

    public void doCleanup(ManagedConnection mc) {
        // Cleanup delists with TMFAIL; the mapping is dropped even when no container is found, so
        // a later event does not delist the same resource again.
        if (xaTransactionSupport) {

            ExecutionThreadContext ctx = null;
            if ("manager".equals(Thread.currentThread().getName())) {
                ctx = manager.getExecutionThreadContextByResource(mc);
            } else {
                ctx = manager.getExecutionThreadContext();
            }

            Container cont = (ctx == null) ? null : (Container) ctx.getContainer();

            XAResource xar = (XAResource) xaResources.remove(mc);
            if (xar != null && cont != null) {
                try {
                    cont.delistResource(xar, XAResource.TMFAIL);
                } catch (Exception x) {
                    log(x, mc);
                }
            }
        }
        super.doCleanup(mc);
    }

    public void connectionErrorOccurred(ConnectionEvent evt) {
        
        // Without an execution context only the pool's own error handling runs.
        ExecutionThreadContext ctx = manager.getExecutionThreadContext();
        ManagedConnection mc = (ManagedConnection) evt.getSource();
        // Unlike connectionClosed, the context always comes from the current thread, also on the
        // manager thread.
        if (ctx != null) {
            Container cont = (Container) ctx.getContainer();
            
            if (xaTransactionSupport) {
                XAResource xar = (XAResource) xaResources.remove(mc);
                if (xar != null) {
                    try {
                        // TMFAIL because the connection reported an error, and the container is
                        // then given -1 instead of the 0 used on a normal close.
                        cont.delistResource(xar, XAResource.TMFAIL);
                    } catch (Exception x) {
                        log(x, mc);
                    }
                }
            }
            cont.removeConnector(mc, -1);
        }
        
        super.connectionErrorOccurred(evt);
    }
    
    /**
     * Answered for each caller from the resource refs of the container running on the calling
     * thread, as components sharing the pool may differ. Only the first ref whose name equals the
     * JNDI name counts, and res-auth "Application" means component-managed sign-on.
     */
    public boolean isComponentManagedSignOn(ManagedConnectionFactory mcf) {
        
        boolean componentManagedSignOn = false;
        RtConnector rc = manager.getRtConnector(mcf);
        if (rc != null) {
            String jndiName = rc.getJndiName();
            // Resource refs are read from the server object of the container on the calling
            // thread.
            ResourceRef[] ref = ((Container) manager.getExecutionThreadContext().getContainer()).getServerObject().getResourceRef();
            if (ref != null) {
                for (int i = 0; i < ref.length; i++) {
                    if (jndiName.equals(ref[i].getResRefName())) {
                        if ("Application".equals(ref[i].getResAuth())) {
                            componentManagedSignOn = true;
                        }
                        break;
                    }
                }
            }
        }
        
        return componentManagedSignOn;
    }

    /**
     * args is laid out as [0] factory, [1] Subject, [2] ConnectionRequestInfo. The trace is
     * written only when TRACE_POOLS is enabled.
     */
    protected void traceMatch(Object[] args, Object sess) {
        
        if (serverTrace == null) {
            serverTrace = manager.getServerTrace();
        }
        // Returns before building any text unless TRACE_POOLS is enabled.
        if (!serverTrace.isEnabled(ServerTrace.TRACE_POOLS)) {
            return;
        }
        
        ManagedConnectionFactory mcf = (ManagedConnectionFactory) args[0];
        ConnectionRequestInfo cri = (ConnectionRequestInfo) args[2];

        Subject subject = (Subject) args[1];

        // For a factory printing F with no request info and no session, the text is
        // "\t<pool>F</pool>", "\t<match>available</match>" and "\t<found></found>", each followed
        // by the platform line separator.
        StringBuffer trace = new StringBuffer("\t<pool>");
        trace.append(mcf.toString()).append("</pool>").append(nl);
        
        String match = (cri == null) ? "available" : cri.toString();
        trace.append("\t<match>").append(match).append("</match>").append(nl);

        if (subject != null) {
            trace.append("\t<subject>").append(subject.toString()).append("</subject>").append(nl);
        }
        if (sess != null) {
            trace.append("\t<found>").append(sess.toString()).append("</found>").append(nl);
        } else {
            trace.append("\t<found></found>").append(nl);
        }
        
        serverTrace.trace("connection-pool", trace.toString());
    }

    protected void traceStart(Object[] args, Object sess) {
        
        if (serverTrace == null) {
            serverTrace = manager.getServerTrace();
        }
        if (!serverTrace.isEnabled(ServerTrace.TRACE_POOLS)) {
            return;
        }
        
        ManagedConnectionFactory mcf = (ManagedConnectionFactory) args[0];
        ConnectionRequestInfo cri = (ConnectionRequestInfo) args[2];

        Subject subject = (Subject) args[1];
        
        StringBuffer trace = new StringBuffer("\t<pool>");
        trace.append(mcf.toString()).append("</pool>").append(nl);
        
        // In start traces missing request info shows as *, and a null session as async.
        String info = (cri == null) ? "*" : cri.toString();
        trace.append("\t<start>").append(info).append("</start>").append(nl);

        if (subject != null) {
            trace.append("\t<subject>").append(subject.toString()).append("</subject>").append(nl);
        }
        if (sess != null) {
            trace.append("\t<started>").append(sess.toString()).append("</started>").append(nl);
        } else {
            trace.append("\t<started>async</started>").append(nl);
        }
        
        serverTrace.trace("connection-pool", trace.toString());
    }

    protected void traceDestroy(Object o) {
        if (serverTrace == null) {
            serverTrace = manager.getServerTrace();
        }
        if (!serverTrace.isEnabled(ServerTrace.TRACE_POOLS)) {
            return;
        }

        StringBuffer trace = new StringBuffer("\t<pool>");
        trace.append(mcf.toString()).append("</pool>").append(nl);

        trace.append("\t<destroy>").append(o.toString()).append("</destroy>").append(nl);
        // Destroy and close traces also record the pool's async flag.
        trace.append("\t<async>").append(new Boolean(async).toString()).append("</async>").append(nl);

        serverTrace.trace("connection-pool", trace.toString());
    }

    protected void traceClosed(Object sess) {
        if (serverTrace == null) {
            serverTrace = manager.getServerTrace();
        }
        if (!serverTrace.isEnabled(ServerTrace.TRACE_POOLS)) {
            return;
        }

        StringBuffer trace = new StringBuffer("\t<pool>");
        trace.append(mcf.toString()).append("</pool>").append(nl);

        trace.append("\t<close-cleanup>").append(sess.toString()).append("</close-cleanup>").append(nl);
        trace.append("\t<async>").append(new Boolean(async).toString()).append("</async>").append(nl);

        serverTrace.trace("connection-pool", trace.toString());
    }

    protected void traceError(Object sess) {

        if (serverTrace == null) {
            serverTrace = manager.getServerTrace();
        }
        if (!serverTrace.isEnabled(ServerTrace.TRACE_POOLS)) {
            return;
        }

        StringBuffer trace = new StringBuffer("\t<pool>");
        trace.append(mcf.toString()).append("</pool>").append(nl);

        trace.append("\t<error-occured>").append(sess.toString()).append("</error-occured>").append(nl);

        serverTrace.trace("connection-pool", trace.toString());
    }

    boolean isLocalTransactionActive(Object mc) {
        // localTransactions is kept by the base pool.
        return localTransactions.contains(mc);
    }
    
    /**
     * Writes one error record per failed delist: the EIS product name when the metadata can be
     * read, the factory name, the connection id and the transaction session id when one is set,
     * then flushes the manager's log writer.
     */
    private void log(Exception x, ManagedConnection mc) {

        LogRecord logRecord = manager.getLogRecord();
        logRecord.fill("error", "transaction.delist-error");
        try {
            logRecord.addField("eis", mc.getMetaData().getEISProductName());
        } catch (Exception ex) {
        }
        logRecord.addField("name", mcf.toString());
        logRecord.addField("id", mc.toString());
        String sid = TxContext.getSessId();
        if (sid != null) {
            logRecord.addField("sess-id", sid);
        }
        logRecord.setError(x);

        PrintWriter logWriter = manager.getLogWriter();
        logWriter.print(logRecord);
        logWriter.flush();
    }
}
