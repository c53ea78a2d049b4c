/*
 * Runs an external command on its own thread and copies each line of its standard output into a
 * PrintWriter log, wrapped in a tab and brackets. The argument array and the log must be set
 * before the thread starts; with null arguments run returns at once.
 */
package zenvizo.server.log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;

/**
 * Runs a specified command and writes its output lines to the given log.
 */
public class CommandLauncher extends Thread
{

    PrintWriter log;
    String[] args;
    String className;

    public CommandLauncher()
    {
    }

    /**
     * Set the argument array
     *
     * @param args
     */
    public CommandLauncher(String[] args)
    {
        this.args = args;
    }

    /**
     *
     * @param args
     */
    public void setArgs(String[] args)
    {
        this.args = args;
    }

    /**
     *
     * @param pw
     */
    public void setLog(PrintWriter pw)
    {
        log = pw;
    }

    /**
     *
     * @param className
     */
    public void setClassName(String className)
    {
        this.className = className;
    }

    @Override
    public void run()
    {
        if (args == null)
        {
            return;
        }
        try
        {
            // Standard error is discarded and standard input is closed, so the child never waits
            // for input.
            Process p = new ProcessBuilder(args).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            p.getOutputStream().close();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream())))
            {
                String str;

                while ((str = in.readLine()) != null)
                {
                    log.println("\t[" + str + "]");
                }
            }
            p.waitFor();
        }
        catch (Throwable t)
        {
            // Any failure, such as a missing executable or an interrupt during waitFor, is printed
            // to the log.
            t.printStackTrace(log);
        }
    }
}
