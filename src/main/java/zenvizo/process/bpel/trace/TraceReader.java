package zenvizo.process.bpel.trace;

import java.io.File;

/**
 * Finds the execution trace of a process instance in the logs folder of the server.
 */
public class TraceReader
{
    // Name relative to the logs folder of the trace file of an instance: a file whose name holds
    // the session id, in logs/&lt;process name&gt; or in logs; null when there is none
    //
    public static String getTrace(String processName, String sessid)
    {
        File logs = new File(System.getProperty("zenvizo.base"), "logs");

        String found = find(new File(logs, processName), sessid);
        if (found != null)
            return processName + '/' + found;
        return find(logs, sessid);
    }

    static String find(File dir, String sessid)
    {
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++)
        {
            if (files[i].isFile() && files[i].getName().indexOf(sessid) != -1)
                return files[i].getName();
        }
        return null;
    }
}
