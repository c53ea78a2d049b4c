package zenvizo.server.log;

import java.io.BufferedOutputStream;
import java.net.Socket;
import java.util.StringTokenizer;

/**
 * Sends log records through a socket to a client program, prefixed by a
 * numeric code.
 *
 * The API log lets you set up tokens to select the fields of any given
 * log entry you would like to send to the API client.
 */
public class ApiLog extends AbstractLog implements LogMessageListener
{

    String host;
    int port;
    Socket sock;
    BufferedOutputStream output;
    String startTokens[], endTokens[];
    int code = 987;

    /**
     * Set the name of the host where the API client is waiting
     *
     * @param v the host name
     */
    public synchronized void setHost(String v)
    {
        host = v;
        if (port > 0)
        {
            sock = openSocket();
        }
    }

    /**
     * Set the port number the client listens on
     *
     * @param v the host port
     */
    public synchronized void setPort(int v)
    {
        port = v;
        if (host != null)
        {
            sock = openSocket();
        }
    }

    /**
     * Set the numeric prefix code to be written before the log record.
     * Values below 500 are ignored.
     * 
     * @param i the numeric code
     */
    public synchronized void setCode(int i)
    {
        if (i < 500)
        {
            return;
        }
        code = i;
    }

    /**
     * Set the name of the fields that this log should send
     * 
     * @param what the list of fields, separated by blanks
     */
    public void setToken(String what)
    {
        StringTokenizer st = new StringTokenizer(what);
        startTokens = new String[st.countTokens()];
        endTokens = new String[st.countTokens()];
        int i = 0;
        while (st.hasMoreTokens())
        {
            String s = st.nextToken();
            startTokens[i] = "<" + s + ">";
            endTokens[i] = "</" + s + ">";
            i++;
        }
    }

    /**
     * Send the record to the other side of the socket
     * 
     * @param lme the message event
     */
    @Override
    public synchronized void logMessage(LogMessageEvent lme)
    {
        if (sock == null)
        {
            return;
        }
        LogEvent record = lme.getRecord();
        if (record == null)
        {
            close();
            return;
        }
        if (checkFilters(record) == false)
        {
            return;
        }
        StringBuffer sb = new StringBuffer(Integer.toString(code));
        sb.append(' ');
        if (startTokens == null)
        {
            sb.append(record);
        }
        else
        {
            sb.append(format(record.toString()));
        }
        try
        {
            output.write(sb.toString().getBytes());
            output.flush();
        }
        catch (Exception x)
        {
            x.printStackTrace();
            close();
        }
    }

    @Override
    public synchronized void stop()
    {
        close();
    }

    @Override
    public synchronized boolean isStopped()
    {
        return sock == null;
    }

    @Override
    public synchronized void start()
    {
        sock = openSocket();
    }

    synchronized void close()
    {
        try
        {
            sock.close();
        }
        catch (Exception x)
        {
        }
        sock = null;
    }

    private Socket openSocket()
    {
        close();
        try
        {
            Socket sock = new Socket(host, port);
            output = new BufferedOutputStream(sock.getOutputStream());
            return sock;
        }
        catch (Exception x)
        {
            x.printStackTrace(); //--> Server console
        }
        return null;
    }

    private String format(String record)
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < startTokens.length; i++)
        {
            if (i > 0)
            {
                sb.append(' ');
            }
            int start = record.indexOf(startTokens[i]);
            // If a field is not found, skip the field and try to find on the next one
            if (start >= 0)
            {
                start += startTokens[i].length();
                int end = record.indexOf(endTokens[i]);
                if (end >= 0)
                {
                    sb.append(record.substring(start, end));
                }
            }
            
        }
        return sb.toString();
    }
}
