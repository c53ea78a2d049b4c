package zenvizo.manager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Base of every pool (bean containers, JDBC and connector connections). An entry is either idle
 * (available) or in use. getSession reuses an idle entry that matches, else starts a new one while
 * the pool holds fewer than its maximum, else waits for one to come back. An idle entry is leased
 * to the lease manager, and when the lease runs out it is removed and destroyed.
 */
public abstract class AbstractPool implements TimerListener {

    /**
     * Lease of an idle entry when neither the caller nor setLease gave one: one minute.
     */
    static final int DEFAULT_LEASE = 60 * 1000;

    /**
     * Idle entries, in use entries and every entry of the pool; each maps the entry to itself.
     */
    protected Map available = Collections.synchronizedMap(new HashMap());
    protected Map used = Collections.synchronizedMap(new HashMap());
    protected Map all = Collections.synchronizedMap(new HashMap());

    /**
     * Both set by PoolManager.put.
     */
    protected PoolManager listener;
    protected LeaseManager leaseManager;

    /**
     * Entries created before this time are destroyed instead of being reused.
     */
    protected long expirationTime = 0;

    /**
     * Number of entries in the pool.
     */
    protected int current = 0;

    /**
     * Once empty, the pool leaves its pool manager.
     */
    protected boolean removeWhenEmpty = false;
    protected boolean destroying = false;
    protected int destroyCount = 0;

    /**
     * Idle lease and wait in ms; a maximum of 0 or less sets no limit, a wait of 0 or less does
     * not wait.
     */
    protected int lease = DEFAULT_LEASE;
    protected int waitTimeout = 0;
    protected int maximum = 0;

    Object key;

    /**
     * The key in the pool manager, which may not be a String.
     */
    Object managerKey;

    /**
     * Entries being started, counted against the maximum.
     */
    int starting = 0;

    /**
     * Current lease of each idle entry, and the time each entry was taken into the pool.
     */
    Map leases = new IdentityHashMap();
    Map born = new IdentityHashMap();

    /**
     * An idle entry matching args, or null.
     */
    public abstract Object matchSession(Object[] args) throws Exception;

    /**
     * A new entry for args, or null when none can be made here.
     */
    public abstract Object startSession(String id, Object[] args) throws Exception;

    /**
     * Releases an entry already removed from the pool.
     */
    public abstract void destroy(Object o);

    /**
     * Time in ms to wait for an entry for args; 0 or less takes the pool's wait timeout.
     */
    public long getInstanceTimeout(Object[] args) {
        return -1;
    }

    /**
     * Returns an entry for args, marked used: a matching idle one, else a new one, waiting up to
     * the wait timeout while the pool is at its maximum.
     *
     * @exception IllegalStateException when the pool is exhausted or no entry can be started
     */
    public Object getSession(Object[] args) throws Exception {
        long wait = getInstanceTimeout(args);
        if (wait <= 0) {
            wait = waitTimeout;
        }
        long end = System.currentTimeMillis() + wait;
        synchronized (this) {
            while (true) {
                Object o = matchSession(args);
                if (o != null) {
                    if (isExpired(o)) {
                        remove(o);
                        destroy(o);
                        continue;
                    }
                    setUsed(o);
                    return o;
                }
                if (maximum <= 0 || current + starting < maximum) {
                    break;
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    throw new IllegalStateException("pool " + key + " exhausted: " + current + " of "
                                                    + maximum + " entries in use");
                }
                wait(left);
            }
            starting++;
        }
        // Started outside the lock, so idle entries can still be taken meanwhile.
        Object o = null;
        try {
            o = startSession(key == null ? null : key.toString(), args);
        } finally {
            synchronized (this) {
                starting--;
                if (o != null) {
                    add(o);
                    setUsed(o);
                }
                notifyAll();
            }
        }
        if (o == null) {
            throw new IllegalStateException("pool " + key + ": no entry can be started");
        }
        return o;
    }

    /**
     * Registers a new entry (neither idle nor used yet).
     */
    protected synchronized void add(Object o) {
        if (all.containsKey(o)) {
            return;
        }
        all.put(o, o);
        born.put(o, Long.valueOf(System.currentTimeMillis()));
        current++;
    }

    /**
     * Moves the entry to used (registering it if new) and tells the listener with event 4.
     */
    public synchronized void setUsed(Object o) {
        if (used.containsKey(o)) {
            return;
        }
        if (!all.containsKey(o)) {
            add(o);
        } else if (available.remove(o) != null) {
            leases.remove(o);
            if (leaseManager != null) {
                leaseManager.remove(o);
            }
        }
        used.put(o, o);
        if (listener != null) {
            StateEvent evt = new StateEvent(4, o);
            evt.setPool(this);
            listener.poolStateChanged(evt);
        }
    }

    public void setAvailable(Object o) {
        setAvailable(o, lease);
    }

