/*
 * Runs a daemon thread that drains records queued through a LogWriter and hands each one, as a
 * LogMessageEvent, to every registered listener. The LogWriter's internal list is both its queue
 * and the lock that producers notify and the log() loop waits on. startWriters() builds the
 * listeners from the LogConfig, and a LogMaintenance thread calls maintenance() on them every
 * minute. stopLogger() and startLogger() pause and resume queueing, and with all set also drain,
 * stop and rebuild the writers.
 */
package zenvizo.server.log;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.TreeMap;
import java.util.Vector;

import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.runtime.LogConfig;
import zenvizo.server.deploy.runtime.LogWriterConfig;
import zenvizo.util.LogRecord;

public class Logger extends Thread {

	LogWriter logWriter;
	PrintWriter logPrinter;
	Object lock;
	Vector listeners;
	Thread logThread;
	boolean disabled=false;
	/**
	 * Milliseconds the log loop and stopWriters() wait on the lock before rechecking.
	 */
	int period=60000;
	LogConfig logConfig;
	volatile boolean writersStopped;
	volatile LogDispatcherImpl logDispatcher;
	volatile JdbcLog jdbcLog;
	volatile SuperviserLog superviserLog;
	LogMaintenance maintenance;


	public Logger ( LogConfig lc, int pri ) {
		// Priority is applied only within the thread range; as a daemon this thread does not keep
		// the JVM alive.
		super(Thread.currentThread().getThreadGroup(),"LOG");
		if( pri <= Thread.MAX_PRIORITY && pri >= Thread.MIN_PRIORITY ) {
			setPriority( pri );
		}
		setDaemon(true);
		logConfig=lc;
		logWriter=new LogWriter();
		// Sharing the writer's queue as the lock lets each write's notifyAll wake the log() loop.
		lock=logWriter.getLock();
		logPrinter=new LogPrintWriter(logWriter);
		listeners=new Vector();
		startWriters();
		start();
	}

	public Logger ( LogConfig lc, String domain, String server, int pri ) {
		super(Thread.currentThread().getThreadGroup(),"LOG");
		if( pri <= Thread.MAX_PRIORITY && pri >= Thread.MIN_PRIORITY ) {
			setPriority( pri );
		}
		setDaemon(true);
		logConfig=lc;
		StringBuffer sn=new StringBuffer(domain);
		// For domain "d" and server "s" the name is
		// "d:j2eeType=LogModule,name=logger,J2EEServer=s".
		sn.append(':').append("j2eeType=LogModule,name=logger");
		sn.append(",J2EEServer=");
		sn.append(server);
		logConfig.setObjectName(sn.toString());
		logWriter=new LogWriter();
		lock=logWriter.getLock();
		logPrinter=new LogPrintWriter(logWriter);
		listeners=new Vector();
		startWriters();
		start();
	}

