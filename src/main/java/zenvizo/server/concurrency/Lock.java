package zenvizo.server.concurrency;

/**
 * A lock handed to a bean. A lock registers itself with the container of the call that took it
 * (<code>Container.addLock</code>), and the container releases it, and logs it, if it is still
 * held when the bean call ends.
 */
public interface Lock
{

    /**
     * @return the mode in which the lock is held, or null when it is no longer held
     */
    Mode getLocked();

    /**
     * Releases the lock.
     */
    void unlock();

}
