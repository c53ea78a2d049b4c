package zenvizo.server;

import java.io.IOException;
import java.lang.reflect.Method;

/**
 *  Implementation of Conversation performing transaction-context
 *  manipulation around the AcpExchange methods of the same name.
 *  Peculiar behavior is in read methods and in close method.
 */
class ConversationImpl implements Conversation
{
    /**
     * The target must have a public execute(Conversation) method. Its Method object is the key for
     * the transaction context.
     */
    final static String methodName = "execute";
    final static Class[] params = {Conversation.class};

    private AcpExchange acp;
    ServiceContainer container;
    Method method;

    ConversationImpl (AcpExchange acp, ServiceContainer serviceContainer)
    {
        this.acp  =acp;
        container = serviceContainer;

        try
        {
            method = container.getTarget().getClass().getMethod (methodName, params);
        }
        catch (NoSuchMethodException x)
        {
            // A target without execute(Conversation) cannot be used for a conversation.
            throw new IllegalArgumentException ("NoSuchMethodException " + methodName);
        }
    }


    /**
     *  Write the request record.
     */
    public void write (Object output)
            throws IOException, ClientApplicationException
    {
        acp.write (output);
    }



    /**
     *  Wait for client input. The default read timeout -connection-loss detector-
     *  applies.
     */
    public Object read () throws IOException, ClientApplicationException
    {
        try
        {
            Object result = acp.read();
            // After each read, the container's transaction context follows the client: it joins
            // the transaction if the exchange is in one, and otherwise clears it.
            if (acp.isInTransaction())
                container.setTransactionContext (method);
            else
                container.setTransactionContext (method, null);
            return result;
        }
        catch (IOException x)
        {
            throw x;
        }
        catch (ClientApplicationException x)
        {
            throw x;
        }
        catch (IllegalStateException x)
        {
            throw x;
        }
        catch (Exception x)
        {
            throw new IllegalStateException (x.toString());
        }
    }


    /**
     *  Wait for client input. The timeout -connection-loss timeout- applies.<BR>
     *  ATTENTION: use this method with caution, connection-loss detection is now
     *  sensible to implementation.
     */
    public Object read (Object timeout)
            throws IOException, ClientApplicationException
    {
        try
        {
            Object result = acp.read (timeout);
            if (acp.isInTransaction())
                container.setTransactionContext (method);
            else
                container.setTransactionContext (method, null);
            return result;
        }
        catch (IOException x)
        {
            throw x;
        }
        catch (ClientApplicationException x)
        {
            throw x;
        }
        catch (IllegalStateException x)
        {
            throw x;
        }
        catch (Exception x)
        {
            x.printStackTrace();
            throw new IllegalStateException (x.toString());
        }
    }


    /**
     *  Close the connection and terminate the dialog with client side.
     */
    public void close (int reason) throws IOException
    {
        try
        {
            // The transaction context is ended before the exchange closes. If that step throws,
            // the exchange is still closed.
            container.endTransactionContext (method, null);
        }
        catch (IOException x)
        {
            throw x;
        }
        catch (IllegalStateException x)
        {
            throw x;
        }
        catch (Exception x)
        {
            throw new IllegalStateException (x.toString());
        }
        finally
        {
            acp.close (reason);
        }
    }


    public void setAutoConfirm (boolean how)
    {
        acp.setAutoConfirm (how);
    }


    public void setReadTimeout (int to)
    {
        acp.setTimeout (to);
    }


    public void setClientReadTimeout (int to)
    {
    }


    public int getState ()
    {
        return acp.getState();
    }


    public AcpClientRecord createRecord (String name)
    {
        return acp.createRecord (name);
    }


    public AcpClientRecord createErrorRecord ()
    {
        return acp.createErrorRecord();
    }


    public AcpClientRecord createInfoRecord (int code, String info)
    {
        return acp.createInfoRecord (code, info);
    }


    public AcpClientRecord createControlRecord (String ctrl)
    {
        return acp.createControlRecord (ctrl);
    }


    public ExecutionWarning getWarnings ()
    {
        return acp.getWarnings();
    }


    public void clearWarnings ()
    {
        acp.clearWarnings();
    }
}
