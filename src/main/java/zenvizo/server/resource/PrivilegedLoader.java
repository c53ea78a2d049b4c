/*
 * Action that returns the Class named className, trying the thread's context class loader first,
 * then the loader given at construction, then this class's own loader.
 */
package zenvizo.server.resource;

import java.security.PrivilegedExceptionAction;

public class PrivilegedLoader
    implements PrivilegedExceptionAction
{
    String className;
    ClassLoader classLoader;

    PrivilegedLoader(String cn, ClassLoader cl)
    {
	className = cn;
	classLoader = cl;
    }

    @Override
    public Object run()
	throws Exception
    {
	ClassLoader cl = Thread.currentThread().getContextClassLoader();
	if (cl == null)
	    cl = classLoader;
	if (cl == null)
	    cl = getClass().getClassLoader();

	return cl.loadClass(className);
    }
}
