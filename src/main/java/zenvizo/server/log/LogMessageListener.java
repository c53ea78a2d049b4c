/*
 * Callback for Logger's dispatched events; a null record means stop.
 */
package zenvizo.server.log;

public interface LogMessageListener {
	public abstract void logMessage(LogMessageEvent e);
	public abstract void start();
	public abstract void stop();
	public abstract boolean isStopped();
}
