/*
 * Runs as a daemon thread that drains records queued by a RotatingWriter into a log file, and
 * rotates the file once it grows past a size limit. RotatingWriter shares its queue object as the
 * lock: it calls setLogical and the other setters, then start(). run() opens the file and loops in
 * log(), which holds the lock while draining and then waits on it. Rotation closes the live file,
 * archives it beside itself or into a depot directory (optionally gzipped, with a .bak or
 * timestamp suffix) and reopens the same path. stopWriter ends the loop and archives the last
 * file.
 */
package zenvizo.server.log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.NoSuchElementException;
import java.util.zip.GZIPOutputStream;

/**
 * Thread that drains a RotatingWriter into a java.io.PrintWriter for physical log I/O.
 *
 */

public class RotatingPhysWriter extends Thread {

    /**
     * Archive suffix used when keepLog is set: a millisecond timestamp, so each rotation gets its
     * own name instead of reusing the single .bak name.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");

    String fileName;
    RotatingWriter logWriter;
    PrintWriter log;
    Object lock;
    String deppot;
    Thread logThread;
    /**
     * Set by stopWriter or by a failed reopen in rotate; log() checks it before and during each
     * drain, and the thread ends once it sees it.
     */
    boolean disabled = false;
    /**
     * Longest wait in milliseconds between drains when no writer wakes the lock.
     */
    int period = 60000;
    File logFile;
    /**
     * Size limit in bytes; only values above 1000 enable rotation, and the check runs after every
     * record.
     */
    int rotateSize;
    String depot; // null means archives stay beside the log file.
    boolean compress;
    boolean keepLog = false;
    boolean append = false;

    public RotatingPhysWriter(final String name) {
        // Takes the creating thread's group; daemon status means an idle log thread does not keep
        // the JVM alive.
        super(Thread.currentThread().getThreadGroup(),"PhysPrintWriter");
        this.fileName = name;
        setDaemon(true);
    }

    void setLogical(RotatingWriter lw) {
        this.logWriter = lw;
        // The queue object itself is the lock, so this thread and RotatingWriter's write,
        // getRecord and close all synchronize on the same monitor; this must be called before
        // start().
        this.lock = this.logWriter.getLock();
    }

    void setRotateSize(int sz) {
        this.rotateSize = sz;
    }

    void setCompress(boolean how) {
        this.compress = how;
    }

    void setKeep(boolean how) {
        this.keepLog = how;
    }

    /**
     * Archiving first moves the previous file away before the path is reopened; append is false,
     * so FileWriter truncates the file, and the PrintWriter flushes automatically.
     */
    synchronized void setFile(String name) throws IOException {
        if (this.log != null) {
            archive();
        }
        this.log = new PrintWriter(new FileWriter(name, append), true);
        this.logFile = new File(name);
    }

    void setDeppot(String val) {
        this.deppot = val;
    }

    public void run() {
        logThread = Thread.currentThread();
        try {
            setFile(this.fileName);
            log();
        } catch (IOException x) {
            IllegalArgumentException iax = new IllegalArgumentException(this.fileName);
            iax.initCause(x);
            throw iax;
        }
        System.err.println("EndRun Physical");
    }

    /**
     * Marks the loop to stop and archives the current file, so the last contents also end up in
     * the archive location. The draining thread notices disabled once its current wait ends.
     */
    public synchronized void stopWriter() {
        disabled = true;
        if( log != null)
            archive();
        log = null;
    }

    @Override
    protected void finalize() {
        stopWriter();
    }

    /**
     * The inner loop ends when the queue is empty: records are never null, so getRecord's
     * removeFirst throws NoSuchElementException, which is caught silently here. notifyAll then
     * wakes a close() waiting for the queue to drain, and wait releases the lock so writers can
     * add more. A write's notifyAll or the period timeout restarts the drain.
     */
    private void log() {
        while( disabled == false) {
            synchronized (lock) {
                if( disabled) break;
                Object record = null;
                try {
                    while( !disabled && (record = logWriter.getRecord()) != null) {
                        if( record instanceof char[])
                            record = new String((char[]) record);
                        log.print((String) record);
                        log.flush();
                        // Example: with rotateSize 1200, the first record that leaves the file
                        // over 1200 bytes triggers a rotation right after it is flushed.
                        if( rotateSize > 1000) {
                            long size = logFile.length();
                            if( size > rotateSize)
                                rotate();
                        }
                    }
                } catch (NoSuchElementException nex) {
                }
                lock.notifyAll();
                try {
                    lock.wait(period);
                } catch (InterruptedException iex) {
                }
            }
       }
    }

    public synchronized void setDepot(String d) {
        depot = d;
    }

    public synchronized String getDepot() {
        return depot;
    }

    /**
     * Archives, then reopens under the live path; an IOException while reopening is reported and
     * disables the writer.
     */
    public void rotate() {
        try {
            // archive returns the live path, so setFile reopens the same name; log is already null
            // by then, so setFile does not archive a second time.
            setFile(archive());
        } catch (IOException x) {
            x.printStackTrace();
            disabled = true;
        }
    }

