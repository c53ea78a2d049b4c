/*
 * Replacement for Tyrex's lock service (tyrex.concurrency), written for this project: the Tyrex
 * jars on the registry do not contain this package.
 */
package tyrex.concurrency.engine;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import tyrex.concurrency.LockMode;
import tyrex.concurrency.LockNotHeldException;
import tyrex.concurrency.LockSet;
import tyrex.concurrency.LockSetFactory;

/**
 * Creates thread-owned, re-entrant read/write lock sets.
 */
public class TyrexLockSetFactory
    implements LockSetFactory
{

    public TyrexLockSetFactory()
    {
    }


    public LockSet create()
    {
        return new ThreadLockSet();
    }


    /**
     * The lock set. For each thread holding a lock it keeps the number of Read and Write locks
     * taken and not yet released; all waiting is done on the set's monitor.
     */
    private static final class ThreadLockSet
        implements LockSet
    {

        private static final int READ = 0;

        private static final int WRITE = 1;

        /** Thread to int[] { read count, write count }, only for threads holding a lock. */
        private final HashMap _holders = new HashMap();


        public synchronized void lock( LockMode mode )
        {
            Thread  current = Thread.currentThread();
            boolean interrupted = false;

            // lock() declares no exception: an interrupt does not stop the wait, it is kept
            // for the caller.
            while ( ! grantable( current, mode ) ) {
                try {
                    wait();
                } catch ( InterruptedException except ) {
                    interrupted = true;
                }
            }
            int[] counts = (int[]) _holders.get( current );
            if ( counts == null ) {
                counts = new int[ 2 ];
                _holders.put( current, counts );
            }
            counts[ index( mode ) ]++;
            if ( interrupted )
                current.interrupt();
        }


        public synchronized void unlock( LockMode mode )
            throws LockNotHeldException
        {
            Thread current = Thread.currentThread();
            int[]  counts = (int[]) _holders.get( current );

            if ( counts == null || counts[ index( mode ) ] == 0 )
                throw new LockNotHeldException();
            counts[ index( mode ) ]--;
            if ( counts[ READ ] == 0 && counts[ WRITE ] == 0 )
                _holders.remove( current );
            notifyAll();
        }


        /**
         * Only the locks of other threads count: any Write of theirs blocks both modes, any
         * Read of theirs blocks Write.
         */
        private boolean grantable( Thread current, LockMode mode )
        {
            Iterator iter = _holders.entrySet().iterator();

            while ( iter.hasNext() ) {
                Map.Entry entry = (Map.Entry) iter.next();
                if ( entry.getKey() == current )
                    continue;
                int[] counts = (int[]) entry.getValue();
                if ( counts[ WRITE ] > 0 )
                    return false;
                if ( mode == LockMode.Write && counts[ READ ] > 0 )
                    return false;
            }
            return true;
        }


        private static int index( LockMode mode )
        {
            return ( mode == LockMode.Write ) ? WRITE : READ;
        }

    }

}
