/*
 * Collects log output as a queue: written characters are copied into char arrays and
 * SimpleLogRecord objects become LogEvents, each appended under the lock with notifyAll. The queue
 * is the LinkedList passed as the Writer lock, so a consumer can wait on getLock() and drain with
 * getRecord(). stop() makes writes silently do nothing, while close() makes them throw.
 */
package zenvizo.server.log;

import java.io.IOException;
import java.io.Writer;
import java.util.LinkedList;

import zenvizo.util.LogRecord;
import zenvizo.util.SimpleLogRecord;

public class LogWriter extends Writer {

	LinkedList log;
	volatile boolean closed;
	volatile boolean stopped;

	{
		// Runs after super(...) has stored the new list in lock, so log and lock are the same
		// object.
		log = (LinkedList)lock;
	}

	public LogWriter() {
		super(new LinkedList());
	}

	public void write(char cbuf[], int off, int len) throws IOException {
		if( closed ) throw new IOException("closed");
		if( stopped ) return;
		// Copied because the caller may reuse cbuf after write returns.
		char[] record=new char[len];
		System.arraycopy(cbuf, off, record, 0, len );
		synchronized( lock ) {
			log.add( record );
			lock.notifyAll();
		}
	}

	public void write(Object obj) throws IOException {
		if( closed ) throw new IOException("closed");
		if( stopped ) return;
		if( obj instanceof SimpleLogRecord ) {
			LogEvent evt=new LogEvent();
			evt.fill((SimpleLogRecord)obj);
			obj=evt;
		} else {
			obj=obj.toString().toCharArray();
		}
		synchronized( lock ) {
			log.add( obj );
			lock.notifyAll();
		}
	}

	public void flush() throws IOException {
	}

	public void close() throws IOException {
		closed=true;
	}

	public Object getLock() {
		return lock;
	}

	public Object getRecord() {
		Object record=null;
		synchronized( lock ) {
			// removeFirst throws NoSuchElementException on an empty queue, which the caller uses
			// to end draining.
			record=log.removeFirst();
		}
		if( record != null ) {
			// Events whose level is not "user" get their message replaced by
			// LogRecord.getMessageText of it.
			if( record instanceof LogEvent
				&& !"user".equals(((LogEvent)record).getEventLevel()) ) {
				String msg=((LogEvent)record).getMessage();
				msg = LogRecord.getMessageText(msg);
				((LogEvent)record).setMessage(msg);
			}
		}
		return record;
	}
	
	public void stop() {
		stopped=true;
	}

	public void start() {
		stopped=false;
	}

}
