package zenvizo.server;

/**
 * Exception thrown by Zenvizo server method invoke.
 */
public class ExecutionException extends Exception
{

    /**
     * Null unless the two- or three-argument constructor sets it; toString leaves it out when
     * null.
     */
    String errorCode;
    Throwable linkedException;
    /**
     * Defaults to true; only the three-argument constructor can turn logging off.
     */
    boolean logError = true;

    /**
     * Standard constructor.
     *
     */
    public ExecutionException()
    {
    }

    /**
     * Constructor.
     * @param s
     *         description of exception cause
     */
    public ExecutionException(String s)
    {
        super(s);
    }

    /**
     * Constructor.
     * @param reason
     *         description of exception cause
     * @param errorCode
     *         string related to this exception
     */
    public ExecutionException(String reason, String errorCode)
    {
        super(reason);
        try
        {
            // Stores a separate String holding the same characters as errorCode.
            this.errorCode = errorCode == null ? null : new String(errorCode);
        }
        catch (ClassCastException ignore)
        {
        }
    }

    /**
     * Constructor.
     * @param reason
     *         description of exception cause
     * @param errorCode
     *         string related to this exception
     * @param log
     *         log this exception
     */
    public ExecutionException(String reason, String errorCode, boolean log)
    {
        this(reason, errorCode);
        logError = log;
    }

    /**
     * Get exception error code.
     * @return
     *         string related to this exception
     */
    public String getErrorCode()
    {
        return errorCode;
    }

    /**
     * Get linked exception.
     * @return
     *         linked exception
     */
    public Throwable getLinkedException()
    {
        return linkedException;
    }

    /**
     * Set linked exception.
     * @param ex
     *         linked exception
     */
    public void setLinkedException(Throwable ex)
    {
        linkedException = ex;
    }

    /**
     * Get printable exception.
     * @return
     *         printable exception
     */
    @Override
    public String toString()
    {
        // Appends the error code, then the linked exception, each after a space. For example,
        // "zenvizo.server.ExecutionException: bad input E42".
        StringBuffer sb = new StringBuffer(super.toString());

        if (errorCode != null)
            sb.append(' ').append(errorCode);

        if (linkedException != null)
            sb.append(' ').append(linkedException.toString());

        return sb.toString();
    }

    /**
     * Get log error flag.
     * @return
     *         log flag
     */
    boolean getLogError()
    {
        // Package-private, so only classes in zenvizo.server can read the flag.
        return logError;
    }
}
