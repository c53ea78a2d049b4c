/*
 * PrintWriter over a LogWriter that hands SimpleLogRecord objects to LogWriter.write(Object)
 * unchanged and prints other values as text; once closed, print throws IllegalStateException.
 */
package zenvizo.server.log;

import java.io.IOException;
import java.io.PrintWriter;

import zenvizo.util.SimpleLogRecord;

public class LogPrintWriter extends PrintWriter {

	boolean closed;

	public LogPrintWriter(LogWriter writer) {
		super(writer);
	}

	public void print(Object obj) {
		if(closed) throw new IllegalStateException("closed");
		try {
			if( obj instanceof SimpleLogRecord )
				((LogWriter)out).write(obj);
			else
				super.print(obj);
		} catch(IOException x){}
	}

	public void println(Object obj) {
		print(obj);
		println();
	}

	public void close() {
		super.close();
		closed=true;
	}

}
