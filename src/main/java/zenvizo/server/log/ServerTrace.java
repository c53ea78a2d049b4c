/*
 * Writes trace records for the server to a trace file whose name and bit mask come from the
 * ZenvizoServer definition. enableTrace and reconfigure close and reopen the writer under lock
 * when the file or level changes. trace builds a tagged record outside the lock and prints it
 * under the lock. isEnabled lets callers test the mask before building a message; a failed open
 * sets the level to 0 and reports through the manager log.
 */
package zenvizo.server.log;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import zenvizo.server.Manager;
import zenvizo.server.deploy.runtime.ZenvizoServer;
import zenvizo.util.LogRecord;

/**
 * Update the trace file according to the server definition.
 *
 */

public class ServerTrace {
    /**
     * Bits of traceLevel; combine them with | and test them with isEnabled.
     */
    public static final int TRACE_COMM         = 0x0001;
    public static final int TRACE_MANAGER      = 0x0002;
    public static final int TRACE_EXEC         = 0x0004;
    public static final int TRACE_CONFIG       = 0x0008;
    public static final int TRACE_CALL         = 0x0010;
    public static final int TRACE_POOLS        = 0x0020;
    public static final int TRACE_EXECUTION_CONTEXT
                                               = 0x0040;
    public static final int TRACE_TIMER        = 0x0080;
    public static final int TRACE_SECURITY     = 0x0100;
    public static final int TRACE_TRANSACTION  = 0x0200;
    public static final int TRACE_PROXY_GENERATOR
                                                     = 0x0400;
    public static final int TRACE_MESSAGE_MANAGER    = 0x0800;
    public static final int TRACE_LOCK               = 0x1000;
    public static final int TRACE_LICENSE            = 0x2000;
    public static final int TRACE_WEBSRV 						= 0x4000;

    /**
     * Shared and not thread-safe, so trace formats under a lock on it; kk gives hours 1 to 24.
     */
    static SimpleDateFormat formatter = new SimpleDateFormat("yyyy:MM:dd kk:mm:ss:SSS");

    Manager    manager;
    PrintWriter traceWriter;
    volatile int traceLevel;
    String      file;
    Object      lock;
    String      newLine = System.getProperty("line.separator");

    public ServerTrace(Manager mgr) {
        manager     = mgr;
        lock = new Object();
    }

    /**
     * Record shape: "<module thread=...>", a tab-indented time element, the message with a line
     * separator added if it lacks one, then "</module>".
     */
    public void trace(String module, String msg) {
        if( traceWriter == null) return;
        long time = System.currentTimeMillis();
        StringBuffer sb = new StringBuffer("<");
        sb.append(module).append(" thread=").append(Thread.currentThread());
        sb.append(">").append(newLine);
        String stamp;
        synchronized (formatter) {
            stamp = formatter.format(new Date(time));
        }
        sb.append("\t<time>").append(stamp).append("</time>").append(newLine);
        sb.append(msg);
        if( !msg.endsWith(newLine))
            sb.append(newLine);
        sb.append("</").append(module).append(">").append(newLine);
        String record = sb.toString();
        // Checked again under the lock because enableTrace or reconfigure may have closed and
        // nulled the writer after the first check.
        synchronized (lock) {
        	if( traceWriter == null) return;
        	traceWriter.print(record);
        	traceWriter.flush();
        }
    }

    synchronized public void enableTrace(boolean how) {
    	ZenvizoServer zenvizoServer = this.manager.getZenvizoServer();
        synchronized( this.lock) {
	        if (this.traceWriter != null) {
	            // A writer already open on the same file with the same level is kept as is.
	            if (how && this.file.equals(zenvizoServer.getTrace()) && this.traceLevel == zenvizoServer.getTraceLevel())
	            	return;
	            // The level drops to 0 before closing, so isEnabled reports false while no writer
	            // is open.
	            this.traceLevel = 0;
	            this.traceWriter.close();
	            this.traceWriter = null;
	        }
	        if (!how)
	            return;
	
	        this.file = zenvizoServer.getTrace();
	        try {
		        FileLog log = new FileLog();
		        log.setFile(this.file);
		        traceWriter = log.getPrintWriter();
		        this.traceLevel = zenvizoServer.getTraceLevel();
	        } catch (Exception x) {
	            this.traceLevel = 0;
	            PrintWriter logWriter = manager.getLogWriter();
	            LogRecord logRecord = manager.getLogRecord();
	            logRecord.fill("manager.trace-error");
	            logRecord.addField("trace-file", this.file);
	            logWriter.print(logRecord);
	            logWriter.flush();
	        }
        }
    }

    /**
     * Every bit of level must be set: with traceLevel 0x0004, isEnabled(TRACE_EXEC) is true, but
     * isEnabled(TRACE_COMM | TRACE_EXEC) computes 0x4 & 0x5 = 0x4 and is false.
     */
    public boolean isEnabled(int level) {
        return ((this.traceLevel & level) == level);
    }

    /**
     * Unlike enableTrace, this takes the level first; a level of 0 leaves tracing off and opens no
     * file, and a failed open resets the level to 0.
     */
    synchronized public void reconfigure(ZenvizoServer js) {
        synchronized( this.lock) {
	        if (this.traceWriter != null) {
	            if (this.file.equals(js.getTrace()) && this.traceLevel == js.getTraceLevel()) {
	            	System.err.println("ServerTrace reconfigure nothing to do!");
	            	return;
	            }
	            this.traceLevel = 0;
	            this.traceWriter.close();
	            this.traceWriter = null;
	        }
	        this.traceLevel = js.getTraceLevel();
	        if( traceLevel == 0) return;
	        file = js.getTrace();
	        try {
		        FileLog log = new FileLog();
		        log.setFile(this.file);
		        traceWriter = log.getPrintWriter();
	        } catch (Exception x) {
	            this.traceLevel = 0;
	            PrintWriter logWriter = manager.getLogWriter();
	            LogRecord logRecord = manager.getLogRecord();
	            logRecord.fill("manager.trace-error");
	            logRecord.addField("trace-file", file);
	            logWriter.print(logRecord);
	            logWriter.flush();
	        }	
        }
    }
}
