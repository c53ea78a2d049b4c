/*
 * Starts an HSQLDB server on a thread that serves up to ten comma-separated databases from one
 * directory, and shuts them down in close(). run() resolves the directory and creates a plain or
 * web server depending on mode. It registers each database in its own slot and starts the server.
 * If defrag is set and defragMode is DEFRAG_ON_START, it then defragments each database over JDBC.
 * close() connects to each database again and can write an SQL script backup, defragmenting when
 * defragMode is DEFRAG_ON_STOP. It then executes shutdownMode as a statement and stops the server.
 * Configuration must be set before start().
 */
package zenvizo.server;

import java.io.File;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import zenvizo.util.ClassVersion;
import zenvizo.util.StringParser;

import org.hsqldb.WebServer;

@ClassVersion(date = "18/12/2008", reason = "added defragMode, shutdownMode parameters")
public class HsqldbLauncher extends Thread
{
	private org.hsqldb.Server server;

	int port = 4002;

	String database = "ZenvizoRepository";

	String directory;

	/**
	 * Only "webserver" (in any case) selects the HSQLDB WebServer; any other value gives the plain
	 * server.
	 */
	String mode = "server";

	/**
	 * Compared exactly with "DEFRAG_ON_START" and "DEFRAG_ON_STOP"; other values, such as this
	 * default, never defragment, and both paths also need defrag to be true.
	 */
	String defragMode = "NONE";

	/**
	 * Executed verbatim as the last SQL statement for each database in close().
	 */
	String shutdownMode = "SHUTDOWN";
	
	String user = "sa";

	String password = "";

	boolean silent = true;

	boolean trace = false;

	boolean backup = true;

	boolean defrag = false;

	public void setPort(int p)
	{
		port = p;
	}

	public int getPort()
	{
		return port;
	}

	public void setDirectory(String s)
	{
		directory = s;
	}

	public String getDirectory()
	{
		return directory;
	}

	public void setDatabase(String s)
	{
		database = s;
	}

	public String getDatabase()
	{
		return database;
	}

	public void setMode(String s)
	{
		mode = s;
	}

	public String getMode()
	{
		return mode;
	}

	public void setShutdownmode(String s)
	{
		shutdownMode = s;
	}

	public String getShutdownmode()
	{
		return shutdownMode;
	}

	public void setDefragmode(String s)
	{
		defragMode = s;
	}

	public String getDefragmode()
	{
		return defragMode;
	}

	public void setUser(String s)
	{
		user = s;
	}

	/**
	 * Get user
	 */
	public String getUser()
	{
		return user;
	}

	public void setPassword(String s)
	{
		password = s;
	}

	public String getPassword()
	{
		return password;
	}

	public void setSilent(boolean b)
	{
		silent = b;
	}

	public boolean getSilent()
	{
		return silent;
	}

	public void setTrace(boolean b)
	{
		trace = b;
	}

	public boolean getTrace()
	{
		return trace;
	}

	public void setBackup(boolean b)
	{
		backup = b;
	}

	public boolean getBackup()
	{
		return backup;
	}

	public void setDefrag(boolean b)
	{
		defrag = b;
	}

	public boolean getDefrag()
	{
		return defrag;
	}

	transient boolean runstart = true;

	public void run()
	{
		String base = "";
		String url = "jdbc:hsqldb:hsql://localhost:" + port + "/";

		// Base directory, ending in a separator unless it is empty. It is directory if set, with
		// '/' turned into the platform separator; else <zenvizo.base>/db/hsql/; else empty, so
		// paths are relative to the working directory. Example on Windows: "data/db" gives
		// "data\db\".
		if (directory == null || directory.length() == 0)
		{
			if ( (base = System.getProperty("zenvizo.base")) != null)
			{
				if (!base.endsWith(File.separator))
					base += File.separator;
				base += "db" + File.separator + "hsql" + File.separator;
			}
			else
			{
				base = "";
			}
		}
		else
		{
			base = directory.replace('/', File.separatorChar);
			if (!base.endsWith(File.separator))
				base += File.separator;
		}

		long t = System.currentTimeMillis();

		if ("webserver".equalsIgnoreCase(mode))
		{
			server = new WebServer();
		}
		else
		{
			server = new org.hsqldb.Server();
		}
		// Keeps the server from calling System.exit when it shuts down, so stopping it leaves the
		// JVM running.
		server.setNoSystemExit(true);
		server.setPort(port);
		server.setSilent(silent);
		server.setTrace(trace);

		String b;
		StringParser sp = new StringParser(database, ",");
		// Each name takes the next server slot: "a,b" maps slot 0 to base+"a" named "a" and slot 1
		// to base+"b" named "b". Names past the tenth are ignored.
		for (int i = 0; i < 10 && sp.hasMoreTokens(); i++)
		{
			b = sp.nextToken();
			server.setDatabasePath(i, base + b);
			server.setDatabaseName(i, b);
		}
		server.setErrWriter(new PrintWriter(System.err, true));
		server.start();

		// Re-initialises the parser on the same list so the defrag pass walks the names from the
		// first again.
		sp.init(database, ",");
		if (defrag && "DEFRAG_ON_START".equals(defragMode))
		{
			System.err.println("==> optimizing HSQL databases");
			for (int i = 0; i < 10 && sp.hasMoreTokens(); i++)
			{
				b = sp.nextToken();
				try
				{
					// Each defrag opens its own connection through the server just started and
					// closes it in finally; a failure is printed and the next database is tried.
					Connection conn = DriverManager.getConnection(url + b, user, password);
					try
					{
						Statement stmt = conn.createStatement();
						long dt = System.currentTimeMillis();
						stmt.execute("CHECKPOINT DEFRAG");
						System.err.println("HSQL database " + b + " defragged in " + (System.currentTimeMillis() - dt) + " ms");
					}
					finally
					{
						conn.close();
					}
				}
				catch (Throwable th)
				{
					th.printStackTrace();
				}
			}
		}

		System.err.println("SERVER STARTED IN " + (System.currentTimeMillis() - t));
	}

