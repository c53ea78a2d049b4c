package zenvizo.process;

/**
 * Fault raised by an activity of a business process. The activity name ends the message between
 * parentheses, where the supervision log reads it back.
 */
public class FaultException extends Exception
{
    public FaultException(String activity, String message)
    {
        super(message + " (" + activity + ")");
    }
}
