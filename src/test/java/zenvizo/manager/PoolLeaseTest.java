/*
 * Runs AbstractPool, through the small TestPool subclass, under a PoolManager built around a
 * started LeaseManager. Each test starts a new lease manager thread in setUp and ends it in
 * tearDown. Entries are taken with getSession and given back with setAvailable; the pool manager
 * then reports which thread runs an entry, and the lease manager destroys entries left idle past
 * their lease.
 */
package zenvizo.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A pool registered with a pool manager and a started lease manager, as the server's Manager
 * joins them.
 */
public class PoolLeaseTest {

    LeaseManager leaseManager;
    PoolManager poolManager;
    TestPool pool;

    /** Entries stand for containers: the pool manager tracks which thread runs them. */
    static class Entry implements ContainerResources {
        public void addResource(Object res) {}
        public void addLocalEjb(Object ejb) {}
        public Object getEnterpriseApplication() { return null; }
        public Iterator connectors() { return Collections.EMPTY_LIST.iterator(); }
        public Iterator resources() { return Collections.EMPTY_LIST.iterator(); }
        public void releaseResources() {}
    }

    /**
     * Counts the entries it starts and records those destroyed; the list is synchronized because
     * the test thread polls it while another thread may add to it.
     */
    static class TestPool extends AbstractPool {
        int started;
        List destroyed = Collections.synchronizedList(new ArrayList());

        /**
         * When this finds no available entry, getSession starts a new one, as the start counts in
         * the tests show.
         */
        public Object matchSession(Object[] args) {
            return getFirstAvailable();
        }

        public Object startSession(String id, Object[] args) {
            started++;
            return new Entry();
        }

        public void destroy(Object o) {
            destroyed.add(o);
        }
    }

    @Before
    public void setUp() {
        leaseManager = new LeaseManager();
        // The lease manager is started before the pool manager that is built around it.
        leaseManager.start();
        poolManager = new PoolManager(leaseManager);
        pool = new TestPool();
        // The key registered here is the one getKey later returns.
        poolManager.put("ejb/Test", pool);
    }

    @After
    public void tearDown() throws Exception {
        leaseManager.finish();
        // finish asks the thread to end and join waits up to two seconds, so no lease thread
        // outlives its test.
        leaseManager.join(2000);
    }

    @Test
    public void handsOutAndTakesBackEntries() throws Exception {
        Object a = pool.getSession(new Object[0]);
        // taken into use: the taking thread runs it
        assertSame(a, poolManager.getExecutionThreadContext().getContainer());
        assertSame(Thread.currentThread(), poolManager.getExecutionThreadContext(a).getThread());

        // given back as ServerPool.stateChanged does for event 1
        pool.setAvailable(a);
        // Event code 1 stands for a given-back entry; after it the current thread has no container
        // context.
        poolManager.poolStateChanged(new StateEvent(1, a));
        assertNull(poolManager.getExecutionThreadContext());

        // the idle entry is reused instead of a new one being started
        assertSame(a, pool.getSession(new Object[0]));
        assertEquals(1, pool.started);
        Object b = pool.getSession(new Object[0]);
        assertNotSame(a, b);
        assertEquals(2, pool.started);
        // Both entries are counted as current while in use.
        assertEquals(2, pool.current);
        assertEquals("ejb/Test", pool.getKey());
    }

    @Test
    public void leaseManagerExpiresIdleEntry() throws Exception {
        // The lease is set only once the manager thread runs, so expiry is not missed.
        assertTrue(waitStarted());
        pool.setLease(50);
        Object a = pool.getSession(new Object[0]);
        pool.setAvailable(a);

        long end = System.currentTimeMillis() + 3000;
        // Polls up to three seconds for the destroy.
        while (pool.destroyed.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals(Collections.singletonList(a), pool.destroyed);
        // After expiry the entry is neither counted nor available.
        assertEquals(0, pool.current);
        assertTrue(!pool.available().hasNext());
        // a new call starts a fresh entry
        assertNotSame(a, pool.getSession(new Object[0]));
    }

    @Test
    public void exhaustedPoolWaitsThenRefuses() throws Exception {
        pool.setMaximum(1);
        pool.setWaitTimeout(100);
        final Object a = pool.getSession(new Object[0]);

        long t = System.currentTimeMillis();
        try {
            // With a maximum of one and a 100 ms wait, the second call waits about that long, then
            // throws.
            pool.getSession(new Object[0]);
            fail("pool of one gave a second entry");
        } catch (IllegalStateException x) {
            assertTrue(System.currentTimeMillis() - t >= 90);
        }

        // an entry given back while a caller waits goes to that caller
        pool.setWaitTimeout(2000);
        // This thread gives the entry back after 100 ms while the main thread waits with a
        // two-second timeout; the waiter gets that entry and no new one is started.
        Thread back = new Thread() {
            public void run() {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException x) {
                }
                pool.setAvailable(a);
            }
        };
        back.start();
        assertSame(a, pool.getSession(new Object[0]));
        back.join();
        assertEquals(1, pool.started);
    }

    boolean waitStarted() throws InterruptedException {
        // At most 200 waits of 5 ms, about one second, for the manager's started flag.
        for (int i = 0; i < 200 && !leaseManager.started; i++) {
            Thread.sleep(5);
        }
        return leaseManager.started;
    }
}
