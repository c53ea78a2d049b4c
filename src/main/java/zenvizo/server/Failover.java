/*
 * Holds one socket connection to a failover peer as a daemon thread, keeping its own clone of the
 * peer description as target. sendMessage writes a text message and, when asked, blocks for a
 * single reply of at most ackto milliseconds before restoring an unlimited timeout. stopFailover
 * clears the serve flag, and closeConnection closes and nulls the socket. Logging goes to the
 * acceptor's output stream only when debug is on; messages starting with "HB" are logged only
 * under fine debug.
 */
package zenvizo.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.Date;

import zenvizo.server.deploy.runtime.FailoverServer;

public class Failover extends Thread
{
    /**
     * Shared by all instances; SimpleDateFormat is not thread-safe, so logTime synchronizes on it.
     */
    static SimpleDateFormat logDate = new SimpleDateFormat("HH:mm:ss:SSS");

    FailoverAccept accept;
    Socket socket;
    InputStream is;
    OutputStream os;
    boolean serve = true;
    /**
     * Each reply comes from a single read into this buffer, so at most 4096 bytes are returned per
     * call.
     */
    byte[] buff = new byte[4096];
    protected FailoverServer target;
    /**
     * Reply timeout in milliseconds, 10000 being 10 seconds.
     */
    protected int ackto = 10000;
    byte[] OK = "OK".getBytes();
    byte[] BYE = "BYE".getBytes();
    byte[] STOP = "STOP".getBytes();
    String className;

    public Failover(FailoverAccept fa, Socket socket, FailoverServer fe, String name) throws IOException
    {
        this.accept = fa;
        this.socket = socket;
        // A clone is kept rather than the passed instance.
        this.target = (FailoverServer)fe.clone();

        is = socket.getInputStream();
        os = socket.getOutputStream();

        // A daemon thread does not keep the JVM running on its own.
        setDaemon(true);
        setName(name);
        className = name;

    }

    public Failover(FailoverAccept fa, Socket socket, FailoverServer fe) throws IOException
    {
        this.accept = fa;
        this.socket = socket;
        this.target = (FailoverServer)fe.clone();

        is = socket.getInputStream();
        os = socket.getOutputStream();

        setDaemon(true);
        setName("Failover");
        className = "Failover";
    }

    public void stopFailover()
    {
        log("stop");
        serve = false;
    }

    public void closeConnection()
    {
        try
        {
            socket.close();
            // Nulling the socket lets finalize report "null" for a closed connection.
            socket = null;
        }
        catch (Exception ignore)
        {
        }
    }

    public FailoverServer getTarget()
    {
        return target;
    }

    protected String sendMessage(String msg) throws IOException, SocketTimeoutException
    {
        return sendMessage(msg, true);
    }

    protected String sendMessage(String msg, boolean read) throws IOException, SocketTimeoutException
    {
        // For example, "HB" heartbeats are silent unless fine debug is set, while "STOP" is always
        // logged under debug.
        if (accept.getConfig().getFineDebug() || !msg.startsWith("HB"))
            log("snd [" + msg + "] to " + target + (read ? "" : " (no answer)"));

        os.write(msg.getBytes());
        os.flush();

        if (!read)
            return null;

        // The timeout applies only to the reply read; a silent peer makes read throw
        // SocketTimeoutException after ackto.
        socket.setSoTimeout(ackto);

        int len = is.read(buff);
        // End of stream (-1) and an empty read are both treated as a lost connection.
        if (len == -1 || len == 0)
            throw new IOException("lost connection");

        // Bytes are decoded with the platform default charset, as getBytes encoded them.
        String s = new String(buff, 0, len);
        if (accept.getConfig().getFineDebug() || !msg.startsWith("HB"))
            log("rcv [" + s + "]");

        // Restores the blocking, unlimited read timeout once a reply has arrived.
        socket.setSoTimeout(0);
        return s;
    }

    static String logTime()
    {
        synchronized (logDate)
        {
            return logDate.format(new Date());
        }
    }

    protected void log(String msg)
    {
        if (accept.getConfig().getDebug())
            accept.out.println("--> " + getName() + " [" + logTime() + "] " + msg);
    }

    protected void log(String msg, Exception ex)
    {
        if (accept.getConfig().getDebug())
        {
            accept.out.println("--> " + getName() + " [" + logTime() + "] " + msg);
            ex.printStackTrace(accept.out);
        }
    }

    @Override
    public void finalize()
    {
        // Prints the socket's hash, or "null" after closeConnection, so finalized instances can be
        // matched to connections.
        if (accept.getConfig().getDebug())
            accept.out.println("FO.finalize " + className + " " + hashCode() + " : socket=" + (socket == null ? "null" : ("" + socket.hashCode())));
    }
}
