/*
 * Runs an embedded H2 database server on its own thread and later shuts it down. run() builds the
 * base directory <zenvizo.base>/db/h2 and starts a TCP server there on port. If startWebServer is
 * set, it also starts an H2 web console on webPort. close() reaches each comma-separated name in
 * database over JDBC on the local TCP port. For each one it can write an SQL script backup and
 * defragment it, then issues SHUTDOWN, and at the end it stops both servers. Setters must be
 * called before start(), and close() relies on the server field set by run().
 */
package zenvizo.server;

import java.io.File;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import zenvizo.util.StringParser;

public class H2Launcher extends Thread
{
    private org.h2.tools.Server server;

    private org.h2.tools.Server webServer;

    /**
     * Default TCP port, used by run() to listen and by close() to connect; main() can override it
     * with -P.
     */
    int port = 4012;

    /**
     * Comma-separated database names; close() handles each in order, and getMessage() shows the
     * whole string.
     */
    String database = "h2";

    boolean startWebServer;

    int webPort;
    
    String user = "sa";    

    String password = "";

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

    public void setDatabase(String s)
    {
	database = s;
    }

    public String getDatabase()
    {
	return database;
    }

    public void setStartWebServer(boolean how)
    {
	startWebServer = how;
    }

    public boolean getStartWebServer()
    {
	return startWebServer;
    }

    public void setWebPort(int p)
    {
	webPort = p;
    }

    public int getWebPort()
    {
	return webPort;
    }

    public void setUser(String s)
    {
	user = s;
    }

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
	long t = System.currentTimeMillis();
	StringBuilder sb = new StringBuilder(new File(System.getProperty("zenvizo.base")).getAbsolutePath());
	sb.append(File.separatorChar).append("db");
	sb.append(File.separatorChar).append("h2");
	try
	{
	    // The web console is created here but only started after the TCP server, so a failed TCP
	    // start leaves it unstarted.
	    if (startWebServer)
	    {
		String[] args = new String[5];
		args[0] = "-baseDir";
		args[1] = sb.toString();
		args[2] = "-web";
		args[3] = "-webPort";
		args[4] = Integer.toString(webPort);
		webServer = org.h2.tools.Server.createWebServer(args);
	    }
	    String[] args = new String[6];
	    args[0] = "-baseDir";
	    args[1] = sb.toString();
	    args[2] = "-tcp";
	    args[3] = "-tcpPort";
	    args[4] = "" + port;
	    // -tcpAllowOthers lets hosts other than the local one connect to the TCP port.
	    args[5] = "-tcpAllowOthers";
	    server = org.h2.tools.Server.createTcpServer(args);
	    server.start();
	    if (webServer != null)
		webServer.start();
	}
	catch (Exception e)
	{
	    // Any start failure is printed and the thread ends without the timing line; server may
	    // then be null, so getMessage() answers "???".
	    e.printStackTrace();
	    return;
	}
	System.err.println("H2 SERVER STARTED IN " + (System.currentTimeMillis() - t));
    }

    /**
     * With the defaults this gives " launched jdbc:h2:<host>:4012/h2"; the host name falls back to
     * "localhost" if it cannot be resolved.
     */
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
	StringBuffer sb = new StringBuffer();
	sb.append(" launched jdbc:h2:");
	sb.append(host).append(":").append(port);
	sb.append("/").append(database);
	return sb.toString();
    }

    public void close()
    {
	String url = "jdbc:h2:tcp://localhost:" + port + "/";
	try
	{
	    Class.forName("org.h2.Driver").newInstance();
	}
	catch (Throwable t)
	{
	    t.printStackTrace();
	}

	// Backups go to <zenvizo.base>/backup/, or ./backup/ when the property is unset.
	String dir = System.getProperty("zenvizo.base");
	if (dir == null)
	    dir = ".";
	dir += File.separator + "backup" + File.separator;

	String b;
	StringParser sp = new StringParser(database, ",");
	int i = 0;
	while (sp.hasMoreTokens())
	{
	    b = sp.nextToken();
	    System.err.println("==> shuting down H2 database " + b);
	    Connection conn = null;
	    try
	    {
		conn = DriverManager.getConnection(url+b, user, password);
		Statement stmt = conn.createStatement();
		if (backup)
		{
		    // The previous script is renamed to <name>.bak before a new one is written, so one
		    // older backup is kept.
		    File backup = new File(dir, b+".sql");
		    if (backup.exists() &&
			backup.isFile())
		    {
			backup.renameTo(new File(dir, b+".bak"));
		    }
		    stmt.execute("SCRIPT '"+dir+b+".sql'");
		    System.err.println("H2 database "+b+" backup in "+dir+b+".sql");
		}
		if (defrag)
		{
		    long t = System.currentTimeMillis();
		    stmt.execute("CHECKPOINT DEFRAG");
		    System.err.println("H2 database "+b+" defrag in "+
				       (System.currentTimeMillis()-t)+" ms");
		}
		// A failure here or in an earlier step is printed and the loop moves on to the next name;
		// the finally block closes any open connection.
		stmt.execute("SHUTDOWN");
		conn.close();
	    }
	    catch (Throwable t)
	    {
		t.printStackTrace();
	    }
	    finally
	    {
		if (conn != null)
		{
		    try
		    {
			conn.close();
		    }
		    catch (Throwable t)
		    {
		    }
		}
	    }
	    i++;
	}
	
	try
	{
	    // Servers are stopped only after every database has been shut down; each stop failure is
	    // printed and does not prevent the other stop.
	    if (webServer != null)
		webServer.stop();
	} catch (Throwable t)
	{
	    t.printStackTrace();
	}

	try
	{
	    server.stop();
	} catch (Throwable t)
	{
	    t.printStackTrace();
	}
    }

    /**
     * Reads -P <port> and -b <databases>; a flag in last position has no value and is ignored, as
     * are unknown arguments. Example: "-P 5000 -b a,b" sets port 5000 and database "a,b". A
     * non-numeric port makes Integer.parseInt throw out of main().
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
	}
    }

    public static final void main(String[] args) throws Exception
    {
	H2Launcher h2 = new H2Launcher();
	h2.setDaemon(false);
	h2.getOpts(args);
	h2.start();
    }
}
