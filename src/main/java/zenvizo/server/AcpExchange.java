/*
 * Carries ACP calls over one client socket, adding socket setup, timeouts, execution-id creation
 * and optional tracing to the inherited exchange. initiateSession must be called first: it binds
 * the socket, opens buffered data streams and sends the signature. initiateService then waits for
 * a service request under the inactivity timeout. Meta-data lookups go to the execution context's
 * runtime server object. When a tracer is set, every object read or written is also traced as XML.
 */
package zenvizo.server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;

import javax.transaction.NotSupportedException;

import zenvizo.convert.JavaXML;
import zenvizo.server.deploy.Service;
import zenvizo.server.log.ExecutionTrace;
import zenvizo.server.log.ServerTrace;

/**
 * ACP exchange over one socket. A trace buffer exists only when server trace TRACE_COMM is enabled.
 */
public class AcpExchange extends AcpExchangeBase
{
    Socket sock;
    int innactivity;
    ServerTrace serverTrace;
    ByteArrayOutputStream traceStream;
    ExecutionTrace tracer; // for input and output
    byte[] signature = SIGNATURE;

    public AcpExchange()
    {
        context = new ExecutionContext();
        context.setProtocol ("acp");
        Manager manager = Manager.getInstance();
        serverTrace = manager.getServerTrace();

        // With TRACE_COMM off, traceStream stays null and every trace step below is skipped.
        if (serverTrace.isEnabled (ServerTrace.TRACE_COMM))
        {
            traceStream = new ByteArrayOutputStream();
            traceWriter = new PrintWriter (traceStream);
            traceLevel = 1;
        }
    }

    void initiateSession (Socket s, int inacct, String sign) throws IOException
    {
        sock = s;
        // Inactivity is given in seconds and stored in milliseconds, so 30 becomes 30000; 0 leaves
        // socket reads with no time limit.
        innactivity = inacct * 1000;

        // A null sign keeps the default SIGNATURE; otherwise the string's bytes in the platform
        // default charset are sent.
        if (sign != null)
            signature = sign.getBytes();

        inp = new DataInputStream (new BufferedInputStream (sock.getInputStream()));
        out = new DataOutputStream (new BufferedOutputStream (sock.getOutputStream()));

        // Send signature
        out.write (signature, 0, signature.length);
        // The output stream is buffered, so without this flush the signature would not reach the
        // client.
        out.flush();
    }

    @Override
    public void closeSession()
    {
        super.closeSession();

        try
        {
            sock.close();
        }
        catch (IOException x)
        {}
    }

    @Override
    public void initiateService() throws IOException
    {
        // The inactivity limit applies only while waiting for the service request. Once that
        // request is read, the timeout is reset to infinite so later reads during a running call
        // do not time out.
        sock.setSoTimeout (innactivity);

        try
        {
            super.initiateService();
            sock.setSoTimeout (0); // set timeout to infinite

            if (context.clientAddress == null)
                context.clientAddress = sock.getInetAddress();
        }
        catch (EOFException eofx)
        {
            // no error trace for end of stream
            throw eofx;
        }
        catch (IOException iox)
        {
            // On failure, the buffered protocol trace is logged as a call error; an end of stream
            // is rethrown without it.
            if (traceStream != null)
                serverTrace.trace ("io-acp-call-error", traceStream.toString());

            throw iox;
        }
        catch (RuntimeException rx)
        {
            if (traceStream != null)
                serverTrace.trace ("io-acp-call-error", traceStream.toString());

            throw rx;
        }

        // After a successful start, the call trace is logged and the buffer cleared so the next
        // call starts with an empty trace.
        if (traceLevel > 0 && traceStream != null)
        {
            serverTrace.trace ("io-acp-call", traceStream.toString());
            traceStream.reset();
        }
    }

    @Override
    public void putMetaData (int dir, String name, AcpClientMetaData md)
    {
        // dir INPUT selects input meta-data; any other value selects output.
        if (dir == INPUT)
            ((ExecutionContext)context).rtServerObject.putMetaIn (name, md);
        else
            ((ExecutionContext)context).rtServerObject.putMetaOut (name, md);
    }

    @Override
    public AcpClientMetaData getMetaData (int dir, String name)
    {
        if (dir == INPUT)
            return ((ExecutionContext)context).rtServerObject.getMetaIn (name);
        else
            return ((ExecutionContext)context).rtServerObject.getMetaOut (name);
    }

    @Override
    public void writeTrace (String label, boolean reset)
    {
        if (traceLevel > 0 && traceStream != null)
        {
            if (label != null)
                serverTrace.trace (label, traceStream.toString());

            if (reset)
                traceStream.reset();
        }
    }

    @Override
    public void write (Object o) throws IOException, ClientApplicationException
    {
        try
        {
            // Conversion and trace failures are swallowed so tracing never stops the write; the
            // object is traced before it is sent.
            if (tracer != null)
            {
                JavaXML conv = new JavaXML();
                tracer.trace ("output", (String)conv.convert (o, null));
            }
        }
        catch (Exception convx)
        { }

        super.write (o);
    }

    @Override
    public Object read (Object o) throws IOException, ClientApplicationException, NotSupportedException
    {
        // Tracing happens after the read, on the object it returns.
        o = super.read (o);

        try
        {
            if (tracer != null)
            {
                JavaXML conv = new JavaXML();
                tracer.trace ("input", (String)conv.convert (o, null));
            }
        }
        catch (Exception convx)
        { }

        return o;
    }

    @Override
    protected boolean writeExecutionId (DataOutputStream out) throws IOException
    {
        boolean didit = super.writeExecutionId (out);

        // For services, mark the execution id as sent
        if (didit && ((ExecutionContext)context).getServerObject() instanceof Service)
            executionIdSent = true;

        return didit;
    }

    @Override
    protected String createExecutionId()
    {
        // With no object handler there is no execution id. Otherwise it is uid + handler + ':' +
        // execution id, so uid "U", handler "H" and id 7 give "UH:7".
        String id = ((ExecutionContext)context).getObjectHandler();

        if (id == null)
            return null;

        StringBuffer sb = new StringBuffer (Manager.getInstance().getUid ("acp"));
        sb.append (id);
        sb.append (':').append (context.getExecutionId());

        return sb.toString();
    }

    @Override
    void setTracer (Object tr)
    {
        tracer = (ExecutionTrace)tr;
    }

    @Override
    public void setTimeout (int to)
    {
        // Errors from setting the socket timeout are ignored.
        try
        {
            sock.setSoTimeout (to);
        }
        catch (Exception x)
        {}
    }

    public ExecutionContext getExecutionContext()
    {
        return (ExecutionContext)context;
    }
}
