package zenvizo.connector;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import zenvizo.util.Serialization;

/**
 * An ACP record: the values of one frame and the frame header fields.
 * <p>
 * The body of a frame is a sequence of elements (units). Each element is a short length (data
 * plus padding, always even), a short type word (low byte: element code, 0x200: two pad bytes,
 * 0x400: another chunk of the same element follows), the data and one or two pad bytes.
 * </p>
 * <p>
 * With a description (metaData) the values are converted to the described types, and outside Java
 * mode (control 0x2000) a described bean is flattened into one element per leaf field.
 * </p>
 */
public abstract class AbstractAcpRecord extends ListRecord
{
	static final long serialVersionUID = 1L;

	/** Element codes. 83 is fixed by the server for the execution handle. */
	static final int E_NULL = 'N';
	static final int E_INTEGER = 'I';
	static final int E_STRING = 'C';
	static final int E_BYTES = 'B';
	static final int E_DECIMAL = 'D';
	static final int E_JAVA = 'J';
	static final int E_TRANSACTION = 'T';
	static final int E_HANDLE = 83;

	static final int TWO_PADS = 0x200;
	static final int CONTINUED = 0x400;

	/** Largest data chunk of one element (even, so that the length stays below 0xFFFF). */
	static final int CHUNK = 65532;

	/** Control bit: Java data description. */
	static final int JAVA = 0x2000;

	protected int type;
	protected int next;
	protected int control;
	protected int units;
	protected int device;

	protected AcpMetaData metaData;
	protected String userContext;

	protected transient PrintWriter traceWriter;
	protected int traceLevel;

	String handle;
	boolean binary;
	int bodySize;

	protected AbstractAcpRecord()
	{
	}

	/**
	 * @param version the number of values the record is expected to hold
	 */
	protected AbstractAcpRecord(int version)
	{
		values.ensureCapacity(version);
	}

	public void requestConfirmation()
	{
		control = 2;
	}

	public void clearValues()
	{
		values.clear();
	}

	/**
	 * Strings travel as raw bytes (ISO-8859-1) instead of UTF-8.
	 */
	public void setBinary(boolean how)
	{
		binary = how;
	}

	/**
	 * Appends " name" of the control code (the Java description bit is ignored).
	 */
	protected void addControlName(StringBuffer sb, int ctrl)
	{
		String name = controlName(ctrl & ~JAVA);

		if (name != null)
			sb.append(' ').append(name);
	}

	static String controlName(int ctrl)
	{
		switch (ctrl)
		{
			case 1:
				return "send";
			case 2:
				return "confirm-request";
			case 4:
				return "confirm-reply-ok";
			case 8:
				return "confirm-reply-error";
			case 16:
				return "commit-request";
			case 32:
				return "commit-reply-ok";
			case 64:
				return "commit-reply-error";
			case 128:
				return "commit-reply-rollback";
			case 256:
				return "abort";
			default:
				return null;
		}
	}

	// ------------------------------------------------------------------------------- Frames

	/**
	 * Reads the 12-byte frame header.
	 */
	protected void readHeader(DataInputStream in) throws IOException
	{
		bodySize = in.readInt();
		units = in.readUnsignedShort();
		int tw = in.readUnsignedShort();
		type = tw & 0xFF;
		next = (tw >> 8) & 0xFF;
		control = in.readUnsignedShort();
		device = in.readUnsignedShort();

		if (traceLevel > 0 && traceWriter != null)
		{
			traceWriter.println("\t<header>");
			traceWriter.println("\t\t<type>" + frameName(type) + "</type>");
			traceWriter.println("\t\t<next-type>" + frameName(next) + "</next-type>");
			traceWriter.println("\t\t<flags>" + control + "</flags>");
			traceWriter.println("\t\t<mess-size>" + bodySize + "</mess-size>");
			traceWriter.println("\t\t<items>" + units + "</items>");
			traceWriter.println("\t</header>");
			traceWriter.flush();
		}
	}

	static String frameName(int t)
	{
		if (t >= 0 && t < AcpProtocol.frameTypes.length)
			return AcpProtocol.frameTypes[t];

		return Integer.toString(t);
	}

