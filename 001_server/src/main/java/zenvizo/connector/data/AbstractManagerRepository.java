package zenvizo.connector.data;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Common part of the repositories: debug output and load errors.
 */
public abstract class AbstractManagerRepository implements ManagerRepository
{
	boolean debug;
	PrintWriter debugWriter;
	List errors = new ArrayList();

	public void setDebug(boolean how)
	{
		debug = how;
	}

	public void setDebugWriter(PrintWriter pw)
	{
		debugWriter = pw;
	}

	public List getErrors()
	{
		return errors;
	}

	void debug(String text)
	{
		if (debug && debugWriter != null)
			debugWriter.println(getClass().getName() + ": " + text);
	}

	/**
	 * Records that key/name could not be loaded.
	 */
	void error(String key, String name, Throwable x)
	{
		String text = key + "/" + name + ": " + x;
		errors.add(text);
		debug(text);
	}

	/**
	 * Java deserialization through the context class loader.
	 */
	static Object readObject(InputStream in) throws IOException, ClassNotFoundException
	{
		ObjectInputStream ois = new ObjectInputStream(in)
		{
			protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
			{
				ClassLoader cl = Thread.currentThread().getContextClassLoader();

				if (cl != null)
				{
					try
					{
						return Class.forName(desc.getName(), false, cl);
					}
					catch (ClassNotFoundException x)
					{
					}
				}

				return super.resolveClass(desc);
			}
		};

		try
		{
			return ois.readObject();
		}
		finally
		{
			ois.close();
		}
	}

	static Object readObject(byte[] b) throws IOException, ClassNotFoundException
	{
		return readObject(new ByteArrayInputStream(b));
	}
}
