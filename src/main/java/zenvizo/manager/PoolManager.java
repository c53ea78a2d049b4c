package zenvizo.manager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.security.auth.Subject;

/**
 * Keeps every pool by key and listens to all of them. From their events it tracks which thread
 * runs which container: a container taken into use (4) belongs to the current thread until it is
 * released (1), removed (2), discarded (3) or stopped (6).
 */
public class PoolManager {

    protected LeaseManager leaseManager;

    /**
     * Pools by key, guarded by itself.
     */
    Map pools = new HashMap();

    /**
     * ExecutionThreadContexts by Thread, guarded by itself.
     */
    Map contexts = new HashMap();

    static final String nl = System.getProperty("line.separator");

    /**
     * The lease manager is handed to every pool put here; it must be started by its owner.
     */
    public PoolManager(LeaseManager lm) {
        leaseManager = lm;
    }

    public AbstractPool get(Object key) {
        synchronized (pools) {
            return (AbstractPool) pools.get(key);
        }
    }

    /**
     * Registers the pool under key and makes this manager its listener. A pool with no key of its
     * own takes the key's text.
     */
    public void put(Object key, AbstractPool pool) {
        pool.listener = this;
        pool.leaseManager = leaseManager;
        pool.managerKey = key;
        if (pool.getKey() == null) {
            pool.setKey(key.toString());
        }
        synchronized (pools) {
            pools.put(key, pool);
        }
    }

    public AbstractPool remove(Object key) {
        synchronized (pools) {
            return (AbstractPool) pools.remove(key);
        }
    }

    /**
     * Called by a pool that became empty with removeWhenEmpty set; only that pool is removed, not
     * one registered since under the same key.
     */
    void removeEmpty(AbstractPool pool) {
        synchronized (pools) {
            if (pool.managerKey != null && pools.get(pool.managerKey) == pool) {
                pools.remove(pool.managerKey);
            }
        }
    }

    /**
     * Iterates over a copy of the pools.
     */
    public Iterator iterator() {
        synchronized (pools) {
            return new ArrayList(pools.values()).iterator();
        }
    }

    /**
     * 4: the container now runs on the current thread. 1, 2, 3, 6: the container's thread is done
     * with it. 5: the managed connection factory that keys the event's pool was replaced, so the
     * pool leaves this manager.
     */
    public void poolStateChanged(StateEvent evt) {
        traceCall(evt);
        Object source = evt.getSource();
        switch (evt.getId()) {

            case 4:
                // JDBC or connector entries taken by the running container are not containers.
                if (source instanceof ContainerResources) {
                    ExecutionThreadContext ctx;
                    Thread t = Thread.currentThread();
                    synchronized (contexts) {
                        ctx = (ExecutionThreadContext) contexts.get(t);
                        if (ctx == null) {
                            ctx = new ExecutionThreadContext(t);
                            contexts.put(t, ctx);
                        }
                        ctx.container = (ContainerResources) source;
                    }
                    traceContexts("attach", ctx);
                }
                break;

            case 1:
            case 2:
            case 3:
            case 6:
                ExecutionThreadContext ctx = null;
                synchronized (contexts) {
                    ctx = findContext(source);
                    if (ctx != null) {
                        contexts.remove(ctx.thread);
                    }
                }
                if (ctx != null) {
                    traceContexts("release", ctx);
                }
                break;

            case 5:
                synchronized (pools) {
                    if (evt.getPool() != null && pools.get(source) == evt.getPool()) {
                        pools.remove(source);
                    }
                }
                break;
        }
        traceResult(evt);
    }

    /**
     * Context running the container; contexts must be locked.
     */
    ExecutionThreadContext findContext(Object container) {
        for (Iterator it = contexts.values().iterator(); it.hasNext();) {
            ExecutionThreadContext ctx = (ExecutionThreadContext) it.next();
            if (ctx.container == container) {
                return ctx;
            }
        }
        return null;
    }

    /**
     * Context of the current thread, null outside a container call.
     */
    public ExecutionThreadContext getExecutionThreadContext() {
        synchronized (contexts) {
            return (ExecutionThreadContext) contexts.get(Thread.currentThread());
        }
    }