    /**
     * Closes the live writer and chooses a destination. It then either copies the file (into the
     * depot, or gzipped) and deletes it, or renames it in place. logFile is reset to the original
     * path, which is returned so the caller can reopen it.
     */
    protected String archive() {
        this.log.close();
        this.log = null;

        String path = null;
        // A null or blank depot archives beside the live file.
        if( depot != null && depot.trim().length() != 0) {
            File df = new File(depot);
            if( !df.isAbsolute()) {
                // A relative depot resolves under zenvizo.base/logs, e.g. "arch" with base "/srv"
                // gives "/srv/logs/arch". depot keeps the resolved path, so this happens once.
                StringBuffer sb = new StringBuffer(System.getProperty("zenvizo.base").replace('/', File.separatorChar));
                sb.append(File.separatorChar).append("logs").append(File.separatorChar);
                sb.append(this.depot);
                depot = sb.toString();
                df = new File(depot);
            }
            // A depot that is a plain file or cannot be created is dropped (set to null) after a
            // message on System.err, so this archive and later ones fall back to the live file's
            // own directory.
            if( df.exists()) {
                if( df.isDirectory() == false) {
                    System.err.println("LOG not a dir :"+df);
                    this.depot = null;
                    path = this.logFile.getAbsolutePath();
                } else {
                    StringBuffer sb = new StringBuffer(df.getAbsolutePath());
                    if( sb.charAt(sb.length() - 1) != File.separatorChar)
                        sb.append(File.separatorChar);
                    sb.append(this.logFile.getName());
                    path = sb.toString();
                }
            } else {
                if( df.mkdirs() == false) {
                    System.err.println("LOG can't create :"+df);
                    this.depot = null;
                    path = this.logFile.getAbsolutePath();
                } else {
                    StringBuffer sb = new StringBuffer(df.getAbsolutePath());
                    if( sb.charAt(sb.length() - 1) != File.separatorChar)
                        sb.append(File.separatorChar);
                    sb.append(this.logFile.getName());
                    path = sb.toString();
                }
            }
        } else {
            path = this.logFile.getAbsolutePath();
        }
        String absPath = this.logFile.getAbsolutePath();
        StringBuffer sb = new StringBuffer(path);
        sb.append('.');
        // Example: live file /logs/app.log with no depot gives /logs/app.log.bak, or app.log
        // followed by a dot and a timestamp when keepLog is set.
        if( keepLog)
            sb.append(sdf.format(new Date()));
        else
            sb.append("bak");
        path = sb.toString();

        boolean didit = false;

        // A copy is needed when compressing or moving to a depot; a plain archive beside the file
        // is just a rename. With compress the target gets ".gz" added, e.g. app.log.bak.gz.
        if( compress || depot != null) {
            BufferedInputStream in = null;
            OutputStream out = null;
            try {
                in  = new BufferedInputStream(new FileInputStream(this.logFile));
                if( compress) {
                    BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(path+".gz"));
                    out = new GZIPOutputStream(bos);
                } else {
                    out = new BufferedOutputStream(new FileOutputStream(path));
                }
                byte[] buffer = new byte[0x1000];
                int len;
                while( in.available() > 0) { // !! re-think.
                    len = in.read(buffer,0,0x1000);
                    out.write(buffer,0,len);
                }
                in.close();
                out.close();
                // The live file is deleted only after both streams close without error; didit then
                // makes the code below skip the rename.
                this.logFile.delete();
                didit = true;
            } catch(Exception x) {
                x.printStackTrace();
                try { if( in != null) in.close(); } catch (IOException cx) { }
                try { if( out != null) out.close(); } catch (IOException cx) { }
                // On a copy failure the suffix is appended once more, and the rename below moves
                // the live file to that name, e.g. app.log.bak.bak.
                sb = new StringBuffer(path);
                sb.append('.');
                if( this.keepLog)
                    sb.append(this.sdf.format(new Date()));
                else
                    sb.append("bak");
                path = sb.toString();
            }
        }

        if( !didit)
            logFile.renameTo(new File(sb.toString()));
        // logFile points at the live path again, ready for setFile to reopen it.
        this.logFile = new File(absPath);

        return absPath;
    }

    /**
     * Closes and deletes the live file and clears logFile, so length() then returns -1 and
     * toString "null-file"; returns false when nothing is open.
     */
    synchronized boolean delete() {
        if( this.log == null) return false;
        this.log.close();
        this.log = null;
        boolean ret = this.logFile.delete();
        this.logFile = null;
        return ret;
    }

    /**
     * -1 means no file is attached.
     */
    synchronized long length() {
        if( this.logFile == null) return -1L;
        return this.logFile.length();
    }

    /**
     * A relative name resolves under zenvizo.base. A bare name goes in its logs directory ("x.log"
     * gives base/logs/x.log); a name with a separator goes directly under base. Any existing
     * target is deleted first.
     */
    synchronized boolean renameTo(String name) {
        if( this.log == null) return false;
        this.log.close();
        this.log = null;
        File f = new File(name);
        if( !f.isAbsolute()) {
            String zenvizoHome = System.getProperty("zenvizo.base");
            // With zenvizo.base unset, a relative name is used exactly as given.
            if( zenvizoHome != null) {
                StringBuffer lsb = new StringBuffer(zenvizoHome);
                if( name.indexOf(File.separatorChar) < 0)
                    lsb.append(File.separatorChar).append("logs");
                lsb.append(File.separatorChar).append(name);
                name = lsb.toString();
            }
        }
        f = new File(name);
        f.delete();
        // logFile is cleared whatever the rename returns, so the writer holds no file afterwards.
        boolean ret = this.logFile.renameTo(f);
        this.logFile = null;
        return ret;
    }

    /**
     * Closes without archiving or deleting, leaving the file in place.
     */
    synchronized void close() {
        if( this.log == null) return;
        this.log.close();
        this.log = null;
        this.logFile = null;
    }

    public String toString() {
        if( this.logFile == null) return "null-file";
        return this.logFile.toString();
    }
}
