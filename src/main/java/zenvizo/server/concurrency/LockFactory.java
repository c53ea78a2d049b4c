package zenvizo.server.concurrency;

/**
 * The application lock service, bound into every bean environment as
 * <code>services/lockFactory</code>. It is created by {@link DelegateLock#createLockFactory}.
 */
public interface LockFactory
{
}
