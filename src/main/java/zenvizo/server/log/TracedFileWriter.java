/*
 * Writes characters to a file, truncating it on open, and echoes every write, flush and close to
 * System.err with the running character count or the file size. Each failure is printed with its
 * stack trace and rethrown unchanged.
 */
package zenvizo.server.log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * TracedFileWriter defines a java.io.Writer for file I/O with System.err
 * tracing.
 *
 */

public class TracedFileWriter extends Writer {
    File file;
    FileWriter fd;
    int wrote = 0;

    public TracedFileWriter(String name) throws IOException {
        file = new File(name);
        fd = new FileWriter(file);
    }

    public void flush() throws IOException {
        try {
            fd.flush();
        } catch (IOException x) {
            x.printStackTrace();
            throw x;
        } catch (RuntimeException x) {
            x.printStackTrace();
            throw x;
        }
        System.err.println("TRACER:flush() " + fd + " size:" + file.length());
    }

    public void close() throws IOException {
        try {
            fd.close();
        } catch (IOException x) {
            x.printStackTrace();
            throw x;
        } catch (RuntimeException x) {
            x.printStackTrace();
            throw x;
        }
        System.err.println("TRACER:close() " + fd + " wrote:" + wrote);
    }

    public void write(char[] cbuf, int off, int len) throws IOException {
        System.err.print("TRACER:write() " + fd + " len:" + len + ":");
        // The echo shows at most the first 32 chars of the chunk and stops at the end of the
        // array.
        for (int i = 0; i < len && off + i < cbuf.length && i < 32; i++) {
            System.err.print(cbuf[off + i]);
        }
        System.err.println("");
        try {
            fd.write(cbuf, off, len);
        } catch (IOException x) {
            x.printStackTrace();
            throw x;
        } catch (RuntimeException x) {
            x.printStackTrace();
            throw x;
        }
        // Counts chars, so it can differ from file.length(), which flush reports in bytes.
        wrote += len;
        System.err.println("TRACER:write() " + fd + " wrote:" + wrote);
    }
}
