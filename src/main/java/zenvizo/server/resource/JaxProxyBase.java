package zenvizo.server.resource;

import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import zenvizo.server.Manager;
import zenvizo.util.LogRecord;

/**
 * Base of the web-service client proxies: logs the calls that fail.
 */
public class JaxProxyBase {

    /**
     * Writes an error record for a failed web-service call; the cause of an
     * InvocationTargetException is logged instead of the wrapper.
     */
    void logError(String jndiName, Method m, Throwable x) {
        if (x instanceof InvocationTargetException && x.getCause() != null) {
            x = x.getCause();
        }
        Manager manager = Manager.getInstance();
        PrintWriter logWriter = manager.getLogWriter();
        LogRecord logRecord = manager.getLogRecord();
        if (logRecord.fill("error", "container.call-error")) {
            logRecord.setError(x);
            if (logRecord.addField("name", jndiName)) {
                logRecord.addField("type", "websvc");
                logRecord.addField("method", m.getName());
            }
            logWriter.print(logRecord);
            logWriter.flush();
        }
    }

    /**
     * Calls the method on the target; a failure is logged and its cause
     * rethrown as the target threw it.
     */
    Object call(Object target, String jndiName, Method m, Object[] args) throws Throwable {
        try {
            return m.invoke(target, args);
        } catch (InvocationTargetException x) {
            logError(jndiName, m, x);
            throw x.getCause();
        } catch (Throwable x) {
            logError(jndiName, m, x);
            throw x;
        }
    }
}
