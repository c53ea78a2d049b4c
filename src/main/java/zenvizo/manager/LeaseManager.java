package zenvizo.manager;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Thread that holds leased objects (idle pool entries, transaction holders) and tells each one's
 * timer listener once its lease has run out. Nothing expires before the thread is started;
 * started becomes true as soon as it runs.
 */
public class LeaseManager extends Thread {

    /**
     * Set once the thread runs. Others wait on it before relying on expiry.
     */
    public volatile boolean started = false;

    volatile boolean finished = false;

    /**
     * Leases by the object they are about (identity), guarded by mutex.
     */
    Map leases = new IdentityHashMap();
    Object mutex = new Object();

    public LeaseManager() {
        super("LeaseManager");
        setDaemon(true);
    }

    /**
     * Holds the object from now on for its time to live. A lease already held for the same object
     * is replaced.
     */
    public void put(LeasedObject lo) {
        long ttl;
        synchronized (mutex) {
            lo.setTimerStart();
            leases.put(lo.getObject(), lo);
            ttl = lo.getTimeToLive();
            mutex.notifyAll();
        }
        tracePut(lo, ttl);
    }

    /**
     * Drops the lease of the object: o is either the LeasedObject or the object it is about.
     * Nothing happens when no lease is held for it.
     */
    public void remove(Object o) {
        Object key = o;
        if (o instanceof LeasedObject) {
            key = ((LeasedObject) o).getObject();
        }
        Object removed;
        synchronized (mutex) {
            removed = leases.remove(key);
        }
        if (removed != null) {
            traceRemove(o);
        }
    }

    /**
     * Asks the thread to end; it does so without telling the remaining leases.
     */
    public void finish() {
        finished = true;
        synchronized (mutex) {
            mutex.notifyAll();
        }
    }

    /**
     * Sleeps until the nearest lease runs out, then takes the expired leases out and tells their
     * listeners. Listeners are called without holding the lease lock, so they may put and remove.
     */
    public void run() {
        started = true;
        while (!finished) {
            List expired = new ArrayList();
            synchronized (mutex) {
                long now = System.currentTimeMillis();
                long next = 0;
                for (Iterator it = leases.values().iterator(); it.hasNext();) {
                    LeasedObject lo = (LeasedObject) it.next();
                    long ttl = lo.getTimeToLive(now);
                    if (ttl <= 0) {
                        it.remove();
                        expired.add(lo);
                    } else if (next == 0 || ttl < next) {
                        next = ttl;
                    }
                }
                if (expired.isEmpty()) {
                    if (finished) {
                        break;
                    }
                    // 0 waits until a put or finish
                    try {
                        mutex.wait(next);
                    } catch (InterruptedException x) {
                    }
                    continue;
                }
            }
            for (Iterator it = expired.iterator(); it.hasNext();) {
                LeasedObject lo = (LeasedObject) it.next();
                // A failing listener must not stop the expiry of the others.
                try {
                    traceExpired(lo);
                    lo.getTimerListener().timer(new EventObject(lo));
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
    }

    /**
     * Hooks for tracing; o is the LeasedObject for put and expired, the argument of remove for
     * remove.
     */
    protected void tracePut(Object o, long ttl) {
    }

    protected void traceRemove(Object o) {
    }

    protected void traceExpired(Object o) {
    }
}
