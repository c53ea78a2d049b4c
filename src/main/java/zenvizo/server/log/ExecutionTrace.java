/*
 * Per-call tracer that writes trace entries either to a given writer or to a file opened from the
 * runtime object's trace path, registering itself on the manager's execution thread context.
 * Entries are XML-like elements under a <trace> root, or single timestamped lines in laconic mode.
 * A '?' in the path is replaced by a unique id and a trailing '$' selects appending. start, stop,
 * end, renameTo and delete reopen, close, finish, move or remove the file, and a file with nothing
 * written is deleted instead of closed.
 */
package zenvizo.server.log;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.SimpleDateFormat;
import java.util.Date;

import zenvizo.convert.BinaryHex;
import zenvizo.server.Manager;
import zenvizo.server.deploy.Service;
import zenvizo.server.deploy.runtime.RtServerObject;
import zenvizo.util.LogRecord;
import zenvizo.util.Tracer;

/** 

Implements Zenvizo execution trace

*/
public class ExecutionTrace implements Tracer {
  /**
   * Shared by all instances, so formatTime locks on it; "kk" gives hours 1 to 24.
   */
  static SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd kk:mm:ss:SSS");
  /**
   * Incremented only inside getUnique under the class lock.
   */
  volatile static int sequence;

  Manager manager;
  String name;
  PrintWriter traceWriter;
  /**
   * A bit mask tested by isEnabled; 0 makes both trace methods no-ops. end restores the configured
   * value from origTraceLevel.
   */
  int traceLevel = 1;
  int origTraceLevel = 1;
  String file;
  FileLog fileLog;
  String record;
  /**
   * append is the live mode for opening the file and skipping the <trace> root; useAppend
   * remembers it so start can switch append back on.
   */
  boolean append;
  boolean useAppend = false;
  boolean alien;
  /**
   * True once an entry is written; it decides whether a closing </trace> is needed and whether the
   * file counts as empty.
   */
  boolean hasWrite = false;
  String nl = System.getProperty("line.separator");
  boolean newExecution;
  boolean laconic;

/**
 For alien trace sessions
 @param wr The trace writer
 @param lev The trace level
 */
  public ExecutionTrace(PrintWriter wr, int lev) {
    traceWriter = wr;
    traceLevel = lev;
    file = "-";
    name = "-";
    alien = true;
    newExecution = true;
  }

