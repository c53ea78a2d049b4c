package zenvizo.server.log;

import java.util.EventObject;

/**
 * LogMessageEvent is an EventObject subclass where the event
 * source is the Logger that dispatched it.<br>
 *
 */

public class LogMessageEvent extends EventObject {

	LogEvent record;
	
	/**
	 * Logger sends a null record to tell listeners to stop.
	 */
	LogMessageEvent(LogEvent r, Object source) {
		super(source);
		record=r;
	}

	public LogEvent getRecord() {
		return record;
	}

}
