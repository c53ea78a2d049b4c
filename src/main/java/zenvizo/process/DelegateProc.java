package zenvizo.process;

/**
 * This is a static collection of support methods to create the process run-time objects.
 */
public class DelegateProc
{
    /**
     * This creates the run-time services of a business process component.
     */
    public static ProcessRuntime createProcessRuntime()
    {
        return new ProcessRuntime();
    }
}
