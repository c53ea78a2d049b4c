/*
 * Implements ThreadEnv on Tyrex naming. initialize points the JNDI system properties at the Tyrex
 * in-memory context factory, and createContext builds an empty MemoryContext. The set, reset and
 * unset methods install or clear the environment context through EnvContext.
 */
package zenvizo.server.resource;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;

import tyrex.naming.EnvContext;
import tyrex.naming.MemoryContext;

public class TyrexEnv implements ThreadEnv {

    TyrexEnv () {
	
    }


    public void initialize() {
	
	AccessController.doPrivileged(new PrivilegedAction () {
		public Object run () {
		    // Holds the instance lock so that concurrent initialize calls on this object do not
		    // interleave their checks and writes of the properties.
		    synchronized (TyrexEnv.this) {
			String ini = 
			    System.getProperty("java.naming.factory.initial");
			// The properties are changed only when the initial factory is not already the Tyrex
			// memory factory; for example, url.pkgs "com.example" becomes
			// "com.example:tyrex.naming".
			if (!"tyrex.naming.MemoryContextFactory".equals(ini)) {
			    System.setProperty("java.naming.factory.initial", "tyrex.naming.MemoryContextFactory");
			    String pkg = 
				System.getProperty("java.naming.factory.url.pkgs");
			    if (pkg == null) {
				System.setProperty("java.naming.factory.url.pkgs", 
					       "tyrex.naming");
			    }
			    else {
				// A plain substring test, so any existing value containing "tyrex.naming" is left
				// unchanged.
				if (pkg.indexOf("tyrex.naming") == -1) {
				    System.setProperty("java.naming.factory.url.pkgs", 
						   pkg + ":" + "tyrex.naming");
				}
			    }
			}
		    }
		    return null;
		}
	    });
    }


    public Context createContext() 
	throws NamingException {
	return new MemoryContext(new Hashtable ());
    }
    

    public void setContext(Context ctx)
	throws NamingException {
	EnvContext.setEnvContext(ctx);
    }


    public void resetContext(Context ctx)
	throws NamingException {
	EnvContext.unsetEnvContext();
	EnvContext.setEnvContext(ctx);
    }


    public void unsetContext() {
	EnvContext.unsetEnvContext();
    }
    
}
