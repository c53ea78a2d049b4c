package zenvizo.connector.data;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import zenvizo.util.Serialization;

/**
 * Common part of the repositories: debug output, load errors, reading a serialized qualifier.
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
	 * A serialized qualifier, read through the context class loader.
	 */
	static MessageQualifier readQualifier(byte[] b) throws IOException, ClassNotFoundException
	{
		return (MessageQualifier)Serialization.getBufferedObject(b, Thread.currentThread().getContextClassLoader());
	}
}
