/*
 * Replacement for Tyrex's lock service (tyrex.concurrency), written for this project: the Tyrex
 * jars on the registry do not contain this package.
 */
package tyrex.concurrency;

/**
 * The mode of a lock. Read is shared between threads, Write is exclusive. Compared by identity.
 */
public final class LockMode
{

    public static final LockMode Read = new LockMode();

    public static final LockMode Write = new LockMode();

    private LockMode()
    {
    }

}
