/*
 * Action that loads the class named by locator through the current thread's context class loader
 * and returns a new instance of it.
 */
package zenvizo.server.resource;

import java.security.PrivilegedExceptionAction;

class Privileged
    implements PrivilegedExceptionAction
{
    String locator;

    Privileged(String cn)
    {
	locator = cn;
    }

    @Override
    public Object run()
	throws Exception
    {
	ClassLoader cl = Thread.currentThread().getContextClassLoader();
	return cl.loadClass(locator).newInstance();
    }
}
