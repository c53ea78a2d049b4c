package zenvizo.process;

/**
 * An activity or a process instance has reached its time limit.
 */
public class ProcessTimeoutException extends Exception
{
    public ProcessTimeoutException(String message)
    {
        super(message);
    }
}
