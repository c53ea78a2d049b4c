/*
 * Daemon thread that starts the embedded Tomcat configuration away from the caller and then stays
 * parked until halt is called. The constructor starts the thread as soon as its fields are set.
 * run marks the web container RUNNING, logs, and calls tc.start. On failure it records the error,
 * sets FAILED, logs and exits. On success it sets started, wakes threads waiting on this object,
 * and waits until halt stops Tomcat and sets halted.
 */
package zenvizo.server.management;

import java.io.PrintWriter;
import java.security.AccessController;
import java.security.PrivilegedAction;

import zenvizo.server.Manager;
import zenvizo.server.deploy.runtime.TomcatConfig;
import zenvizo.util.LogRecord;

/**
 * Asynchronous start of catalina
 */

class CatalinaThread extends Thread
{
   /**
    * Volatile so other threads can read it without the lock; it becomes true only after tc.start
    * returns normally.
    */
   volatile boolean started;
   /**
    * Read and written only while holding this object's monitor, in run's wait loop and in halt.
    */
   boolean halted;
   WebContainer web;
   TomcatConfig tc;
   Manager manager;
   LogRecord logRecord;

   CatalinaThread(WebContainer w, Manager mgr)
   {
      manager = mgr;
      web = w;
      tc = (TomcatConfig)web.target;
      setDaemon(true);
// thread name
      String s = tc.getServerName();
      if(s == null) s = "Tomcat-Embeded";
      setName(s);
      // The thread starts at the end of the constructor, after every field it reads has been
      // assigned.
      start();
   }

// getters
   int getTomcatState()
   {
      return tc.getState();
   }

   @Override
   public void run()
   {
      // RUNNING is set before Tomcat actually starts, and the catch block replaces it with FAILED
      // if start throws.
      web.state = StateManagement.RUNNING;
      try
      {
         logRecord = manager.getLogRecord();
         if(logRecord.fill("catalina.start"))
         {
            logRecord.addField("home",tc.getPath());
            // The log write runs inside doPrivileged, so it uses this code's own permissions and
            // not those of the callers on the stack.
            AccessController.doPrivileged(new PrivilegedAction()
            {
               @Override
               public Object run()
               {
                  PrintWriter logWriter = manager.getLogWriter();
                  logWriter.print(logRecord);
                  logWriter.flush();
                  return null;
               }
            });
         }
         tc.start();
      }
      catch(Throwable x)
      {
         web.setFailure(x);
         web.state = StateManagement.FAILED;
         x.printStackTrace();
 // put log
         logRecord = manager.getLogRecord();
         if(logRecord.fill("error","catalina.start-error"))
         {
            logRecord.setError(x);
            logRecord.addField("home",tc.getPath());
            AccessController.doPrivileged(new PrivilegedAction()
            {
               @Override
               public Object run()
               {
                  PrintWriter logWriter = manager.getLogWriter();
                  logWriter.print(logRecord);
                  logWriter.flush();
                  return null;
               }
            });
         }
         return;
      }

      started = true;
      synchronized(this)
      {
         // Wakes threads waiting on this object so they can see that started is now true.
         notifyAll();
      }

      synchronized(this)
      {
         try
         {
            while(!halted) wait();
         }
         catch(Exception x) {}
      }
   }

   /**
    * Stops Tomcat, then sets halted and wakes run's wait loop so the thread can finish.
    */
   synchronized void halt()
   {
      tc.stop();
      halted = true;
      notifyAll();
   }
}
