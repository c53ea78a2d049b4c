package zenvizo.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import zenvizo.server.log.AbstractLog;
import zenvizo.server.log.LogEvent;
import zenvizo.server.log.Logger;

/**
 * A reusable log record. Code fills it with a message key ("module.code"), adds fields and prints
 * it to the server log writer, which copies it into a LogEvent at once, so the record may be
 * refilled right after print.
 * <p>
 * The message of a record is its key; the text of the key is looked up in the message bundle by
 * getMessageText when the LOG thread delivers the event, and text that is not a key is kept as
 * it is.
 * <p>
 * fill and addField answer whether the logger given to configure would accept the event: true
 * when at least one of its writers passes it through its filters. Without a logger, or with a
 * logger without writers, nothing is accepted.
 */
public class LogRecord extends SimpleLogRecord {

	/** Bundle of the server messages. */
	static final String SERVER_BUNDLE = "zenvizo.server.LogResources";

	static volatile Logger logger;
	static volatile String userBundle;
	static long lastSequence;

	public LogRecord() {
	}

	public static LogRecord newInstance() {
		return new LogRecord();
	}

	/**
	 * The level follows the code of the key: a code ending with "error" gives "error", the code
	 * "start" gives "start", any other code "info".
	 */
	public boolean fill(String key) {
		String level = "info";
		if (isKey(key)) {
			String c = key.substring(key.indexOf('.') + 1);
			if (c.endsWith("error"))
				level = "error";
			else if ("start".equals(c))
				level = "start";
		}
		return fill(level, key);
	}

	/**
	 * A key "manager.module-error" gives module "manager" and code "module-error". Any other text
	 * (a message already translated, a bare word) is taken as the message of a "server" module
	 * record whose code is the level.
	 */
	public boolean fill(String level, String key) {
		reset(level);
		if (isKey(key)) {
			int dot = key.indexOf('.');
			module = key.substring(0, dot);
			code = key.substring(dot + 1);
		} else {
			module = "server";
			code = level;
		}
		if (key != null)
			fields.put("message", key);
		return accepted();
	}

	/**
	 * Record of a user component: the key is the code and the detail the message (the key when
	 * there is no detail). A null level stands for "user".
	 */
	public boolean fill(String level, String module, String key, String detail) {
		reset(level == null ? "user" : level);
		this.module = module;
		code = key;
		String msg = (detail != null) ? detail : key;
		if (msg != null)
			fields.put("message", msg);
		return accepted();
	}

	/**
	 * The field is stored, and the answer tells whether the event with this field is still
	 * accepted. A name added twice holds a String[] of its values in order; "message" replaces
	 * the message. A null name or value adds nothing.
	 */
	public boolean addField(String name, String value) {
		if (name != null && value != null) {
			Object old = fields.get(name);
			if (old == null || "message".equals(name)) {
				fields.put(name, value);
			} else if (old instanceof String[]) {
				String[] o = (String[]) old;
				String[] n = new String[o.length + 1];
				System.arraycopy(o, 0, n, 0, o.length);
				n[o.length] = value;
				fields.put(name, n);
			} else {
				fields.put(name, new String[] { (String) old, value });
			}
		}
		return accepted();
	}

	/** Stores the stack trace as field "error"; null removes it. */
	public void setError(Throwable t) {
		if (t == null)
			fields.remove("error");
		else
			fields.put("error", stackTrace(t));
	}

	/** Stores the stack trace of a wrapped target exception as field "target-error". */
	public void setTargetError(Throwable t) {
		if (t == null)
			fields.remove("target-error");
		else
			fields.put("target-error", stackTrace(t));
	}

	public void setAssociatedData(Object o) {
		associatedData = o;
	}

	public void setAssociatedDataMessageContext(Object o) {
		associatedDataMessageContext = o;
	}

	public void setRecoverable(boolean b) {
		recoverable = b;
	}

	/**
	 * Text of a server message key; an unknown key is answered with the key itself.
	 */
	public static String getServerString(String key) {
		String s = lookup(SERVER_BUNDLE, key);
		return (s != null) ? s : key;
	}

	/**
	 * Text of a message key, looked up in the user bundle first, then in the server bundle.
	 * Anything that is not a known key comes back unchanged.
	 */
	public static String getMessageText(String msg) {
		if (msg == null)
			return null;
		String s = null;
		String ub = userBundle;
		if (ub != null)
			s = lookup(ub, msg);
		if (s == null)
			s = lookup(SERVER_BUNDLE, msg);
		return (s != null) ? s : msg;
	}

	/** The writers of this logger decide from now on which events are accepted. */
	public static void configure(Logger l) {
		logger = l;
	}

	public static void setUserBundle(String bundle) {
		userBundle = bundle;
	}

	/** The record as the log would print it, message text included. */
	public String toString() {
		if (fields.get("thread") == null)
			return "<" + code + " level=\"" + level + "\" module=\"" + module + "\"/>";
		return toEvent().toString();
	}

	/**
	 * Clears the fields of the previous use and stamps thread, time and the next sequence. The
	 * associated data and message context are kept.
	 */
	private void reset(String lvl) {
		fields.clear();
		level = lvl;
		code = null;
		module = null;
		recoverable = false;
		fields.put("thread", Thread.currentThread().toString());
		fields.put("time", new Date());
		fields.put("sequence", Long.toString(nextSequence()));
	}

	private static synchronized long nextSequence() {
		return ++lastSequence;
	}

	/** "module.code": a dot with text on both sides, and no white space. */
	private static boolean isKey(String key) {
		if (key == null)
			return false;
		int dot = key.indexOf('.');
		if (dot <= 0 || dot == key.length() - 1)
			return false;
		for (int i = 0; i < key.length(); i++)
			if (Character.isWhitespace(key.charAt(i)))
				return false;
		return true;
	}

	private LogEvent toEvent() {
		LogEvent evt = new LogEvent();
		evt.fill(this);
		if (!"user".equals(level))
			evt.setMessage(getMessageText(evt.getMessage()));
		return evt;
	}

	private boolean accepted() {
		Logger l = logger;
		if (l == null)
			return false;
		Object[] writers = l.getListeners().toArray();
		LogEvent evt = null;
		for (int i = 0; i < writers.length; i++) {
			if (!(writers[i] instanceof AbstractLog))
				return true;
			if (evt == null)
				evt = toEvent();
			try {
				if (((AbstractLog) writers[i]).checkFilters(evt))
					return true;
			} catch (RuntimeException x) {
				// A filter that cannot judge this event (e.g. a repeated field) leaves the
				// decision to the writer.
				return true;
			}
		}
		return false;
	}

	private static String stackTrace(Throwable t) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);
		pw.flush();
		return sw.toString();
	}

	private static String lookup(String bundle, String key) {
		if (key == null)
			return null;
		try {
			return ResourceBundle.getBundle(bundle).getString(key);
		} catch (MissingResourceException x) {
			return null;
		}
	}
}