	public String getMessage()
	{
		if (server == null)
			return "???";

		String host = "localhost";
		try
		{
			host = InetAddress.getLocalHost().getHostName();
		}
		catch (Exception e)
		{
		}
		// With the defaults this gives "<product> <version> launched
		// jdbc:hsqldb:<protocol>://<host>:4002/ZenvizoRepository", with the protocol lowercased
		// and the host falling back to "localhost".
		StringBuffer sb = new StringBuffer(server.getProductName());
		sb.append(" ").append(server.getProductVersion());
		sb.append(" launched jdbc:hsqldb:");
		sb.append(server.getProtocol().toLowerCase()).append("://");
		sb.append(host).append(":").append(server.getPort());
		sb.append("/").append(database);
		return sb.toString();
	}

	public void close()
	{
		String url = "jdbc:hsqldb:hsql://localhost:" + port + "/";
		try
		{
			Class.forName("org.hsqldb.jdbcDriver").newInstance();
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}

		// Backup scripts go to <zenvizo.base>/backup/, or ./backup/ without the property,
		// regardless of directory.
		String dir = System.getProperty("zenvizo.base");
		if (dir == null)
			dir = ".";
		dir += File.separator + "backup" + File.separator;

		String b;
		StringParser sp = new StringParser(database, ",");
		// Same ten-name limit as run(), so only databases the server registered are shut down.
		for (int i = 0; i < 10 && sp.hasMoreTokens(); i++)
		{
			b = sp.nextToken();
			System.err.println("==> shuting down HSQL database " + b);
			Connection conn = null;
			try
			{
				conn = DriverManager.getConnection(url + b, user, password);
				Statement stmt = conn.createStatement();
				if (backup)
				{
					File backup = new File(dir, b + ".sql");
					// An existing script becomes <name>.bak, so one previous backup survives the
					// new SCRIPT.
					if (backup.exists() && backup.isFile())
					{
						backup.renameTo(new File(dir, b + ".bak"));
					}
					stmt.execute("SCRIPT '" + dir + b + ".sql'");
					System.err.println("HSQL database " + b + " backup in " + dir + b + ".sql");
				}
				if (defrag && "DEFRAG_ON_STOP".equals(defragMode))
				{
					long t = System.currentTimeMillis();
					stmt.execute("CHECKPOINT DEFRAG");
					System.err.println("HSQL database " + b + " defragged in " + (System.currentTimeMillis() - t) + " ms");
				}
				// On any failure in this block the catch prints it, closes the connection if one
				// was opened and goes on to the next database.
				stmt.execute(shutdownMode);
				conn.close();
			}
			catch (Throwable t)
			{
				t.printStackTrace();
				try
				{
					if (conn != null)
						conn.close();
				}
				catch (Throwable th)
				{
				}
			}
		}

		try
		{
			// Stopped only after all databases have been handled; a failure is only printed.
			server.stop();
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
	}

	/**
	 * Flags are -P port, -b database list, -d directory, -u user and -p password, each taking the
	 * next argument unless it is the last; -v alone turns silent off. Flags are case-sensitive, so
	 * -P and -p differ. Example: "-P 4100 -d /srv/hsql -v".
	 */
	private void getOpts(String[] args)
	{
		for (int i = 0; i < args.length; i++)
		{
			if ("-P".equals(args[i]) && i < (args.length - 1))
			{
				port = Integer.parseInt(args[++i]);
			}
			else if ("-b".equals(args[i]) && i < (args.length - 1))
			{
				database = args[++i];
			}
			else if ("-d".equals(args[i]) && i < (args.length - 1))
			{
				directory = args[++i];
			}
			else if ("-u".equals(args[i]) && i < (args.length - 1))
			{
				user = args[++i];
			}
			else if ("-p".equals(args[i]) && i < (args.length - 1))
			{
				password = args[++i];
			}
			else if ("-v".equals(args[i]))
			{
				silent = false;
			}
		}
	}

	public static final void main(String[] args) throws Exception
	{
		HsqldbLauncher hsql = new HsqldbLauncher();
		hsql.setDaemon(false);
		hsql.getOpts(args);
		hsql.start();
	}
}