	/**
	 * Reads max elements (0: all units of the frame). The values read replace the current ones;
	 * the execution handle and the transaction id are kept apart.
	 */
	protected synchronized void readContent(DataInputStream in, int max) throws IOException
	{
		int count = (max <= 0 || max > units) ? units : max;

		List old = new ArrayList(values);
		List flat = new ArrayList(count);

		values.clear();
		userContext = null;

		for (int i = 0; i < count; i++)
		{
			Element e = readElement(in);

			if (e.code == E_HANDLE)
			{
				handle = new String(e.data);
				trace("execution-handler", handle);
			}
			else if (e.code == E_TRANSACTION)
			{
				userContext = new String(e.data, "UTF-8");
				trace("transaction-id", userContext);
			}
			else
			{
				Object v = decode(e);
				trace("item", v);
				flat.add(v);
			}
		}

		if (metaData == null || metaData.description.size() == 0)
		{
			values.addAll(flat);
			return;
		}

		boolean java = (control & JAVA) != 0;
		int[] pos = {0};

		for (int i = 0; i < metaData.description.size() && pos[0] < flat.size(); i++)
		{
			AcpMetaData.Item it = (AcpMetaData.Item)metaData.description.get(i);
			Object prev = i < old.size() ? old.get(i) : null;
			values.add(build(it, flat, pos, prev, java));
		}

		// values beyond the description (an end code, for instance) are kept as they came
		while (pos[0] < flat.size())
			values.add(flat.get(pos[0]++));
	}

	/**
	 * Writes the values as elements (without header) and returns their count.
	 */
	protected int writeContent(DataOutputStream out, StringBuffer trace) throws IOException
	{
		int n = 0;
		boolean java = (control & JAVA) != 0;

		for (int i = 0; i < values.size(); i++)
		{
			AcpMetaData.Item it = null;

			if (metaData != null && i < metaData.description.size())
				it = (AcpMetaData.Item)metaData.description.get(i);

			n += writeValue(out, trace, values.get(i), it, java);
		}

		if (userContext != null)
		{
			writeElement(out, E_TRANSACTION, userContext.getBytes("UTF-8"));
			append(trace, "transaction-id", userContext);
			n++;
		}

		return n;
	}

	/**
	 * Writes a whole frame: header then body, the body being buffered to know its size.
	 */
	void writeFrame(DataOutputStream out, int nextType) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream body = new DataOutputStream(bytes);
		StringBuffer trace = new StringBuffer();

		units = writeContent(body, trace);
		body.flush();
		next = nextType;

		out.writeInt(bytes.size());
		out.writeShort(units);
		out.writeShort(type + (next << 8));
		out.writeShort(control);
		out.writeShort(device);
		bytes.writeTo(out);
		out.flush();

