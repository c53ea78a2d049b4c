package zenvizo.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The content of one log event as LogEvent.fill copies it: code (event name), level, module,
 * the map of fields and the data associated with the event.
 */
public class SimpleLogRecord {

	protected String code;
	protected String level;
	protected String module;
	protected Map fields = new HashMap();
	protected Object associatedData;
	protected Object associatedDataMessageContext;
	protected boolean recoverable;

	/** Event name, e.g. "module-error". */
	public String getCode() {
		return code;
	}

	public String getLevel() {
		return level;
	}

	public String getModule() {
		return module;
	}

	/**
	 * Holds "thread", "sequence", "time" (a Date), "message" and every added field. Values are
	 * String or String[], except time.
	 */
	public Map getFields() {
		return fields;
	}

	public Object getAssociatedData() {
		return associatedData;
	}

	public Object getAssociatedDataMessageContext() {
		return associatedDataMessageContext;
	}

	public boolean getRecoverable() {
		return recoverable;
	}
}
