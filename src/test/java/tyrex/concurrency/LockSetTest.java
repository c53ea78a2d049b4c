package tyrex.concurrency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import tyrex.concurrency.engine.TyrexLockSetFactory;

/**
 * The configuration locks as the server takes them: a set from <code>new TyrexLockSetFactory()
 * .create()</code>, Write for changes, Read for lookups.
 */
public class LockSetTest
{

    private final LockSet set = new TyrexLockSetFactory().create();

    /** Takes the lock in another thread; the latch opens once it is granted. */
    private CountDownLatch lockInThread(final LockMode mode)
    {
        final CountDownLatch granted = new CountDownLatch(1);
        Thread t = new Thread() {
            public void run()
            {
                set.lock(mode);
                granted.countDown();
                try {
                    set.unlock(mode);
                } catch (LockNotHeldException x) {
                }
            }
        };
        t.setDaemon(true);
        t.start();
        return granted;
    }

    @Test(timeout = 10000)
    public void readIsSharedWriteWaitsForOtherReaders() throws Exception
    {
        set.lock(LockMode.Read);
        assertTrue(lockInThread(LockMode.Read).await(2, TimeUnit.SECONDS));

        CountDownLatch writer = lockInThread(LockMode.Write);
        assertFalse(writer.await(200, TimeUnit.MILLISECONDS));
        set.unlock(LockMode.Read);
        assertTrue(writer.await(2, TimeUnit.SECONDS));
    }

    /** Nested locks of one thread, as Manager.disableServerObject then MDBPool.disable take them. */
    @Test(timeout = 10000)
    public void reentrantCountPerMode() throws Exception
    {
        set.lock(LockMode.Write);
        set.lock(LockMode.Write);
        set.lock(LockMode.Read);

        set.unlock(LockMode.Write);
        CountDownLatch reader = lockInThread(LockMode.Read);
        assertFalse(reader.await(200, TimeUnit.MILLISECONDS));
        set.unlock(LockMode.Write);
        assertTrue(reader.await(2, TimeUnit.SECONDS));
        try {
            set.unlock(LockMode.Write);
            fail("no Write left");
        } catch (LockNotHeldException x) {
        }
        set.unlock(LockMode.Read);
    }

    /** Unlocking a mode the calling thread does not hold fails and leaves others' locks alone. */
    @Test(timeout = 10000)
    public void unlockNotHeld() throws Exception
    {
        set.lock(LockMode.Read);
        final LockNotHeldException[] thrown = new LockNotHeldException[1];
        Thread other = new Thread() {
            public void run()
            {
                try {
                    set.unlock(LockMode.Read);
                } catch (LockNotHeldException x) {
                    thrown[0] = x;
                }
            }
        };
        other.start();
        other.join(2000);
        assertTrue(thrown[0] != null);
        try {
            set.unlock(LockMode.Write);
            fail("Write is not held");
        } catch (LockNotHeldException x) {
        }

        // the Read lock of this thread is still there
        assertFalse(lockInThread(LockMode.Write).await(200, TimeUnit.MILLISECONDS));
        set.unlock(LockMode.Read);
    }

}
