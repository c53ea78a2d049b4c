/*
 * Accepts print jobs on a TCP server socket, spools each job to a file and hands it to external
 * filter and print commands. The constructor calls start, which binds the socket from the
 * definition's connection URL and starts a daemon thread running run. Each accepted connection
 * gets its own daemon thread running job, which reads the bytes, may recode them, writes a spool
 * file and calls print. print runs the filter and the print command through run, which registers a
 * CommandLease so the lease manager can kill a command that outlives the read timeout. stopPrinter
 * closes the socket and sets stopped, which ends the accept loop, and reconfigure calls
 * stopPrinter and then start.
 */
package zenvizo.printer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.StringTokenizer;

import zenvizo.manager.LeaseManager;
import zenvizo.manager.LeasedObject;
import zenvizo.manager.TimerListener;
import zenvizo.util.FileUtility;
import zenvizo.util.LogRecord;

/**
 * The print server: it takes print jobs on the socket of its connectionURL (one connection, one
 * job: the bytes sent until the client closes), converts them from their character set, spools
 * them into its temporary path, filters them and prints them with its print command, trying again
 * as many times as its retry says. A command that runs longer than the read timeout is stopped
 * by the lease manager. A job that could not be printed stays in the spool folder.
 */
public class PrintServer implements Runnable {

    /**
     * Set by the constructor after start, so it is the server constructed last in the VM; it is
     * volatile because getSpoolDirectory reads it without a lock.
     */
    static volatile PrintServer current;

    /**
     * start replaces this under the instance lock; job copies it into a local so one job keeps one
     * definition even if reconfigure runs meanwhile.
     */
    PrintServerDef def;
    LeaseManager leaseManager;
    PrintWriter logWriter;
    ServerSocket socket;
    /**
     * Volatile because the accept thread reads it without the lock that stopPrinter and start
     * hold.
     */
    volatile boolean stopped;
    /**
     * Changed only under the instance lock; it keeps spool names distinct when two jobs start in
     * the same millisecond.
     */
    int jobs;

    public PrintServer(PrintServerDef def, LeaseManager leaseManager, PrintWriter logWriter) {
        this.leaseManager = leaseManager;
        this.logWriter = logWriter;
        // A failed start is only logged, so the object still becomes current, with no socket.
        start(def);
        current = this;
    }

    /**
     * @return the spool folder of the print server running in this VM, or null.
     */
    public static File getSpoolDirectory() {
        // Read once so that the null check, the stopped check and spool() all apply to the same
        // instance.
        PrintServer ps = current;
        return (ps == null || ps.stopped) ? null : ps.spool();
    }

    File spool() {
        String p = def.getTemporaryPath();
        if (p == null || p.length() == 0) {
            p = System.getProperty("java.io.tmpdir");
        }
        return new File(p);
    }

    /**
     * Synchronized with stopPrinter and reconfigure so socket and def are never replaced halfway.
     * A missing URL returns early and leaves socket as it was, which is null after stopPrinter.
     */
    synchronized void start(PrintServerDef d) {
        def = d;
        stopped = false;
        String url = d.getConnectionURL();
        if (url == null || url.length() == 0) {
            log("error", "printer.no-connection-url", null, null);
            return;
        }
        try {
            URI u = new URI(url);
            String host = u.getHost();
            InetAddress addr = (host == null || host.length() == 0) ? InetAddress.getLoopbackAddress()
                : InetAddress.getByName(host);
            ServerSocket ss = new ServerSocket();
            try {
                // Set before bind so a restart on the same port is not refused while old
                // connections linger.
                ss.setReuseAddress(true);
                ss.bind(new InetSocketAddress(addr, u.getPort()));
            }
            catch (IOException x) {
                // Closes the unbound socket so a failed bind leaves nothing open, then rethrows to
                // the logging catch below.
                ss.close();
                throw x;
            }
            // Assigned only after a successful bind, so run never sees an unbound socket.
            socket = ss;
            Thread t = new Thread(this, "print-server");
            t.setDaemon(true);
            t.start();
            log("start", "printer.started", url, null);
        }
        catch (Exception x) {
            log("error", "printer.start-error", url, x);
        }
    }

