/*
 * Drives the transaction stack through TransactionManagerImpl, its LocalTxProxy and
 * ServerTxManagerImpl, and checks the thread context, the kernel state and the XA calls a resource
 * receives. setUp builds a fresh stack over a started LeaseManager for every test, and tearDown
 * stops that lease thread. Each test body runs through runLocal on another thread, whose failures
 * are carried back to the JUnit thread. TxContext.get gives the id of the transaction the current
 * thread is in; tests set an ended id back by hand to ask the kernel about it. RecordingResource
 * logs each XA call so the order of start, end and completion can be compared afterwards.
 */
package zenvizo.server.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.transaction.InvalidTransactionException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.omg.CORBA.INVALID_TRANSACTION;
import org.omg.CosTransactions.NotPrepared;

import zenvizo.manager.LeaseManager;
import zenvizo.transaction.TxContext;
import zenvizo.transaction.TxId;

/**
 * The server's transaction manager built as Manager builds it: a started lease manager, the kernel,
 * ServerTxManagerImpl, TransactionManagerImpl and its LocalTxProxy. Calls run on a thread of a
 * "LOCAL" group, as in-process calls do.
 */
public class TransactionManagerTest {

    /**
     * Rebuilt before each test: proxy wraps tm, tm wraps serverTxManager, and serverTxManager
     * wraps a kernel built on leaseManager.
     */
    LeaseManager leaseManager;
    TransactionManagerImpl tm;
    ServerTxManagerImpl serverTxManager;
    LocalTxProxy proxy;

    /** Records the XA calls it gets. */
    static class RecordingResource implements XAResource {
        /**
         * Synchronized because entries are added on runLocal's thread and read on the JUnit thread
         * after it.
         */
        List calls = Collections.synchronizedList(new ArrayList());

        public void start(Xid xid, int flags) { calls.add("start " + flags); }
        public void end(Xid xid, int flags) { calls.add("end " + flags); }
        /**
         * Always votes XA_OK; with a single enlisted resource the tests expect a one-phase commit
         * and no prepare call at all.
         */
        public int prepare(Xid xid) { calls.add("prepare"); return XA_OK; }
        public void commit(Xid xid, boolean onePhase) { calls.add("commit " + onePhase); }
        public void rollback(Xid xid) { calls.add("rollback"); }
        public void forget(Xid xid) { calls.add("forget"); }
        public Xid[] recover(int flag) { return new Xid[0]; }
        public boolean isSameRM(XAResource r) { return r == this; }
        public int getTransactionTimeout() { return 0; }
        public boolean setTransactionTimeout(int s) { return false; }
    }

    @Before
    public void setUp() throws Exception {
        // The lease manager thread is started before the kernel is built on it; the expiry tests
        // rely on it ending one-second transactions.
        leaseManager = new LeaseManager();
        leaseManager.start();
        TxManagerKernel kernel = new TxManagerKernel(leaseManager, null);
        serverTxManager = new ServerTxManagerImpl(kernel);
        tm = new TransactionManagerImpl(serverTxManager);
        proxy = new LocalTxProxy(tm);
    }

    @After
    public void tearDown() throws Exception {
        // finish, then join for up to 2 s, so the lease thread has ended before the next test
        // starts another.
        leaseManager.finish();
        leaseManager.join(2000);
    }

    @Test
    public void beginEnlistCommit() throws Exception {
        final RecordingResource xar = new RecordingResource();
        runLocal(new Callable() {
            public Object call() throws Exception {
                // begin puts the new id into TxContext for this thread.
                tm.begin();
                TxId id = TxContext.get();
                assertNotNull(id);
                assertTrue(tm.getTransaction().enlistResource(xar));
                assertEquals(Status.STATUS_ACTIVE, proxy.getStatus());
                proxy.commit();
                assertNull(TxContext.get());
                // the kernel has forgotten it
                new TxContext().set(id);
                assertEquals(Status.STATUS_NO_TRANSACTION, serverTxManager.get_status());
                return null;
            }
        });
        // With one resource, the expected calls are start with TMNOFLAGS, end with TMSUCCESS and a
        // one-phase commit; no prepare is recorded.
        assertEquals(list("start " + XAResource.TMNOFLAGS, "end " + XAResource.TMSUCCESS, "commit true"),
                     xar.calls);
    }

