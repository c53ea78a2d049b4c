/*
 * Listens on a configured port and starts one AcpExecution thread per accepted socket, grouped
 * under "ACP <port>". setServerConfig must be called before the thread starts, because run reads
 * the port, backlog, bind address, inactivity timeout and signature it sets. stopServer sets
 * closed and closes the listening socket; the failing accept then ends the loop, which logs a stop
 * rather than an error.
 */
package zenvizo.server;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;

import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.runtime.ServerConfig;
import zenvizo.util.LogRecord;

public class AcpServer extends Thread implements Server
{
	/**
	 * Parallel to signVal: the configured name at index j selects signVal[j].
	 */
	public static final String[] signName = {"APL", "ADM", "CUS", "EAM", "JBP"};

	static final String[] signVal = {"APL20\177", "ADM20\177", "CUS20\177", "EAM20\177", "JBP20\177"};

	Manager manager;
	ServerConfig serverConfig;
	PrintWriter logWriter;
	LogRecord logRecord;
	ServerSocket rendezVous = null;
	int portNumber = 0;
	int innactivity = 120;
	int backlog = 50;
	InetAddress bindAddr = null;
	boolean closed = false;
	/**
	 * Static, so numbering is shared by all AcpServer instances; it wraps to 0 at
	 * Integer.MAX_VALUE.
	 */
	static int threadCount = 0;
	String signature;

	AcpServer()
	{
		setDaemon(true);
	}

	public void setServerConfig(Manager mgr, ServerConfig conf)
	{
		manager = mgr;
		serverConfig = conf;
		logWriter = manager.getLogWriter();
		logRecord = manager.getLogRecord();
		ConfigProperty[] cp = serverConfig.getConfigProperty();

		try
		{
			String addr;
			Object val;

			// The first malformed value, such as a non-numeric backlog, aborts the rest of the
			// loop and logs an init error; values already read are kept and later ones keep their
			// defaults.
			for (int i = 0; i < cp.length; i++)
			{
				if ("portNumber".equals(cp[i].getConfigPropertyName()))
				{
					portNumber = Integer.parseInt((String)cp[i].getConfigPropertyValue());
				}
				else if ("innactivityTimeout".equals(cp[i].getConfigPropertyName()))
				{
					innactivity = Integer.parseInt((String)cp[i].getConfigPropertyValue());
				}
				else if ("bindAddress".equals(cp[i].getConfigPropertyName()))
				{
					addr = (String)cp[i].getConfigPropertyValue();

					// Empty or "*" leaves bindAddr null, so the socket listens on all local
					// addresses.
					if (addr != null && addr.length() != 0 && !"*".equals(addr))
					{
						bindAddr = InetAddress.getByName(addr);
					}
				}
				else if ("backlog".equals(cp[i].getConfigPropertyName()))
				{
					backlog = Integer.parseInt((String)cp[i].getConfigPropertyValue());
				}
				else if ("signature".equals(cp[i].getConfigPropertyName()))
				{
					val = cp[i].getConfigPropertyValue();

					// An unknown name leaves the signature as it was, null by default.
					for (int j = 0; j < signName.length; j++)
					{
						if (signName[j].equals(val))
						{
							signature = signVal[j];
							break;
						}
					}
				}
			}
		}
		catch (Exception pnx)
		{
			if (logRecord.fill("error", "adapter.init-error"))
			{
				logRecord.addField("type", "acp");
				logRecord.addField("port", Integer.toString(portNumber));
				logRecord.setError(pnx);
				logWriter.print(logRecord);
				logWriter.flush();
			}
		}
	}

	public void run()
	{
		try
		{
			// With portNumber 0 the system picks a port, but the logs and getUrl still show 0.
			rendezVous = new ServerSocket(portNumber, backlog, bindAddr);

			if (logRecord.fill("start", "adapter.ready"))
			{
				logRecord.addField("type", "acp");
				logRecord.addField("port", Integer.toString(portNumber));
				logRecord.addField("innactivity", Integer.toString(innactivity));
				logRecord.addField("listen-backlog", Integer.toString(backlog));

				if (bindAddr == null)
				{
					logRecord.addField("bind-address", "INADDR_ANY");
				}
				else
				{
					logRecord.addField("bind-address", bindAddr.toString());
				}

				logWriter.print(logRecord);
				logWriter.flush();
			}
		}
		catch (IOException ex)
		{
			if (logRecord.fill("error", "adapter.init-error"))
			{
				logRecord.addField("type", "acp");
				logRecord.addField("port", Integer.toString(portNumber));
				logRecord.setError(ex);
				logWriter.print(logRecord);
				logWriter.flush();
			}

			System.err.println(ex.toString());
			return;
		}

		AcpExecution sess = null;
		Thread th;
		StringBuffer gn = new StringBuffer("ACP");

		gn.append(' ').append(Integer.toString(portNumber));

		ThreadGroup mainGroup = new ThreadGroup(gn.toString());

		while (true)
		{
			try
			{
				// Each connection gets a fresh execution configured before its thread starts.
				sess = new AcpExecution();
				sess.setInnactivity(innactivity);
				sess.setSocket(rendezVous.accept());
				sess.setSignature(signature);

				th = new Thread(mainGroup, sess);

				if (threadCount == Integer.MAX_VALUE)
				{
					threadCount = 0;
				}

				th.setName("ACP-" + threadCount++);
				th.start();

				th = null;
				sess = null;
			}
			catch (IOException ex)
			{
				// Both cases end the accept loop; only a failure that was not a requested stop
				// closes the socket here.
				if (closed)
				{
					if (logRecord.fill("stop", "adapter.stop"))
					{
						logRecord.addField("type", "acp");
						logRecord.addField("port", Integer.toString(portNumber));
						logWriter.print(logRecord);
						logWriter.flush();
					}
				}
				else
				{
					if (logRecord.fill("error", "adapter.error"))
					{
						logRecord.addField("type", "acp");
						logRecord.addField("port", Integer.toString(portNumber));
						logRecord.setError(ex);
						logWriter.print(logRecord);
						logWriter.flush();
					}

					try
					{
						rendezVous.close();
					}
					catch (IOException x) {}
				}

				break;
			}
		}
	}

	public synchronized void stopServer()
	{
		closed = true;

		if(System.getProperty("java.vendor").startsWith("Hewlett-Packard"))
		{
			// The listening socket is left open on HP virtual machines
			return;
		}

		try
		{
			// If stopServer runs before run has bound, rendezVous is null and the exception is
			// swallowed.
			rendezVous.close();
		}
		catch (Exception x) {}
	}

	public String getUrl()
	{
		StringBuffer sb = new StringBuffer("acp://");

		String host = null;

		try
		{
			host = (String) AccessController.doPrivileged(
			           new PrivilegedExceptionAction()
			{
				public Object run()
				throws Exception
				{
					InetAddress addr = InetAddress.getLocalHost();
					return addr.getHostName();
				}
			}
			        );
		}
		catch (Exception ex)
		{
			host = "localhost";
		}

		sb.append(host);
		sb.append(':').append(Integer.toString(portNumber)).append('/');

		return sb.toString();
	}
}
