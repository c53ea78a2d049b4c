package zenvizo.server.resource;

import javax.naming.Context;
import javax.naming.NamingException;

/**
 * Per thread, call initialize once on a cloned instance, then createContext. Call setContext as
 * often as needed and resetContext to restore the state. Finish with unsetContext to clear it.
 */
public interface ThreadEnv
{
    /**
     * An initialized instance of ThreadEnv
     * must be cloned to an independent instance for each thread.
     */
    public void initialize();

    /**
     * Create the specific context.
     * The context must be initialized and not use any 'Current'.
     */

    public Context createContext()
	throws NamingException;

    /**
     * Set 'Current' context object in the Thread specific environment.
     * It may be called more than one time per thread. 
     * @param obj pointer to the object to wrap together.
     */
    public void setContext(Context obj)
	throws NamingException;
    
    /*
     * Return thread specific environment to the same status as the 
     * associated Context.
     * It does not clear associated context.
     * @param obj pointer to the object to set as 'Current'.
     */
    public void resetContext(Context obj)
	throws NamingException;

    /**
     * Clear thread specific environment status, 
     * the associated context must be destroyed.
     */
    public void unsetContext();

}