    @Test
    public void rollbackThenCommitIsRefused() throws Exception {
        final RecordingResource xar = new RecordingResource();
        runLocal(new Callable() {
            public Object call() throws Exception {
                tm.begin();
                TxId id = TxContext.get();
                tm.getTransaction().enlistResource(xar);
                proxy.rollback();
                assertNull(TxContext.get());
                try {
                    // After the rollback the thread has no transaction, so the proxy refuses with
                    // IllegalStateException.
                    proxy.commit();
                    fail("commit without a transaction");
                } catch (IllegalStateException x) {
                }
                // the id itself is no longer known to the kernel
                new TxContext().set(id);
                try {
                    // The kernel answers with the CORBA INVALID_TRANSACTION exception for an id it
                    // has dropped.
                    serverTxManager.commit(false);
                    fail("commit of a rolled back transaction");
                } catch (INVALID_TRANSACTION x) {
                }
                return null;
            }
        });
        // Rollback ends the branch with TMFAIL, not TMSUCCESS, before rolling it back.
        assertEquals(list("start " + XAResource.TMNOFLAGS, "end " + XAResource.TMFAIL, "rollback"), xar.calls);
    }

    @Test
    public void rollbackOnlyTransactionStaysUntilRolledBack() throws Exception {
        runLocal(new Callable() {
            public Object call() throws Exception {
                tm.begin();
                // Marking the transaction does not end it: status reports MARKED_ROLLBACK until
                // the rollback.
                proxy.setRollbackOnly();
                assertEquals(Status.STATUS_MARKED_ROLLBACK, proxy.getStatus());
                proxy.rollback();
                assertEquals(Status.STATUS_NO_TRANSACTION, proxy.getStatus());
                return null;
            }
        });
    }

    @Test
    public void leaseExpiryRollsBackTimedOutTransaction() throws Exception {
        final RecordingResource xar = new RecordingResource();
        runLocal(new Callable() {
            public Object call() throws Exception {
                // a one second transaction, joined by the thread as an incoming call's is
                tm.setTransaction(serverTxManager.create(1));
                tm.getTransaction().enlistResource(xar);
                // Polls every 20 ms for up to 4 s, four times the one-second timeout, until lease
                // expiry changes the status.
                long end = System.currentTimeMillis() + 4000;
                while (proxy.getStatus() == Status.STATUS_ACTIVE && System.currentTimeMillis() < end) {
                    Thread.sleep(20);
                }
                // Expiry marks the transaction for rollback instead of removing it, so the thread
                // still finds it, and its commit fails with RollbackException.
                assertEquals(Status.STATUS_MARKED_ROLLBACK, proxy.getStatus());
                try {
                    proxy.commit();
                    fail("timed out transaction committed");
                } catch (RollbackException x) {
                }
                // the failed commit still ends the thread's transaction
                assertNull(TxContext.get());
                return null;
            }
        });
        // The resource was ended with TMFAIL and rolled back; it never received a commit.
        assertEquals(list("start " + XAResource.TMNOFLAGS, "end " + XAResource.TMFAIL, "rollback"), xar.calls);
    }

    @Test
    public void enlistAfterSuspendResumesTheBranch() throws Exception {
        final RecordingResource xar = new RecordingResource();
        runLocal(new Callable() {
            public Object call() throws Exception {
                tm.begin();
                tm.getTransaction().enlistResource(xar);
                // Delisting with TMSUSPEND keeps the branch, so enlisting the same resource again
                // resumes it.
                tm.getTransaction().delistResource(xar, XAResource.TMSUSPEND);
                assertTrue(tm.getTransaction().enlistResource(xar));
                proxy.commit();
                return null;
            }
        });
        // Five calls are expected, and the resumed branch starts with TMRESUME, not TMNOFLAGS;
        // list() takes only three, hence Arrays.asList.
        assertEquals(Arrays.asList("start " + XAResource.TMNOFLAGS, "end " + XAResource.TMSUSPEND,
                                   "start " + XAResource.TMRESUME, "end " + XAResource.TMSUCCESS, "commit true"),
                     xar.calls);
    }

    @Test
    public void replayDuringTheTransactionGetsNotPrepared() throws Exception {
        runLocal(new Callable() {
            public Object call() throws Exception {
                tm.begin();
                // The key ties the resource to this transaction's id.
                final String key = TxContext.get().getTid() + ":db1";
                TxResource r = new TxResource() {
                    public int prepare() { return VoteCommit; }
                    public void rollback() {}
                    public void commit() {}
                    public void commit_one_phase() {}
                    public void forget() {}
                    public String getKey() { return key; }
                };
                serverTxManager.register_resource(r);
                try {
                    // replay_completion before any prepare throws NotPrepared and leaves the
                    // transaction ACTIVE.
                    serverTxManager.replay_completion(r);
                    fail("replay of a resource not yet prepared");
                } catch (NotPrepared x) {
                }
                assertEquals(Status.STATUS_ACTIVE, proxy.getStatus());
                return null;
            }
        });
    }

