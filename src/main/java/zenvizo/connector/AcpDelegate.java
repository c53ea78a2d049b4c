package zenvizo.connector;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Static bridges into the description internals of AcpMetaData.
 */
public final class AcpDelegate
{
	private AcpDelegate()
	{
	}

	/**
	 * Describes a value: the current values of an ACP record, or one value (simple, collection or
	 * bean).
	 */
	public static void fill(AcpMetaData md, Object o)
	{
		md.fill(o);
	}

	/**
	 * Describes declared types, one field each (method parameters, or a return type).
	 */
	public static void fill(AcpMetaData md, Class[] types)
	{
		md.fill(types);
	}

	/**
	 * Writes the body of a description frame (type 2 or 9).
	 */
	public static void write(AcpMetaData md, DataOutputStream out) throws IOException
	{
		md.write(out);
	}

	/**
	 * Number of elements the last write produced.
	 */
	public static int getUnits(AcpMetaData md)
	{
		return md.descriptionUnits;
	}

	public static void setTraceLevel(AcpMetaData md, int level)
	{
		md.traceLevel = level;
	}

	public static void setTraceWriter(AcpMetaData md, PrintWriter pw)
	{
		md.traceWriter = pw;
	}
}
