/*
 * Replacement for Tyrex's lock service (tyrex.concurrency), written for this project: the Tyrex
 * jars on the registry do not contain this package.
 */
package tyrex.concurrency;

/**
 * Creates lock sets.
 */
public interface LockSetFactory
{

    /**
     * Creates a new lock set, independent of every other one.
     */
    public LockSet create();

}