	/**
	 * For each auto-enabled config, instantiates the named class, configures it, starts it and
	 * registers it as a listener; a SuperviserLog is only kept, for startSuperviserLog(). The
	 * dispatcher and a system JdbcLog are remembered for their getters.
	 */
	private synchronized void startWriters() {
		LogWriterConfig[] lwc=logConfig.getLogWriterConfig();
		TreeMap errors=new TreeMap();
		superviserLog=null;
		jdbcLog=null;
		writersStopped=false;
		for( int i=0; i<lwc.length; i++ ) {
			if( lwc[i].getAutoEnable() ) try {
				AbstractLog lw=(AbstractLog)Class.forName(lwc[i].getLogWriterClass()).newInstance();
				lw.setName(lwc[i].getName());
				lw.setLaconic(lwc[i].getLaconic());
				lw.setTraceErrors(lwc[i].getTraceErrors());
				ConfigProperty.configure(lw,lwc[i].getConfigProperty());
				lw.setFilters(lwc[i].getLogEventFilter());
				lwc[i].setContent(lw);
				if( lw instanceof SuperviserLog ) {
					superviserLog=(SuperviserLog)lw;
				} else {
					lw.start();
					addLogMessageListener(lw);
					if     ( lw instanceof LogDispatcherImpl ) logDispatcher=(LogDispatcherImpl)lw;
					else if( lw instanceof JdbcLog ) if(((JdbcLog)lw).getSystem()) jdbcLog=(JdbcLog)lw;
				}
			} catch( Throwable e ) {
				Throwable cx=e; 
				// Only one level of cause is unwrapped.
				if( cx.getCause() != null ) cx=cx.getCause();
				errors.put(lwc[i].getName(),cx);
				System.err.println(LogRecord.getServerString("manager.create-error")
					+ " " + lwc[i].getLogWriterClass() + " " + cx.toString() );
				cx.printStackTrace();
			}
		}
		// Creation errors are sent as error events to the writers that did start, in name order
		// from the TreeMap, with sequences 0, 1, 2 and so on.
		if( errors.size() > 0 ) {
			long now=System.currentTimeMillis();
			long idx=0;
			for(Iterator it=errors.keySet().iterator(); it.hasNext(); ) {
				String n=(String)it.next();
				Throwable t=(Throwable)errors.get( n );
				LogEvent le=new LogEvent();
				le.setEventName("server");
				le.setEventLevel("error");
				le.setEventModule("logger");
				le.setThread(Thread.currentThread().getName());
				le.setName(n);
				le.setMessage(t.toString());
				le.setTime(now);
				le.setSequence(idx++);
				le.put("error",t);
				fireLogMessageEvent(le);
			}
			try {
					Thread.currentThread().sleep(10);
			} catch(Exception e0){}
		}
	}

	public synchronized PrintWriter getLogWriter() {
		if(listeners.size() > 0) return logPrinter;
		return null;
	}
	
	public synchronized void addLogMessageListener(LogMessageListener l) {
		if(!listeners.contains(l)) listeners.addElement(l);
	}

	public synchronized void removeLogMessageListener(LogMessageListener l) {
		listeners.removeElement(l);
	}

	/**
	 * A null record is the stop signal; each listener's exceptions are swallowed so the rest still
	 * receive the event.
	 */
	private void fireLogMessageEvent(LogEvent record) {
		int i;
		LogMessageEvent e = new LogMessageEvent (record,this);
		for (i = 0; i < listeners.size(); i++) {
			if( record == null ) {
				System.err.println("Logger: sending stop message to " + listeners.elementAt(i).getClass().getName() );
			}
			try {
				((LogMessageListener) listeners.elementAt(i)).logMessage(e);
			} catch(Throwable t){}
		}
	}

	public synchronized boolean hasLogMessageListener() {
		if( listeners.size() > 0 ) return true;
		return false;
	}

	public void run() {
		logThread=Thread.currentThread();
		maintenance=new LogMaintenance();
		maintenance.start();
		log();
	}

	public synchronized void startLogger(boolean all) {
		logWriter.start();
		// Listeners are cleared first so rebuilt writers are not added beside the stopped ones.
		if( all && writersStopped ) { listeners.clear(); startWriters(); }
		// stopLogger ended the maintenance thread: a new one takes over.
		if( maintenance != null && !maintenance.serve ) { maintenance=new LogMaintenance(); maintenance.start(); }
	}

	public synchronized void stopLogger(boolean all) {
		// Queueing stops first, so with all set the drain in stopWriters() can finish.
		logWriter.stop();
		if( all && !writersStopped ) stopWriters();
		// Clearing serve and notifying ends the maintenance thread without waiting out its minute.
		maintenance.stopMaintenance();
		try {
			synchronized(maintenance) {
				maintenance.notifyAll();
			}
		} catch(Throwable t) {
			t.printStackTrace();
		}
	}