		if (traceLevel > 0 && traceWriter != null)
		{
			traceWriter.println("\t<header><type>" + frameName(type) + "</type><next-type>" + frameName(next)
			                    + "</next-type><items>" + units + "</items></header>");
			traceWriter.flush();
		}
	}

	// ----------------------------------------------------------------------------- Elements

	static class Element
	{
		int code;
		byte[] data;
	}

	/**
	 * Reads one element, joining its continued chunks.
	 */
	static Element readElement(DataInputStream in) throws IOException
	{
		Element e = new Element();
		ByteArrayOutputStream joined = null;

		while (true)
		{
			int len = in.readUnsignedShort();
			int tw = in.readUnsignedShort();
			int pad = (tw & TWO_PADS) != 0 ? 2 : 1;
			int dlen = len - pad;

			if (dlen < 0)
				throw new IOException("bad element length " + len);

			byte[] data = new byte[dlen];
			in.readFully(data);
			in.skipBytes(pad);

			e.code = tw & 0xFF;

			if ((tw & CONTINUED) == 0 && joined == null)
			{
				e.data = data;
				return e;
			}

			if (joined == null)
				joined = new ByteArrayOutputStream();

			joined.write(data);

			if ((tw & CONTINUED) == 0)
			{
				e.data = joined.toByteArray();
				return e;
			}
		}
	}

	/**
	 * Writes one element, split in chunks when longer than one length field allows.
	 */
	static void writeElement(DataOutputStream out, int code, byte[] data) throws IOException
	{
		int off = 0;

		do
		{
			int len = Math.min(CHUNK, data.length - off);
			int tw = code;
			int pad = 1;

			if (len % 2 == 0)
			{
				tw |= TWO_PADS;
				pad = 2;
			}

			if (off + len < data.length)
				tw |= CONTINUED;

			out.writeShort(len + pad);
			out.writeShort(tw);
			out.write(data, off, len);
			out.write(AcpProtocol.PAD, 0, pad);

			off += len;
		}
		while (off < data.length);
	}

	Object decode(Element e) throws IOException
	{
		switch (e.code)
		{
			case E_NULL:
				return null;

			case E_INTEGER:
				return Long.valueOf(ByteBuffer.wrap(e.data).getLong());

			case E_STRING:
				return new String(e.data, "UTF-8");

			case E_DECIMAL:
				return Double.valueOf(new String(e.data, "ISO-8859-1"));

			case E_JAVA:
				try
				{
					// with the context class loader, so that application classes are found
					return Serialization.getBufferedObject(e.data, Thread.currentThread().getContextClassLoader());
				}
				catch (ClassNotFoundException x)
				{
					throw new IOException(x.toString(), x);
				}

			default:
				return e.data;
		}
	}

	/**
	 * Writes one value, flattened per its description outside Java mode; returns the element
	 * count.
	 */
	int writeValue(DataOutputStream out, StringBuffer trace, Object v, AcpMetaData.Item it, boolean java)
	throws IOException
	{
		if (it == null || it.nested == null || java)
		{
			writePlain(out, trace, v);
			return 1;
		}

		AcpMetaData sub = it.nested;
		int n = 0;

		if (sub.dataClass != null)
		{
			// a bean: one element per property
			for (int i = 0; i < sub.description.size(); i++)
			{
				AcpMetaData.Item p = (AcpMetaData.Item)sub.description.get(i);
				n += writeValue(out, trace, v == null ? null : AcpMetaData.getProperty(v, p.name), p, false);
			}
		}
		else if (v instanceof List)
		{
			List l = (List)v;

			for (int i = 0; i < sub.description.size(); i++)
			{
				AcpMetaData.Item p = (AcpMetaData.Item)sub.description.get(i);
				n += writeValue(out, trace, i < l.size() ? l.get(i) : null, p, false);
			}
		}
		else
		{
			// a single value described by a one-field record
			for (int i = 0; i < sub.description.size(); i++)
			{
				AcpMetaData.Item p = (AcpMetaData.Item)sub.description.get(i);
				n += writeValue(out, trace, i == 0 ? v : null, p, false);
			}
		}

		return n;
	}

	void writePlain(DataOutputStream out, StringBuffer trace, Object v) throws IOException
	{
		append(trace, "item", v);

		if (v == null)
			writeElement(out, E_NULL, new byte[0]);
		else if (v instanceof String)
		{
			if (binary)
				writeElement(out, E_BYTES, ((String)v).getBytes("ISO-8859-1"));
			else
				writeElement(out, E_STRING, ((String)v).getBytes("UTF-8"));
		}
		else if (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte)
			writeElement(out, E_INTEGER, ByteBuffer.allocate(8).putLong(((Number)v).longValue()).array());
		else if (v instanceof Boolean || v instanceof Character)
			writeElement(out, E_STRING, v.toString().getBytes("UTF-8"));
		else if (v instanceof Double || v instanceof Float)
			writeElement(out, E_DECIMAL, v.toString().getBytes("ISO-8859-1"));
		else if (v instanceof byte[])
			writeElement(out, E_BYTES, (byte[])v);
		else
			writeElement(out, E_JAVA, Serialization.getByteBuffer(v));
	}

	/**
	 * Builds the value of one described field from the flat element list.
	 */
	Object build(AcpMetaData.Item it, List flat, int[] pos, Object prev, boolean java)
	throws UnsupportedEncodingException
	{
		if (it == null)
			return pos[0] < flat.size() ? flat.get(pos[0]++) : null;

		if (it.nested == null || java)
		{
			Object v = pos[0] < flat.size() ? flat.get(pos[0]++) : null;
			return AcpMetaData.convert(v, it.type, binary);
		}

		AcpMetaData sub = it.nested;

		if (sub.dataClass != null)
		{
			Object bean = prev;

			try
			{
				Class c = AcpMetaData.loadClass(sub.dataClass);

				if (bean == null || !c.isInstance(bean))
					bean = c.newInstance();
			}
			catch (Exception x)
			{
				IllegalArgumentException ix = new IllegalArgumentException(sub.dataClass);
				ix.initCause(x);
				throw ix;
			}

			for (int i = 0; i < sub.description.size(); i++)
			{
				AcpMetaData.Item p = (AcpMetaData.Item)sub.description.get(i);
				AcpMetaData.setProperty(bean, p.name, build(p, flat, pos, AcpMetaData.getProperty(bean, p.name), false));
			}

			return bean;
		}

		if (sub.description.size() == 1)
			return build((AcpMetaData.Item)sub.description.get(0), flat, pos, prev, false);

		ArrayList l = new ArrayList();

		for (int i = 0; i < sub.description.size(); i++)
			l.add(build((AcpMetaData.Item)sub.description.get(i), flat, pos, null, false));

		return l;
	}

	void trace(String tag, Object v)
	{
		if (traceLevel > 0 && traceWriter != null)
		{
			traceWriter.println("\t<" + tag + ">" + traceText(v) + "</" + tag + ">");
			traceWriter.flush();
		}
	}

	/**
	 * Traces a written element into the buffer and to the trace writer.
	 */
	void append(StringBuffer sb, String tag, Object v)
	{
		if (traceLevel <= 0)
			return;

		if (sb != null)
			sb.append("\t<").append(tag).append('>').append(traceText(v)).append("</").append(tag).append(">\n");

		trace(tag, v);
	}

	static String traceText(Object v)
	{
		if (v instanceof byte[])
			return "[" + ((byte[])v).length + " bytes]";

		return String.valueOf(v);
	}

	String getHandle()
	{
		return handle;
	}
}