  /**
   * Example: "run?.xml" has its '?' replaced by getUnique's string; "run.xml$" becomes "run.xml"
   * opened in append mode. For a '?' path on a non-Service object, append is switched on only
   * after the first open, so later reopenings append to the same unique file.
   */
  ExecutionTrace(String n, RtServerObject rt) {
    name = new String(n);
    file = rt.getTrace();
    traceLevel = rt.getTraceLevel();
    origTraceLevel = traceLevel;

    // With no trace path configured, tracing is disabled.
    if(file == null) {
      traceLevel = 0;

      return;
    } else {
      int question = file.indexOf("?");

      if(question != -1) {
	StringBuffer sb = new StringBuffer(file);

	sb.replace(question, question + 1, getUnique());
	file = sb.toString();
      } else {
	if(file.endsWith("$")) {
	  file = file.substring(0, file.length() - 1);
	  append = true;
	  useAppend = true;
	}
      }

      createFileLog();

      // A file that could not be opened also disables tracing.
      if(fileLog == null) {
	traceLevel = 0;

	return;
      }

      if(!(rt.getServerObject() instanceof Service)) {
	if(question != -1) {
	  append = true;
	  useAppend = true;
	}
      }

      newExecution = true;
    }
  }

public boolean isTraced() {
  return (traceLevel == 0) ? false : true;
}

public void trace(String module, String msg) {
 if((traceWriter == null) || (traceLevel == 0)) {
   return;
 } else {
   // Flushes pending output before the new entry is written.
   traceWriter.flush();
   long time = System.currentTimeMillis();
   StringBuffer sb = new StringBuffer();

   if(laconic) {
     sb.append(formatTime(time)).append(": ");
     sb.append("[").append(module).append("] ");
     sb.append(msg).append(nl);
   } else {
     // The <trace> root is opened only before the first write; like the exception variant, it is
     // omitted when appending.
     if(!hasWrite && !append) {
       // Opened before the first write only; appended files already have their root.
       sb.append("<trace>").append(nl);
     }

     sb.append("<");
     sb.append(module).append(" thread=\"").append(Thread.currentThread());
     sb.append("\" call=\"").append(name).append("\">").append(nl);
     sb.append("\t<time>").append(formatTime(time)).append("</time>").append(nl);
     sb.append(msg);

     // Makes sure the closing tag starts on its own line.
     if(!msg.endsWith(nl)) {
       sb.append(nl);
     }

     sb.append("</").append(module).append(">").append(nl);
   }

   record = sb.toString();
   traceWriter.print(record);
   traceWriter.flush();
   hasWrite = true;
 }
}

/**
 Trace an exception
 @param module The name of the module
 @param e The execution excepetion
 */
public void trace(String module, Exception e) {
 // Same layout as the string variant, but the body is the printed stack trace; a null exception
 // still writes the header and closing part.
 if((traceWriter == null) || (traceLevel == 0)) {
   return;
 } else {
   traceWriter.flush();
   long time = System.currentTimeMillis();
   StringBuffer sb = new StringBuffer();

   if(laconic) {
     sb.append(formatTime(time)).append(": ");
     sb.append("[").append(module).append("] ");
   } else {
     if(!hasWrite && !append) {
       sb.append("<trace>").append(nl);
     }

     sb.append("<");
     sb.append(module).append(" thread=\"").append(Thread.currentThread());
     sb.append("\" call=\"").append(name).append("\">").append(nl);
     sb.append("\t<time>").append(formatTime(time)).append("</time>").append(nl);
   }

   if(e != null) {
     ByteArrayOutputStream baos = new ByteArrayOutputStream();
     PrintWriter pw = new PrintWriter(baos, true);

     e.printStackTrace(pw);

     String msg = baos.toString();
     sb.append(msg);

     if(!msg.endsWith(nl)) {
       sb.append(nl);
     }
   }

   if(laconic) {
     sb.append(nl);
   } else {
     sb.append("</").append(module).append(">").append(nl);
   }

   record = sb.toString();
   traceWriter.print(record);
   traceWriter.flush();
   hasWrite = true;
 }
}

/**
 * Every bit of level must be set: with traceLevel 5, isEnabled(4) is true, isEnabled(2) is false,
 * and isEnabled(0) is always true.
 */
public boolean isEnabled(int level) {
  return ((traceLevel & level) == level) ? true : false;
}

public void setEnabled(int level) {
  traceLevel = level;
}

public void setLaconic(boolean b) {
  laconic = b;
}

/**
 Return the trace file name
 @return Trace file name
 */
public String getName() {
 return file;
}

/**
 Delete a trace file
 @return true in case of success
 */
public boolean delete() {
 // The delete runs as a privileged action; clearing hasWrite makes the next write open a new
 // <trace> root.
 if(fileLog == null) {
   return false;
 } else {
   Boolean del = (Boolean)AccessController.doPrivileged(new PrivilegedAction() { 
     public Object run() { 
       boolean ret = fileLog.delete();

       return new Boolean(ret); 
     } 
   });

   hasWrite = false;

   return del;
 }
}

/**
 Rename a trace
 @param name The new trace file name
 */
public boolean renameTo(String name) {
boolean ok;

 if(fileLog == null) {
   return false;
 } else {
   // The root is closed even in append mode before the file is moved.
   if(hasWrite && !laconic) {
     record = "</trace>";
     traceWriter.print(record);
     traceWriter.flush();
   }

   String old = file;
   // The privileged action reads the file field, so it briefly holds the new name and is then
   // restored, leaving getName on the old name.
   file = name;//new file name
   
   Boolean move = (Boolean)AccessController.doPrivileged(new PrivilegedAction() { 
     public Object run() { 
       boolean ret = fileLog.renameTo(file);

       return new Boolean(ret); 
     } 
   });
   
   //restore the previous name
   ok = move.booleanValue();
   file = old;
 
   // Dropping the writer makes trace calls no-ops until start reopens the file.
   traceWriter = null;
   append = false;
   hasWrite = false; 

   return ok;
 }
}

/**
 End the trace file
 */
public void end() {
 // An empty file is deleted; otherwise the root is closed unless appending or laconic, and the
 // file is closed. Clearing fileLog makes isValid false.
 if(fileLog == null) {
   return;
 } else {
   traceLevel = origTraceLevel;

   if(!removeEmpty()) {
     if(hasWrite && !append && !laconic) {
       record = "</trace>";  
       traceWriter.print(record);
       traceWriter.flush();
     }

     fileLog.close();
   }

   setFileLog(null);
 }
}

public String toString() {
 if(file != null) {
   StringBuffer sb = new StringBuffer(file);
    
   sb.append('#').append(Integer.toString(traceLevel));
   sb.append('-').append(super.toString());
    
   return sb.toString();
 } else {
   return super.toString();
 }
}

/**
 * Unlike end, the trace level is not restored and the root is closed even in append mode.
 */
protected void finalize() {
 if(fileLog != null) {
   if(!removeEmpty()) {
     if(hasWrite && !laconic) {
       record = "</trace>";  
       traceWriter.print(record);
       traceWriter.flush();
     }

     fileLog.close();
   }

   setFileLog(null);
 }
}

/**
 * Closes the file without writing a closing tag.
 */
void stop() {
 if(fileLog == null) {
   return;
 } else {
   if(!removeEmpty()) {
     fileLog.close();
   }

   setFileLog(null);
 }
}

/**
 * Does nothing for a tracer built on a given writer. Otherwise reopens the file, marks the
 * execution with its name unless laconic, then restores append mode for later reopenings.
 */
void start(String n) {
 if(alien) {
   return;
 } else {
   name = new String(n);
   createFileLog();

   if(fileLog == null) {
     traceLevel = 0;
   } else {
     if((traceLevel > 0) && !laconic) {
       StringBuffer sb = new StringBuffer("<new-execution>");
    
       sb.append(name);
       sb.append("</new-execution>").append(nl);
       traceWriter.print(sb.toString());
       traceWriter.flush();
     }
   }

   if(useAppend) {
     append = true;
   }
 }
}

boolean isValid() {
 return (fileLog == null) ? false : true;
}

/**
 * Without an execution thread context the opened file is removed if empty or closed, and no log is
 * kept. On any exception tracing is disabled and a "manager.trace-error" record with the file and
 * call name goes to the manager's log.
 */
private void createFileLog() {
FileLog flog = null;

   flog = (FileLog)AccessController.doPrivileged(new PrivilegedAction() { 
     public Object run() { 
       try {
         manager = Manager.getInstance();
         FileLog fl = new FileLog();

         fl.setAppend(append);
         fl.setFile(file);

         if(manager.getExecutionThreadContext() == null) {
           if(fl.length() == 0) {
             fl.delete();
           } else {
             fl.close();
           }

           return null;
         }

         manager.getExecutionThreadContext().setTracer(ExecutionTrace.this);

         return fl;
       } catch(Exception x) {
         traceLevel = 0;

         PrintWriter logWriter = manager.getLogWriter();
         LogRecord logRecord = manager.getLogRecord();

         logRecord.fill("manager.trace-error");

         if(file != null) {
           logRecord.addField("trace-file", file);
         }

         logRecord.addField("call", name);
         logRecord.setError(x);
         logWriter.print(logRecord);
         logWriter.flush();

         return null;
       }
     } 
   });

   setFileLog(flog);

   //at this point, fileLog could be null
   if(fileLog != null) {
     traceWriter = fileLog.getPrintWriter();
   }
}

/**
 * Deletes the file and returns true only when nothing was written.
 */
private boolean removeEmpty() {
 if(fileLog == null) {
   return false;
 }
 
 Boolean ok = (Boolean)AccessController.doPrivileged(new PrivilegedAction() { 
   public Object run() { 

     if(!hasWrite) {
       fileLog.delete();//nothing was written
       return new Boolean(true);
     }
     
     return new Boolean(false);
   } 
 });
 
 return ok.booleanValue();
}

/**
 * Ten bytes: the current time in milliseconds big-endian, then the low 16 bits of the sequence,
 * e.g. sequence 258 adds bytes 0x01 0x02.
 */
private String getUnique() {
byte[] eid = new byte[10];

  int offset = 0;
  long time = System.currentTimeMillis();
  int j;

  for(j = 7; j >= 0; j--) {
    eid[offset++] = (byte)(time >>> (j * 8));
  }

  int seq;

  synchronized(ExecutionTrace.class) {
    seq = sequence++;
  }

  eid[offset++] = (byte)(seq >>> 8);
  eid[offset++] = (byte)(seq & 0xff);

 return (String)BinaryHex.convert(eid);
}

private void setFileLog(FileLog fl) {
  fileLog = fl;
}

/**
 * Locks the shared formatter because SimpleDateFormat is not thread-safe.
 */
private static String formatTime(long time) {
  synchronized(formatter) {
    return formatter.format(new Date(time));
  }
}

}
