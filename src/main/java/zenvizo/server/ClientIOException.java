package zenvizo.server;

import java.io.IOException;

/**
 *  Zenvizo specific I/O exception thrown on errors in communication with client code.
 */
public class ClientIOException extends IOException
{
    Exception linked;

    public ClientIOException()
    {
        super();
    }

    public ClientIOException(String s)
    {
        super(s);
    }

    /**
     * A null argument clears the link.
     */
    public void setLinkedException (Exception x)
    {
        linked = x;
    }

    public Exception getLinkedException()
    {
        return linked;
    }
}
