/*
 * Replacement for Tyrex's lock service (tyrex.concurrency), written for this project: the Tyrex
 * jars on the registry do not contain this package.
 */
package tyrex.concurrency;

/**
 * Thrown by {@link LockSet#unlock} when the calling thread holds no lock of the given mode.
 */
public class LockNotHeldException
    extends Exception
{

    public LockNotHeldException()
    {
        super();
    }

}