    /**
     * Makes the entry idle for to ms (the pool's lease when 0 or less); an entry older than the
     * expiration time is removed and destroyed instead.
     */
    protected void setAvailable(Object o, int to) {
        boolean expired = false;
        synchronized (this) {
            if (!all.containsKey(o)) {
                return;
            }
            used.remove(o);
            if (isExpired(o)) {
                expired = true;
            } else {
                int ttl = to > 0 ? to : lease;
                if (ttl <= 0) {
                    ttl = DEFAULT_LEASE;
                }
                available.put(o, o);
                Lease l = new Lease(o, ttl);
                leases.put(o, l);
                if (leaseManager != null) {
                    leaseManager.put(l);
                }
            }
            notifyAll();
        }
        if (expired) {
            remove(o);
            destroy(o);
        }
    }

    /**
     * Takes the entry out of the pool without destroying it. Returns false if it was not in the
     * pool.
     */
    public synchronized boolean remove(Object o) {
        if (all.remove(o) == null) {
            return false;
        }
        if (available.remove(o) != null && leaseManager != null) {
            leaseManager.remove(o);
        }
        used.remove(o);
        leases.remove(o);
        born.remove(o);
        current--;
        notifyAll();
        if (current == 0 && removeWhenEmpty && listener != null) {
            listener.removeEmpty(this);
        }
        return true;
    }

    /**
     * The lease of an idle entry ran out: it is removed and destroyed, unless it was taken or
     * leased again since.
     */
    public void timer(EventObject evt) {
        LeasedObject l = (LeasedObject) evt.getSource();
        Object o = l.getObject();
        synchronized (this) {
            if (leases.get(o) != l || !available.containsKey(o)) {
                return;
            }
            remove(o);
        }
        destroy(o);
    }

    /**
     * Destroys every idle entry.
     */
    public void destroy() {
        for (Iterator it = available(); it.hasNext();) {
            Object o = it.next();
            if (remove(o)) {
                destroy(o);
            }
        }
    }

    /**
     * Destroys every entry, in use or not.
     */
    public void killDestroy() {
        ArrayList list;
        synchronized (all) {
            list = new ArrayList(all.values());
        }
        for (Iterator it = list.iterator(); it.hasNext();) {
            Object o = it.next();
            if (remove(o)) {
                destroy(o);
            }
        }
    }

    /**
     * Idle lease in ms.
     */
    public void setLease(int ms) {
        lease = ms;
    }

    /**
     * Wait in ms for an entry while the pool is at its maximum.
     */
    public void setWaitTimeout(int ms) {
        waitTimeout = ms;
    }

    /**
     * Largest number of entries; callers waiting are woken to check it again.
     */
    public synchronized void setMaximum(int max) {
        maximum = max;
        notifyAll();
    }

    /**
     * Entries created up to now are destroyed when they come back or are matched, instead of being
     * reused.
     */
    public synchronized void resetExpirationTime() {
        expirationTime = System.currentTimeMillis();
    }

    public synchronized void setRemoveWhenEmpty(boolean how) {
        removeWhenEmpty = how;
        if (how && current == 0 && listener != null) {
            listener.removeEmpty(this);
        }
    }

    /**
     * Iterates over a copy of the idle entries.
     */
    public Iterator available() {
        synchronized (available) {
            return new ArrayList(available.values()).iterator();
        }
    }

    /**
     * Iterates over a copy of the entries in use.
     */
    public Iterator used() {
        synchronized (used) {
            return new ArrayList(used.values()).iterator();
        }
    }

    protected Object getFirstAvailable() {
        synchronized (available) {
            Iterator it = available.values().iterator();
            if (it.hasNext()) {
                return it.next();
            }
            return null;
        }
    }

    public Object getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * True when the entry was created before the expiration time.
     */
    synchronized boolean isExpired(Object o) {
        long created;
        if (o instanceof TimeStampedObject) {
            created = ((TimeStampedObject) o).getCreationTime();
        } else {
            Long t = (Long) born.get(o);
            if (t == null) {
                return false;
            }
            created = t.longValue();
        }
        return expirationTime > created;
    }

    /**
     * Lease of an idle entry.
     */
    class Lease implements LeasedObject {

        Object entry;
        long lease;
        long timerStart;

        Lease(Object entry, long lease) {
            this.entry = entry;
            this.lease = lease;
            timerStart = System.currentTimeMillis();
        }

        public Object getObject() {
            return entry;
        }

        public long getTimeToLive() {
            return lease - (System.currentTimeMillis() - timerStart);
        }

        public long getTimeToLive(long now) {
            return lease - (now - timerStart);
        }

        public void setTimerStart() {
            timerStart = System.currentTimeMillis();
        }

        public TimerListener getTimerListener() {
            return AbstractPool.this;
        }

        public String toString() {
            return entry.toString();
        }
    }
}
