/*
 * Queues text written through the Writer API and hands it to a RotatingPhysWriter thread, which
 * writes it to a rotating file. The LinkedList given to Writer as its lock is also the queue.
 * write adds to it and notifies; the physical thread removes records through getRecord; close
 * waits for the queue to empty before stopping that thread.
 */
package zenvizo.server.log;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.LinkedList;

/**
 * Defines a java.io.Writer for logical log I/O.
 *
 */

public class RotatingWriter extends Writer {

    RotatingPhysWriter physical;
    /**
     * Field initializers run after super(), so lock already holds the list passed to the
     * constructor.
     */
    LinkedList log = (LinkedList) lock;
    volatile boolean closed;

    public RotatingWriter(String file, int sz) {
    	this(file, sz, false, false);
    }
    
    public RotatingWriter(String file, int sz, boolean keep, boolean comp) {
        super(new LinkedList());
        physical = new RotatingPhysWriter(file);
        physical.setRotateSize(sz);
        physical.setCompress(comp);
        physical.setKeep(keep);
        physical.setDeppot(null);
        physical.setLogical(this);
        // The thread starts only after every setter and setLogical, so it sees the shared lock and
        // its settings.
        physical.start();
    }

    public void write(char[] cbuf, int off, int len) throws IOException {
        if( closed)
            throw new IOException("closed");
        // Copied because callers such as PrintWriter may reuse cbuf after the call returns.
        char[] record = new char[len];
        System.arraycopy(cbuf, off, record, 0, len);
        synchronized (lock) {
            log.add(record);
            lock.notifyAll();
        }
    }

    public void write(Object obj) throws IOException {
        if( closed)
            throw new IOException("closed");
        obj = obj.toString();
        synchronized (lock) {
            log.add(obj);
            lock.notifyAll();
        }
    }

    /**
     * Nothing to do here: the physical thread flushes after each record.
     */
    public void flush() throws IOException {
    }

    /**
     * Writes are refused first, then queued records are drained before the physical writer stops.
     */
    public void close() throws IOException {
        closed = true;
        synchronized (lock) {
            // Waits in 1-second slices. getRecord's notifyAll on an empty queue ends a wait early,
            // and a physical thread that has died ends the loop.
            while (!log.isEmpty() && physical.isAlive()) {
                try {
                    lock.wait(1000);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException("interrupted while closing");
                }
            }
        }
        physical.stopWriter();
    }

    public Object getLock() {
        return lock;
    }

    /**
     * Called only by the physical thread; on an empty queue removeFirst throws
     * NoSuchElementException, which ends its drain loop.
     */
    Object getRecord() {
        Object record = null;
        synchronized (lock) {
            record = log.removeFirst();
            if (log.isEmpty())
                lock.notifyAll();
        }
        return record;
    }

    protected void finalize() {
        try { close(); } catch(IOException iox) {}
    }

    public static void main(String[] args) throws Exception {
        PrintWriter pw = new PrintWriter(new RotatingWriter("toto.txt", 1200, true, false));
        for (int i = 0; i < 200; i++) {
           pw.println("123456780123456780123456780123456780123456780123456780123456780123456780123456780123456780123456780123456780123456780123456780");
        }
        pw.close();
    }
}