	public synchronized void stopWriters() {
		System.err.println("Logger.stopWriters...");
		writersStopped=true;
		synchronized( lock ) {
			// Waits until log() has emptied the queue; log() calls notifyAll after each drain.
			while( ((LinkedList)lock).size() > 0 ) {
				try {
					lock.wait(period);
				} catch( InterruptedException e ) {}
			}
			lock.notifyAll();
		}
		fireLogMessageEvent(null);
	}

	/**
	 * Also stops a running SuperviserLog, which stopWriters() does not reach unless it was
	 * registered.
	 */
	protected void finalize() {
		stopLogger(true);
		if( superviserLog != null ) {
			if( !superviserLog.isStopped() ) {
				System.err.println("Logger is stopping SuperviserLog...");
				superviserLog.stop();
			} else {
				System.err.println("Logger: SuperviserLog already stopped...");
			}
		}
	}

	/**
	 * Holding the lock, drains the queue until getRecord() throws NoSuchElementException on the
	 * empty list, which is not printed; then notifies stopWriters() waiters and waits up to period
	 * for new records.
	 */
	private void log() {
		while(!disabled) {
			synchronized( lock ) {
				if( disabled ) break;
				Object record=null;
				try {
					while( (record=logWriter.getRecord()) != null ) {
						boolean fireLog=true;
						// Plain character writes are echoed to System.err and parsed into a
						// LogEvent; text that fails to parse is not dispatched.
						if( record instanceof char[] ) {
							String s=new String((char[])record);
							System.err.println( "LOG [" + s + "]" );
							try {
								record= new LogEvent(new String((char[])record));
							} catch(IllegalArgumentException e) {
								fireLog=false;
								e.printStackTrace();
							}
						}
						if( fireLog ) fireLogMessageEvent((LogEvent)record);
					}
				} catch( Throwable nex ) {
					if(!(nex instanceof NoSuchElementException))nex.printStackTrace();
				}
				lock.notifyAll();
				try {
					lock.wait(period);
				} catch( Exception e ) {
				}
			}
		}
	}
	
	/**
	 * Returns false and changes nothing for an equal config; otherwise drains and stops the
	 * writers, unbinds a bound dispatcher and builds new writers from lc.
	 */
	public synchronized boolean reconfigure(LogConfig lc) {
		if( logConfig.equals(lc) ) {
			System.err.println("Logger nothing to do!");
			return false;
		}
		System.err.println("Logger reconfigure.");
		logConfig=lc;
		LogRecord.configure(this);
		stopWriters();
		if( logDispatcher != null && logDispatcher.isBound() ) {
			logDispatcher.unbind();
			logDispatcher=null;
		}
		listeners.clear();
		startWriters();
		return true;
	}
	
	public LogDispatcherImpl getLogDispatcher() {
		return logDispatcher;
	}

	public JdbcLog getJdbcLog() {
		return jdbcLog;
	}

	public SuperviserLog getSuperviserLog() {
		return superviserLog;
	}
	
	public Vector getListeners() {
		return listeners;
	}
	
	/**
	 * Starts the SuperviserLog held back by startWriters() before registering it; if none was
	 * configured, the exception is printed.
	 */
	public void startSuperviserLog() {
		System.err.println("Logger: starting SuperviserLog...");
		try {
			superviserLog.start();
			addLogMessageListener(superviserLog);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Every 60 seconds calls maintenance() on each listener; a listener that is not an AbstractLog
	 * fails the cast, which is printed and skipped.
	 */
	class LogMaintenance extends Thread {
		boolean serve=true;
		LogMaintenance() {
			super(Thread.currentThread().getThreadGroup(),"LogMaintenance");
			setPriority( Thread.MIN_PRIORITY );
			setDaemon(true);
		}
		void stopMaintenance() {
			serve=false;
		}
		public void run() {
			while(serve) {
				synchronized(this) {
					try{ wait(60000); } catch(Exception e0){}
				}
				if(!serve) break;
				for( int i=0;i<listeners.size();i++ ) try {
					((AbstractLog)listeners.elementAt(i)).maintenance();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			System.err.println("LogMaintenance thread stopped...");
		}
	}
}
