/*
 * Installs Apache naming as the JVM's JNDI provider and binds naming contexts to the calling
 * thread through ContextBindings. initialize sets the system properties when the context factory
 * differs. createContext makes a fresh context named for the thread. setContext, resetContext and
 * unsetContext attach, swap and detach that context on the current thread.
 */
package zenvizo.server.resource;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;

import org.apache.naming.ContextBindings;
import org.apache.naming.NamingContext;

public class ApacheEnv implements ThreadEnv {
    ApacheEnv() {
    }

    public void initialize() {
        AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                // Locks this instance, so only calls on the same ApacheEnv are serialised against
                // each other.
                synchronized (ApacheEnv.this) {
                    String ini = System.getProperty(Context.INITIAL_CONTEXT_FACTORY);
                    // The URL prefixes change only when the factory property is not already this
                    // factory, and org.apache.naming is added at most once: if unset it becomes
                    // org.apache.naming, and a.b becomes a.b:org.apache.naming.
                    if (!"zenvizo.util.ZenvizoContextFactory".equals(ini)) {
                        System.setProperty(Context.INITIAL_CONTEXT_FACTORY,
                            "zenvizo.util.ZenvizoContextFactory");
                        String pkg = System.getProperty(Context.URL_PKG_PREFIXES);
                        if (pkg == null) {
                            System.setProperty(Context.URL_PKG_PREFIXES,
                                "org.apache.naming");
                        } else {
                            if (pkg.indexOf("org.apache.naming") == -1) {
                                System.setProperty(Context.URL_PKG_PREFIXES,
                                    pkg + ":" + "org.apache.naming");
                            }
                        }
                    }
                }
                return null;
            }
        });
    }

    public Context createContext() throws NamingException {
        // The context is named after the current thread and starts with an empty environment.
        return new NamingContext(new Hashtable(), Thread.currentThread().getName());
    }

    public void setContext(Context ctx) throws NamingException {
        Thread th = Thread.currentThread();
        ContextBindings.bindContext(th, ctx);
        ContextBindings.bindThread(th);
    }

    public void resetContext(Context ctx) throws NamingException {
        Thread th = Thread.currentThread();
        // Drops the thread's existing binding before binding ctx, taking the same steps as
        // unsetContext followed by setContext.
        ContextBindings.unbindThread(th);
        ContextBindings.unbindContext(th);
        ContextBindings.bindContext(th, ctx);
        ContextBindings.bindThread(th);
    }

    public void unsetContext() {
        Thread th = Thread.currentThread();
        ContextBindings.unbindThread(th);
        ContextBindings.unbindContext(th);
    }
}
