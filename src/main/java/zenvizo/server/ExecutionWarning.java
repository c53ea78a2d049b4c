package zenvizo.server;

/**
 * Warning throwed by Zenvizo server method invoke
 */
public class ExecutionWarning extends ExecutionException
{
    /**
     * Linked warnings form a chain, and toString follows it one warning per line.
     */
    ExecutionWarning linkedWarning;

    /**
     * Default constructor
     *
     */
    public ExecutionWarning()
    {
    }

    /**
     * Constructor with message parameter
     *
     * @param s
     *         warning message
     */
    public ExecutionWarning(String s)
    {
        super(s);
    }

    /**
     * Constructor with error message and error code parameters
     *
     * @param reason
     *         warning message
     * @param errorCode
     *         string related to warning
     */
    public ExecutionWarning(String reason, String errorCode)
    {
        super(reason, errorCode);
    }

    /**
     * Set linked warning
     *
     * @param w
     *         this warning linked warning
     */
    public void setLinkedWarning(ExecutionWarning w)
    {
        linkedWarning = w;
    }

    /**
     * Get linked warning
     *
     * @return
     *         linked warning
     */
    public ExecutionWarning getLinkedWarning()
    {
        return linkedWarning;
    }

    /**
     * Return warning text. It is a set of error message and linked warned messages, if any
     *
     * @return
     *         This and linked warnings printable format
     */
    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer(super.toString());

        try
        {
            // With no linked warning, the resulting NullPointerException is caught, so the text
            // ends with this warning. Otherwise each further warning adds its own line through its
            // own toString.
            sb.append('\n').append(linkedWarning.toString());
        }
        catch (NullPointerException ignore)
        {
        }

        return sb.toString();
    }
}