    public ExecutionThreadContext getExecutionThreadContext(Object container) {
        synchronized (contexts) {
            return findContext(container);
        }
    }

    /**
     * Context whose container holds the resource (a connector connection or a JDBC connection).
     */
    public ExecutionThreadContext getExecutionThreadContextByResource(Object res) {
        for (Iterator it = executionThreadsIterator(); it.hasNext();) {
            ExecutionThreadContext ctx = (ExecutionThreadContext) it.next();
            ContainerResources cont = ctx.container;
            if (cont == null) {
                continue;
            }
            for (Iterator ic = cont.connectors(); ic.hasNext();) {
                if (ic.next() == res) {
                    return ctx;
                }
            }
            for (Iterator ir = cont.resources(); ir.hasNext();) {
                if (ir.next() == res) {
                    return ctx;
                }
            }
        }
        return null;
    }

    /**
     * Iterates over a copy of the contexts.
     */
    public Iterator executionThreadsIterator() {
        synchronized (contexts) {
            return new ArrayList(contexts.values()).iterator();
        }
    }

    /**
     * A message-driven container taken on the provider's thread is delivered on the current one:
     * its context moves here.
     */
    public void updateApplicationThread(Object container) {
        ExecutionThreadContext ctx;
        Thread t = Thread.currentThread();
        synchronized (contexts) {
            ctx = findContext(container);
            if (ctx == null) {
                ctx = new ExecutionThreadContext(t);
                ctx.container = (ContainerResources) container;
            } else if (contexts.get(ctx.thread) == ctx) {
                contexts.remove(ctx.thread);
            }
            ctx.thread = t;
            contexts.put(t, ctx);
        }
        traceContexts("update", ctx);
    }

    /**
     * The caller's subject, kept with the current thread's context; without a context nothing is
     * kept.
     */
    public void setSubject(Subject s) {
        ExecutionThreadContext ctx = getExecutionThreadContext();
        if (ctx != null) {
            ctx.subject = s;
        }
    }

    public Subject getSubject() {
        ExecutionThreadContext ctx = getExecutionThreadContext();
        if (ctx == null) {
            return null;
        }
        return ctx.subject;
    }

    public void removeSubject() {
        ExecutionThreadContext ctx = getExecutionThreadContext();
        if (ctx != null) {
            ctx.subject = null;
        }
    }

    /**
     * At shutdown: frees what the containers still running left open, and forgets them.
     */
    public void releaseResources() {
        for (Iterator it = executionThreadsIterator(); it.hasNext();) {
            ExecutionThreadContext ctx = (ExecutionThreadContext) it.next();
            try {
                if (ctx.container != null) {
                    ctx.container.releaseResources();
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        synchronized (contexts) {
            contexts.clear();
        }
    }

    public String dumpPools() {
        Map copy;
        synchronized (pools) {
            copy = new HashMap(pools);
        }
        StringBuffer sb = new StringBuffer();
        for (Iterator it = copy.entrySet().iterator(); it.hasNext();) {
            Map.Entry ent = (Map.Entry) it.next();
            AbstractPool pool = (AbstractPool) ent.getValue();
            sb.append("\t<pool>").append(nl);
            sb.append("\t\t<key>").append(ent.getKey()).append("</key>").append(nl);
            sb.append("\t\t<class>").append(pool.getClass().getName()).append("</class>").append(nl);
            sb.append("\t\t<available>").append(Integer.toString(pool.available.size())).append("</available>").append(nl);
            sb.append("\t\t<used>").append(Integer.toString(pool.used.size())).append("</used>").append(nl);
            sb.append("\t</pool>").append(nl);
        }
        return sb.toString();
    }

    public String dumpExecutionThreads() {
        StringBuffer sb = new StringBuffer();
        for (Iterator it = executionThreadsIterator(); it.hasNext();) {
            sb.append(it.next().toString());
        }
        return sb.toString();
    }

    /**
     * Hooks for tracing: before and after an event is handled, and on each context change.
     */
    protected void traceCall(StateEvent evt) {
    }

    protected void traceResult(StateEvent evt) {
    }

    protected void traceContexts(String op, ExecutionThreadContext ctx) {
    }
}
