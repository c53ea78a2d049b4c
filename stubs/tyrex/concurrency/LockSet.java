/*
 * Replacement for Tyrex's lock service (tyrex.concurrency), written for this project: the Tyrex
 * jars on the registry do not contain this package.
 */
package tyrex.concurrency;

/**
 * A read/write lock owned by threads. Read is shared, Write excludes the Read and Write locks of
 * every other thread. A thread's own locks never block it, and each thread keeps a count per mode,
 * so a lock taken n times must be released n times.
 */
public interface LockSet
{

    /**
     * Takes a lock of the given mode for the calling thread, waiting until it can be granted.
     */
    public void lock( LockMode mode );

    /**
     * Releases one lock of the given mode held by the calling thread.
     *
     * @throws LockNotHeldException the calling thread holds no lock of this mode; nothing is
     *   changed
     */
    public void unlock( LockMode mode )
        throws LockNotHeldException;

}