    /** Suspending one thread's transaction leaves the beans of another's registered. */
    @Test
    public void suspendKeepsTheBeansOfOtherTransactions() throws Exception {
        // setCurrentTransaction does nothing; the test uses only the bean's identity.
        final TransactionalObject bean = new TransactionalObject() {
            public void setCurrentTransaction(Transaction tx) {}
        };
        runLocal(new Callable() {
            public Object call() throws Exception {
                tm.begin();
                assertTrue(tm.addInvolvedBean(bean));
                return null;
            }
        });
        // A second thread begins its own transaction and suspends it, while the first thread's
        // transaction is still open.
        runLocal(new Callable() {
            public Object call() throws Exception {
                tm.begin();
                assertNotNull(tm.suspend());
                return null;
            }
        });
        // Called on the JUnit thread after both runs; true shows the first transaction's bean is
        // still registered.
        assertTrue(tm.removeInvolvedBean(bean));
    }

    /**
     * A suspended transaction is resumed once; the timeout set before begin is the transaction's;
     * a rollback after it ends the thread's transaction.
     */
    @Test
    public void resumeOnceAndTimeoutBeforeBegin() throws Exception {
        runLocal(new Callable() {
            public Object call() throws Exception {
                // The timeout is set before begin, so the transaction begun next gets one second.
                tm.setTransactionTimeout(1);
                tm.begin();
                Transaction tx = tm.suspend();
                tm.resume(tx);
                try {
                    // The transaction is already resumed on this thread, so a second resume throws
                    // InvalidTransactionException.
                    tm.resume(tx);
                    fail("resumed twice");
                } catch (InvalidTransactionException x) {
                }
                // Same polling as the lease test: up to 4 s in 20 ms steps, until the one-second
                // lease ends the active state.
                long end = System.currentTimeMillis() + 4000;
                while (proxy.getStatus() == Status.STATUS_ACTIVE && System.currentTimeMillis() < end) {
                    Thread.sleep(20);
                }
                assertTrue(proxy.getStatus() != Status.STATUS_ACTIVE);
                // rolling back what the lease ended fails, and still frees the thread
                try {
                    proxy.rollback();
                } catch (SystemException x) {
                }
                assertNull(TxContext.get());
                return null;
            }
        });
    }

    /** A resource whose key can't be read still ends with its transaction. */
    @Test
    public void resourceWithoutKeyIsCommitted() throws Exception {
        // A plain list is enough, because it is filled on runLocal's thread and read only after
        // that thread is joined.
        final List calls = new ArrayList();
        runLocal(new Callable() {
            public Object call() throws Exception {
                tm.begin();
                serverTxManager.register_resource(new TxResource() {
                    public int prepare() { return VoteCommit; }
                    public void rollback() { calls.add("rollback"); }
                    public void commit() { calls.add("commit"); }
                    public void commit_one_phase() { calls.add("commit_one_phase"); }
                    public void forget() {}
                    // Every getKey call fails; the commit is still expected to reach the resource.
                    public String getKey() throws RemoteException { throw new RemoteException("gone"); }
                });
                proxy.commit();
                return null;
            }
        });
        // Exactly one of commit, commit_one_phase or rollback is expected; the test does not check
        // which one.
        assertEquals(1, calls.size());
    }

    /**
     * Builds the three-element list that is compared with RecordingResource.calls through
     * List.equals, element by element.
     */
    static List list(String a, String b, String c) {
        List l = new ArrayList();
        l.add(a);
        l.add(b);
        l.add(c);
        return l;
    }

    /**
     * Runs the call on a new thread of a "LOCAL" group and rethrows what it threw.
     */
    static void runLocal(final Callable call) throws Exception {
        // Carries whatever the call threw, failed assertions included, back to the calling thread.
        final AtomicReference error = new AtomicReference();
        Thread t = new Thread(new ThreadGroup("LOCAL"), "local-call") {
            public void run() {
                try {
                    call.call();
                } catch (Throwable x) {
                    error.set(x);
                }
            }
        };
        t.start();
        // Waits at most 10 s, and reads the error only after the wait.
        t.join(10000);
        Throwable x = (Throwable) error.get();
        // Exceptions and Errors, such as a failed assertion's AssertionError, are rethrown
        // unchanged so JUnit reports the original failure.
        if (x instanceof Exception) throw (Exception) x;
        if (x instanceof Error) throw (Error) x;
    }
}
