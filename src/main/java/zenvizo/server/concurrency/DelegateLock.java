package zenvizo.server.concurrency;

import zenvizo.server.Manager;

/**
 * A factory class for the lock service objects.
 */
public class DelegateLock
{

    /**
     * Create the lock factory bound into a bean environment.
     *
     * @param manager the server manager
     * @return a {@link LockFactory}
     */
    public static Object createLockFactory(Manager manager)
    {
        return new LockFactory() { };
    }

}
