package zenvizo.connector;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.Socket;
import java.rmi.AccessException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionMetaData;
import javax.resource.cci.IndexedRecord;
import javax.resource.cci.Interaction;
import javax.resource.cci.InteractionSpec;
import javax.resource.cci.LocalTransaction;
import javax.resource.cci.Record;
import javax.resource.cci.ResourceWarning;
import javax.resource.cci.ResultSetInfo;

/**
 * Client side of the ACP protocol: one socket to the host and port of an acp:// URL. Each call
 * sends one call frame (18 header items, then the arguments) in Java mode and reads the reply
 * frames up to the first end, last output, last info or error frame.
 * <p>
 * The socket is opened on the first call and again after the server closed it (after a remote
 * exception, or when the connection stayed idle longer than the server's inactivity timeout).
 * </p>
 */
public class AcpConnection implements Connection
{
	/** OS id sent in the call header (never "clu6", which selects the LU6.2 conversation). */
	static final String OS_ID = "java";

	/** Call header flag: Java data description. */
	static final long JAVA_FLAG = 0x2000L;

	String host;
	int port;
	String user;
	String password;
	String objectHandle;

	Socket socket;
	DataInputStream in;
	DataOutputStream out;

	/**
	 * @param url acp://host:port/ followed by anything
	 */
	public AcpConnection(String url, String user, String password)
	{
		if (url == null || !url.startsWith("acp://"))
			throw new IllegalArgumentException(url);

		int start = "acp://".length();
		int slash = url.indexOf('/', start);
		String hp = slash == -1 ? url.substring(start) : url.substring(start, slash);
		int colon = hp.lastIndexOf(':');

		if (colon == -1)
			throw new IllegalArgumentException(url);

		host = hp.substring(0, colon);
		port = Integer.parseInt(hp.substring(colon + 1));
		this.user = user;
		this.password = password;
	}

	/**
	 * The call target of a URL: what follows acp://host:port/.
	 */
	static String getTarget(String url)
	{
		if (url != null && url.startsWith("acp://"))
		{
			int slash = url.indexOf('/', "acp://".length());
			return slash == -1 ? "" : url.substring(slash + 1);
		}

		return url;
	}

	/**
	 * The execution handle of the object that served the last call, as acp://host:port/... (after
	 * a home's ejbCreate, the target of the new object).
	 */
	public String getObjectHandle()
	{
		return objectHandle;
	}

	/**
	 * Calls method on the object at url and returns its result: null for a void method, integers
	 * as Long, booleans as the strings "true"/"false", other values as sent. An exception raised
	 * by the object is thrown again with its class when that class can be loaded here.
	 *
	 * @param types declared parameter types (primitives as int.class...), null for none
	 */
	public synchronized Object execute(String url, String method, Class[] types, Object[] values)
	throws Exception
	{
		AcpRecord call = new AcpRecord(11, AbstractAcpRecord.JAVA);

		call.add(Long.valueOf(osId(OS_ID)));
		call.add(Long.valueOf(JAVA_FLAG));
		call.add(null);                                   // address, filled at send time
		call.add(Long.valueOf(ProcessHandle.current().pid()));
		call.add(user);
		call.add(password);
		call.add(getTarget(url) + "." + signature(method, types));

		for (int i = 0; i < 10; i++)
			call.add("");

		call.add("");

		for (int i = 0; values != null && i < values.length; i++)
			call.add(values[i]);

		boolean reused = socket != null;

		try
		{
			send(call);
			return readReply(true);
		}
		catch (RetryException rx)
		{
			// the server had closed an idle connection before reading the call: send it again
			if (!reused)
				throw remote(rx.getCause());
		}

		try
		{
			send(call);
			return readReply(false);
		}
		catch (RetryException rx)
		{
			throw remote(rx.getCause());
		}
	}

	/**
	 * Opens the connection if needed and writes the call frame.
	 */
	void send(AcpRecord call) throws IOException
	{
		try
		{
			open();
		}
		catch (IOException x)
		{
			throw remote(x);
		}

		call.set(2, address());

		try
		{
			call.writeFrame(out, 0);
		}
		catch (IOException x)
		{
			closeSocket();
			throw new RetryException(x);
		}
	}

