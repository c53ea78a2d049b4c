package zenvizo.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

/**
 * An output stream that sends each line written to it to a log4j logger at one priority, e.g.
 * to redirect System.out and System.err. A line is logged when its '\n' arrives (a '\r' before it
 * is dropped); what is left when the stream is closed is logged then.
 */
public class LoggingOutputStream extends OutputStream {

	Logger logger;
	Priority priority;
	ByteArrayOutputStream line = new ByteArrayOutputStream();
	boolean closed;

	public LoggingOutputStream(Logger logger, Priority priority) {
		this.logger = logger;
		this.priority = priority;
	}

	public synchronized void write(int b) throws IOException {
		if (closed)
			throw new IOException("closed");
		if (b == '\n')
			logLine();
		else
			line.write(b);
	}

	public synchronized void close() throws IOException {
		if (closed)
			return;
		if (line.size() > 0)
			logLine();
		closed = true;
	}

	private void logLine() {
		byte[] b = line.toByteArray();
		int len = b.length;
		if (len > 0 && b[len - 1] == '\r')
			len--;
		line.reset();
		logger.log(priority, new String(b, 0, len));
	}
}
