package zenvizo.server.log;

import zenvizo.server.deploy.runtime.RtServerObject;

/**
 * This is a static collection of support methods to create and drive
 * execution traces and user log records.
 */
public class DelegateLog
{

    /**
     * This is invoked to create an execution trace.
     *
     * @param n the request name
     * @param rt the runtime instance
     * @return the execution trace
     */
    public static ExecutionTrace createExecutionTrace(String n, RtServerObject rt)
    {
        return new ExecutionTrace(n, rt);
    }

    /**
     * This creates a user log record.
     */
    public static UserLogRecord createUserLogRecord(String mod)
    {
        return new UserLogRecord(mod);
    }

    /**
     * This creates a user log record.
     */
    public static UserLogRecord createUserLogRecord(String tag, String mod)
    {
        return new UserLogRecord(tag, mod);
    }

    /**
     * Stop the execution trace.
     *
     * @param ext the execution trace
     */
    public static void stopExecutionTrace(ExecutionTrace ext)
    {
        ext.stop();
    }

    /**
     * Start the execution trace
     * @param ext the execution trace
     * @param n the name of the execution
     */
    public static void startExecutionTrace(ExecutionTrace ext, String n)
    {
        ext.start(n);
    }

    /**
     * Tell whether the execution trace is valid
     *
     * @param rec the execution trace
     * @return false if the trace is null, otherwise its validity
     */
    public static boolean isValid(ExecutionTrace rec)
    {
        if (rec == null)
        {
            return false;
        }
        return rec.isValid();
    }
}