	/**
	 * Reads reply frames up to the end of the call.
	 */
	Object readReply(boolean mayRetry) throws Exception
	{
		List results = new ArrayList();
		boolean first = true;
		int lastNext = 0;

		objectHandle = null;

		while (true)
		{
			AcpRecord r = new AcpRecord();

			try
			{
				r.readHeader(in);
				r.readContent(in, 0);
			}
			catch (IOException x)
			{
				closeSocket();

				if (first && mayRetry)
					throw new RetryException(x);

				if (x instanceof EOFException && lastNext == 5)
					return result(results);

				throw remote(x);
			}

			first = false;
			lastNext = r.next;

			if (r.getHandle() != null)
				objectHandle = r.getHandle();

			switch (r.type)
			{
				case 3:
					results.add(frameValue(r, r.size()));
					break;

				case 6:
					results.add(frameValue(r, r.size() - 1));
					return result(results);

				case 5:
					return result(results);

				case 7:
				{
					Object end = r.size() > 2 ? r.get(2) : null;

					// the server closes the socket after an exception, unless its end code is 0
					if (!(end instanceof Number) || ((Number)end).intValue() != 0)
						closeSocket();

					throw rebuild(r.get(0), (String)r.get(1));
				}

				case 12:
				{
					Object code = r.get(0);
					String msg = r.size() > 1 ? (String)r.get(1) : null;
					int c = code instanceof Number ? ((Number)code).intValue() : 0;

					if (c == -8)
						closeSocket();

					if (c == -8 || c == -53)
						throw new AccessException(msg);

					throw new RemoteException(msg);
				}

				case 8:
					if ((r.control & 2) != 0)
					{
						// confirm request: confirm-reply-ok
						AcpRecord ok = new AcpRecord(8, 4);
						ok.add(null);
						ok.writeFrame(out, 0);
						break;
					}

					closeSocket();
					throw new RemoteException("unexpected ACP control " + (r.control & ~AbstractAcpRecord.JAVA));

				default:
					// descriptions and warnings (types 2, 4, 9) carry nothing for the caller
					break;
			}
		}
	}

	static Object frameValue(AbstractAcpRecord r, int n)
	{
		if (n <= 0)
			return null;

		if (n == 1)
			return r.get(0);

		ArrayList l = new ArrayList();

		for (int i = 0; i < n; i++)
			l.add(r.get(i));

		return l;
	}

	static Object result(List results)
	{
		if (results.size() == 0)
			return null;

		if (results.size() == 1)
			return results.get(0);

		return new ArrayList(results);
	}

	/**
	 * Rebuilds a remote exception from "ClassName|message" (or a bare message).
	 */
	static Exception rebuild(Object code, String text)
	{
		if (text == null)
			return new RemoteException("ACP error " + code);

		int bar = text.indexOf('|');
		String cn = bar == -1 ? text : text.substring(0, bar);
		String msg = bar == -1 ? null : text.substring(bar + 1);

		try
		{
			Class c = AcpMetaData.loadClass(cn);

			if (Exception.class.isAssignableFrom(c))
			{
				Exception x = instantiate(c, msg);

				if (x != null)
					return x;
			}
		}
		catch (Throwable t)
		{
		}

		return new RemoteException(text);
	}

	static Exception instantiate(Class c, String msg) throws Exception
	{
		Constructor[] ct = c.getConstructors();

		if (msg == null)
		{
			for (int i = 0; i < ct.length; i++)
				if (ct[i].getParameterTypes().length == 0)
					return (Exception)ct[i].newInstance();
		}

		// a constructor taking only Strings: the message first (MissingResourceException...)
		for (int n = 1; n <= 3; n++)
		{
			for (int i = 0; i < ct.length; i++)
			{
				Class[] pt = ct[i].getParameterTypes();

				if (pt.length != n)
					continue;

				boolean strings = true;

				for (int j = 0; j < n; j++)
					strings &= pt[j] == String.class;

				if (!strings)
					continue;

				Object[] args = new Object[n];
				args[0] = msg;

				for (int j = 1; j < n; j++)
					args[j] = "";

				return (Exception)ct[i].newInstance(args);
			}
		}

		return null;
	}

	static RemoteException remote(Throwable x)
	{
		if (x instanceof RemoteException)
			return (RemoteException)x;

		return new RemoteException(x.toString(), x);
	}