    public void run() {
        // Read once so that stopPrinter setting socket to null cannot break the loop; closing the
        // socket makes accept throw, and isClosed then ends the loop even after reconfigure has
        // reset stopped.
        ServerSocket ss = socket;
        while (!stopped && ss != null && !ss.isClosed()) {
            try {
                final Socket s = ss.accept();
                // One thread per connection, so several jobs may read and print at once; only the
                // jobs counter is shared between them.
                Thread t = new Thread(() -> job(s), "print-job");
                t.setDaemon(true);
                t.start();
            }
            catch (IOException x) {
                // Closing the socket in stopPrinter makes accept throw, so errors after a stop are
                // expected and not logged; other errors are logged and the loop goes on.
                if (!stopped) {
                    log("error", "printer.accept-error", def.getConnectionURL(), x);
                }
            }
        }
    }

    /**
     * Reads, spools and prints one job.
     */
    void job(Socket s) {
        PrintServerDef d = def;
        File file = null;
        try {
            // A value of 0 or less lets reads block until the client closes; otherwise a pause
            // longer than it ends the job with the bytes received so far.
            if (d.getReadTimeout() > 0) {
                s.setSoTimeout(d.getReadTimeout());
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            InputStream in = s.getInputStream();
            byte[] buf = new byte[8192];
            int n;
            try {
                // read gives -1 at end of stream, which ends the loop.
                while ((n = in.read(buf)) > 0) {
                    bos.write(buf, 0, n);
                }
            }
            catch (SocketTimeoutException x) {
                // the client stopped sending: what came is the job
            }
            s.close();
            byte[] data = bos.toByteArray();
            // An empty connection is not a job, so nothing is spooled or logged.
            if (data.length == 0) {
                return;
            }
            if (d.getCharacterSet() != null && d.getCharacterSet().length() > 0) {
                // Decodes from the configured character set into the platform default; an unknown
                // charset name throws UnsupportedEncodingException, which is logged as a job error
                // with no file.
                data = new String(data, d.getCharacterSet()).getBytes(Charset.defaultCharset());
            }
            File dir = spool();
            dir.mkdirs();
            // Name built from time and counter: two jobs in the same millisecond get suffixes -1
            // and -2.
            synchronized (this) {
                jobs++;
                file = new File(dir, "print-" + System.currentTimeMillis() + "-" + jobs + ".prn");
            }
            FileUtility.WriteFile(file, data);
            print(d, file);
        }
        catch (Exception x) {
            // A null file means the failure came before spooling; otherwise the spool file is
            // logged and left in place.
            log("error", "printer.job-error", (file == null) ? null : file.getPath(), x);
        }
        finally {
            try {
                s.close();
            }
            catch (IOException x) {
            }
        }
    }

    /**
     * Filters then prints a spooled file; it is removed once printed (kept with debug).
     */
    void print(PrintServerDef d, File file) throws Exception {
        File toPrint = file;
        // The filter gets the spool path as its last argument, and its standard output becomes the
        // sibling .out file; if it fails, nothing is printed and both files stay.
        if (d.getPrintFilter() != null && d.getPrintFilter().length() > 0) {
            File filtered = new File(file.getPath() + ".out");
            ArrayList<String> cmd = tokens(d.getPrintFilter());
            cmd.add(file.getPath());
            if (run(d, cmd, filtered) != 0) {
                throw new IOException(d.getPrintFilter() + ": failed on " + file.getPath());
            }
            toPrint = filtered;
        }
        if (d.getPrintCommand() == null || d.getPrintCommand().length() == 0) {
            throw new IOException("no print command, job kept in " + toPrint.getPath());
        }
        // Print command "prt -q", printer p1 and a spool file give the list [prt, -q, p1, file].
        ArrayList<String> cmd = tokens(d.getPrintCommand());
        if (d.getPrinter() != null && d.getPrinter().length() > 0) {
            cmd.add(d.getPrinter());
        }
        cmd.add(toPrint.getPath());
        // Retry 2 gives 3 tries with 1 s pauses between them; a negative retry counts as 0, one
        // try.
        int tries = Math.max(0, d.getRetry()) + 1;
        for (int i = 0; i < tries; i++) {
            if (i > 0) {
                Thread.sleep(1000);
            }
            if (run(d, cmd, null) == 0) {
                log("info", "printer.printed", toPrint.getPath(), null);
                // Files are deleted only on success and without debug; with no filter toPrint is
                // file, and the second delete is harmless.
                if (!d.getDebug()) {
                    toPrint.delete();
                    file.delete();
                }
                return;
            }
        }
        throw new IOException(cmd + ": failed " + tries + " times, job kept");
    }

    static ArrayList<String> tokens(String s) {
        ArrayList<String> l = new ArrayList<String>();
        // Splits on spaces, tabs and line breaks, with no quoting.
        StringTokenizer st = new StringTokenizer(s);
        while (st.hasMoreTokens()) {
            l.add(st.nextToken());
        }
        return l;
    }

    /**
     * Runs a command (output to a file or discarded); it is stopped when it outlives the lease.
     * @return the exit code, -1 when stopped.
     */
    int run(PrintServerDef d, ArrayList<String> cmd, File output) throws Exception {
        if (d.getDebug()) {
            log("info", "printer.command", cmd.toString(), null);
        }
        ProcessBuilder pb = new ProcessBuilder(cmd);
        // With no output file, standard error is merged into standard output and both are
        // discarded; with one, standard output goes to the file and standard error is discarded,
        // so messages do not mix into the filtered job.
        pb.redirectErrorStream(output == null);
        pb.redirectOutput((output == null) ? ProcessBuilder.Redirect.DISCARD : ProcessBuilder.Redirect.to(output));
        if (output != null) {
            pb.redirectError(ProcessBuilder.Redirect.DISCARD);
        }
        final Process p = pb.start();
        CommandLease lease = null;
        // Without a manager or a positive timeout, waitFor waits with no limit.
        if (leaseManager != null && d.getReadTimeout() > 0) {
            lease = new CommandLease(p, d.getReadTimeout());
            leaseManager.put(lease);
        }
        try {
            int rc = p.waitFor();
            // A killed command returns -1 through the expired flag, whatever exit code the kill
            // produced.
            return (lease != null && lease.expired) ? -1 : rc;
        }
        finally {
            if (lease != null) {
                // Removed in finally so the manager keeps no lease for a command that has ended or
                // failed.
                leaseManager.remove(lease);
            }
        }
    }

    /** The time a print command may run. */
    static class CommandLease implements LeasedObject, TimerListener {
        final Process process;
        final long lease;
        /**
         * Zero until setTimerStart; with lease 30000, start 1000 and now 25000 the time to live is
         * 6000 ms.
         */
        long start;
        /**
         * Written by the timer thread and read by the thread waiting in run.
         */
        volatile boolean expired;

        CommandLease(Process p, long lease) {
            process = p;
            this.lease = lease;
        }

        public Object getObject() {
            return process;
        }

        public long getTimeToLive() {
            return getTimeToLive(System.currentTimeMillis());
        }

        public long getTimeToLive(long now) {
            return start + lease - now;
        }

        public void setTimerStart() {
            start = System.currentTimeMillis();
        }

        public TimerListener getTimerListener() {
            return this;
        }

        public void timer(EventObject evt) {
            // Set before the kill so that when waitFor returns, run sees the command as stopped.
            expired = true;
            process.destroyForcibly();
        }
    }

    public synchronized void stopPrinter() {
        stopped = true;
        if (socket != null) {
            try {
                // Closing the socket stops accepting; job threads already running go on to the
                // end.
                socket.close();
            }
            catch (IOException x) {
            }
            socket = null;
        }
        log("stop", "printer.stopped", def.getConnectionURL(), null);
    }

    /**
     * Goes on with a new definition.
     */
    public synchronized void reconfigure(PrintServerDef d) {
        // Both calls take the same reentrant lock, so no accept thread or job sees a half-changed
        // server.
        stopPrinter();
        start(d);
    }

    void log(String level, String key, String detail, Throwable x) {
        // Without a writer only errors reach standard error; with one, a record is written only
        // when fill accepts the level and key, and it is flushed at once.
        if (logWriter == null) {
            if (x != null) {
                System.err.println(key + " " + detail + ": " + x);
            }
            return;
        }
        LogRecord rec = new LogRecord();
        if (rec.fill(level, key)) {
            if (detail != null) {
                rec.addField("name", detail);
            }
            if (x != null) {
                rec.setError(x);
            }
            logWriter.print(rec);
            logWriter.flush();
        }
    }
}
