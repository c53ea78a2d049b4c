/*
 * Runs as a daemon thread that polls every 2 seconds until accept.manager is set, then writes a
 * "cluster.start" log record carrying accept.reason and any reasonDetail. A stop requested through
 * stopZenvizo during the wait is carried out only after the record is written. Finally it clears
 * accept.failoverWaitZenvizo.
 */
package zenvizo.server;

import zenvizo.util.LogRecord;

/** 
 * FailoverWaitZenvizo wait until the manager is available, then logs the cluster start.
 */
public class FailoverWaitZenvizo extends Thread {
    
    FailoverAccept accept;
    boolean stopZenvizo;
    
    /**
     * Start a failover watchdog
     * @param accept  parent failover accept server
     */
    public FailoverWaitZenvizo(FailoverAccept accept) {
        super();
        setDaemon(true);
        setName("ZenvizoFailover");
        this.accept = accept;
    }
    
    /** 
     * stopZenvizo 
     */
    void stopZenvizo() {
        stopZenvizo = true;
    }
    
    /** 
     * run 
     */
    public void run() {
        int count;
        long t;
        t = System.currentTimeMillis();
        count = 0;
        while (accept.manager == null) {
            accept.log("waiting manager "+ (++count) +"...");
            synchronized (this) {
                try {
                    // Waits on this thread's monitor for 2000 ms. Any exception ends the waiting
                    // loop.
                    this.wait(2000);
                } catch (Exception e) {
                    if (accept.getConfig().getDebug())
                        e.printStackTrace(accept.out);
                    break;
                }
            }
        }
        accept.log("Zenvizo started in "+ (System.currentTimeMillis() - t) +" ms");
        LogRecord lg = new LogRecord();
        if (lg.fill("start", "cluster.start")) {
            lg.addField("reason", accept.reason);
            if (accept.reasonDetail != null) {
                lg.addField("detail", accept.reasonDetail);
                // reasonDetail is cleared after use, so the same detail is logged with only one
                // start.
                accept.reasonDetail = null;
            }
            accept.manager.getLogWriter().print(lg);
            accept.manager.getLogWriter().flush();
        }
        // Carries out a stop that was requested while waiting for the manager.
        if (stopZenvizo) {
            accept.log("FO-WJ stopping zenvizo");
            accept.stopZenvizo();
        }
        accept.failoverWaitZenvizo = null;
    }
}
