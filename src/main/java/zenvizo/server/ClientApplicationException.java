package zenvizo.server;

/**
 *  An application exception thrown by user code.
 *  The exception can have a reason (message) and an error-code.
 */
public class ClientApplicationException extends ExecutionException
{
    public ClientApplicationException ()
    {
        super ();
    }

    /**
     *  Create a new Application exception with a reason.
     */
    public ClientApplicationException (String s)
    {
        super (s);
    }


    /**
     *  Create a new Application exception with a reason and an error code.
     */
    public ClientApplicationException (String reason, String errorCode)
    {
        super (reason, errorCode);
    }
}
