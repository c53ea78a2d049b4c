package zenvizo.server;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Class path helpers for traces.
 */
public class ClassLoaderFactory
{
	/**
	 * Lists the class path seen by a class loader: the URLs of each URL
	 * class loader of its chain, from the loader up to its ancestors, then
	 * the application class path.
	 *
	 * @param cl the class loader (may be null)
	 * @return the entries, separated by the path separator
	 */
	public static String classPathToString(ClassLoader cl)
	{
		StringBuffer sb = new StringBuffer();
		for (ClassLoader l = cl; l != null; l = l.getParent())
		{
			if (l instanceof URLClassLoader)
			{
				URL[] urls = ((URLClassLoader) l).getURLs();
				for (int i = 0; i < urls.length; i++)
				{
					if (sb.length() > 0)
						sb.append(File.pathSeparatorChar);
					sb.append(urls[i].toString());
				}
			}
		}
		String cp = System.getProperty("java.class.path");
		if (cp != null && cp.length() > 0)
		{
			if (sb.length() > 0)
				sb.append(File.pathSeparatorChar);
			sb.append(cp);
		}
		return sb.toString();
	}

	/**
	 * Prints the class path of the current thread's context class loader on
	 * the standard error.
	 */
	public static void printThreadClassPath()
	{
		Thread th = Thread.currentThread();
		System.err.println("Class path of " + th.getName() + ": "
			+ classPathToString(th.getContextClassLoader()));
	}
}
