package zenvizo.process;

/**
 * Ends a process activity on purpose. The message "terminate" is a normal end; any other message
 * is an exit.
 */
public class ExitException extends Exception
{
    public ExitException(String message)
    {
        super(message);
    }
}