	/**
	 * "name(type,type)": full names, arrays as component[] per dimension, primitives by name.
	 */
	static String signature(String method, Class[] types)
	{
		StringBuffer sb = new StringBuffer(method).append('(');

		for (int i = 0; types != null && i < types.length; i++)
		{
			if (i > 0)
				sb.append(',');

			Class c = types[i];
			int dim = 0;

			while (c.isArray())
			{
				c = c.getComponentType();
				dim++;
			}

			sb.append(c.getName());

			for (int j = 0; j < dim; j++)
				sb.append("[]");
		}

		return sb.append(')').toString();
	}

	/**
	 * Four characters, each (char - '0') in one byte, big-endian.
	 */
	static long osId(String os)
	{
		long v = 0;

		for (int i = 0; i < 4; i++)
			v = (v << 8) | ((os.charAt(i) - '0') & 0xFF);

		return v;
	}

	/**
	 * The local IPv4 address as 8 hex digits, or empty.
	 */
	String address()
	{
		InetAddress a = socket.getLocalAddress();

		if (!(a instanceof Inet4Address))
			return "";

		byte[] b = a.getAddress();
		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < 4; i++)
		{
			String h = Integer.toHexString(b[i] & 0xFF).toUpperCase();

			if (h.length() == 1)
				sb.append('0');

			sb.append(h);
		}

		return sb.toString();
	}

	/**
	 * Connects and reads the six-byte signature.
	 */
	void open() throws IOException
	{
		if (socket != null)
			return;

		Socket s = new Socket(host, port);

		try
		{
			s.setTcpNoDelay(true);
			DataInputStream i = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			byte[] sign = new byte[6];
			i.readFully(sign);

			if (sign[3] != '2' || sign[4] != '0' || sign[5] != 0x7F)
				throw new IOException("not an ACP server: " + host + ":" + port);

			in = i;
			out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
			socket = s;
		}
		catch (IOException x)
		{
			s.close();
			throw x;
		}
	}

	void closeSocket()
	{
		if (socket == null)
			return;

		try
		{
			socket.close();
		}
		catch (IOException x)
		{
		}

		socket = null;
		in = null;
		out = null;
	}

	/**
	 * An I/O failure on the first reply frame of a reused connection.
	 */
	static class RetryException extends IOException
	{
		RetryException(IOException cause)
		{
			super(cause.toString());
			initCause(cause);
		}
	}

	// -------------------------------------------------------------------------- CCI

	public Interaction createInteraction()
	{
		return new AcpInteraction(this);
	}

	public LocalTransaction getLocalTransaction() throws ResourceException
	{
		throw new NotSupportedException("ACP local transaction");
	}

	public ConnectionMetaData getMetaData() throws ResourceException
	{
		throw new NotSupportedException("ACP connection metadata");
	}

	public ResultSetInfo getResultSetInfo() throws ResourceException
	{
		throw new NotSupportedException("ACP result sets");
	}

	/**
	 * Ends the conversation with an end frame and closes the socket.
	 */
	public synchronized void close()
	{
		if (socket == null)
			return;

		try
		{
			AcpRecord end = new AcpRecord(5, 0);
			end.add(Integer.valueOf(0));
			end.writeFrame(out, 0);
		}
		catch (IOException x)
		{
		}

		closeSocket();
	}

	/**
	 * Interaction over an AcpConnection. The input record holds the URL, the method name, the
	 * Class[] of the parameter types and the Object[] of the arguments; the output gets the
	 * result.
	 */
	static class AcpInteraction implements Interaction
	{
		AcpConnection connection;

		AcpInteraction(AcpConnection c)
		{
			connection = c;
		}

		public void close()
		{
		}

		public Connection getConnection()
		{
			return connection;
		}

		public boolean execute(InteractionSpec spec, Record input, Record output) throws ResourceException
		{
			Object res = call(input);
			IndexedRecord o = (IndexedRecord)output;
			o.clear();
			o.add(res);
			return true;
		}

		public Record execute(InteractionSpec spec, Record input) throws ResourceException
		{
			AcpRecord o = new AcpRecord("result");
			o.add(call(input));
			return o;
		}

		Object call(Record input) throws ResourceException
		{
			IndexedRecord r = (IndexedRecord)input;

			try
			{
				return connection.execute((String)r.get(0), (String)r.get(1), (Class[])r.get(2), (Object[])r.get(3));
			}
			catch (ResourceException x)
			{
				throw x;
			}
			catch (Exception x)
			{
				ResourceException rx = new ResourceException(x.toString());
				rx.setLinkedException(x);
				throw rx;
			}
		}

		public ResourceWarning getWarnings()
		{
			return null;
		}

		public void clearWarnings()
		{
		}
	}
}
