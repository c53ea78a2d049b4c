package zenvizo.server.log;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Serializable;
import java.io.StringReader;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.runtime.LogEventFilter;
import zenvizo.util.SimpleLogRecord;
import zenvizo.util.StringParser;

/** This class takes an XML-compliant, but somewhat arbitrary,
	string document and acts as an adapter to it.  These documents
	are typically log events but not necessary so.
*/
public class LogEvent extends TreeMap implements Serializable {
	static final long serialVersionUID = 7988754598424712055L;
	/**
	 * Shared by all instances for both parsing and printing the time, as in "2002:12:03
	 * 14:39:20:702".
	 */
	protected static SimpleDateFormat format = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss:SSS");
	protected String eventName;
	protected String eventLevel;
	protected String eventModule;
	protected String id;
	protected String message;
	protected String thread;
	protected boolean sessHead;
	protected String sessId;
	protected String name;
	protected long sequence;
	protected long time;
	protected Object associatedData;
	protected Object associatedDataMessageContext;
	protected boolean recoverable;
	/**
	 * The line separator used in all output and to join multi-line element content.
	 */
	private String nl = System.getProperty("line.separator");

	/**
	 * Not written by Java serialization, but save and load carry it.
	 */
	public transient int repeat;

	/** Empty constructor. */
	public LogEvent() {};

	/** Constructor from a string document.
		@param evt The document as a string.
	*/
	public LogEvent(String evt) {
		fill(evt);
	}

	/** Fill this log event by parsing an XML document
		which is a string.
	*/
	public synchronized void fill(String evt) {
		clear();
		LineNumberReader reader = new LineNumberReader(new StringReader(evt));
		String tag = null;
		Map multi = null;
		try {
			while(true) {
				// Lines are trimmed, so indentation is free, but the closing tag must stand alone
				// on its line.
				String line = reader.readLine().trim();
				if(line.length() == 0)
					continue;
				if(tag == null) {
					if(line.charAt(0) != '<')
						throw new IllegalArgumentException(line);
					// opening tag
					int space = line.indexOf(' ');
					StringBuffer tsb = new StringBuffer("</");
					eventName = line.substring(1,space);
					tsb.append(line.substring(1,space));
					tsb.append('>');
					// The closing tag, such as "</module-error>"; the document ends at the first
					// trimmed line equal to it.
					tag = tsb.toString();
					// check for level and module
					StringTokenizer st = new StringTokenizer(line, " =\"");
					st.nextToken();
					// Type 1 means the next token is the level, and 2 means it is the module. A
					// module is only recognised after a level was found, and scanning of the line
					// stops after it.
					int type = 0;
					while(st.hasMoreTokens()) {
						if(type == 1) {
							eventLevel = st.nextToken();
							type = 0;
							continue;
						}
						if(type == 2) {
							eventModule = st.nextToken();
							break;
						}
						String val = st.nextToken();
						if(eventLevel == null && "level".equals(val)) {
							type = 1;
							continue;
						}
						if(eventLevel != null && "module".equals(val)) {
							type = 2;
							continue;
						}
					}
				} else if(line.equals(tag)) {
					break;
				} else {
					StringTokenizer st = new StringTokenizer(line, "<>");
					// The key is the text between the first '<' and '>', so "<message>x</message>"
					// gives "message".
					String key = st.nextToken();
					String val = null;
					val = readContent(key, line, reader);
					Object realVal = null;
					// Empty elements are dropped and never reach the map.
					if(val != null && val.length() > 0) {
						if(get(key) != null) {
							// multiple entries...
							if(multi == null) multi = new HashMap();
							// The first repeat of a key seeds the list with the value already in
							// the map, and later repeats reuse that list. Until the loop below
							// runs, the map holds only the latest string.
							List list = (List)multi.get(key);
							if(list == null) {
								list = new ArrayList();
								list.add(get(key));
							}
							multi.put(key, list);
							list.add(val);
							realVal = list;
						} else
							realVal = val;
						put(key, val);
					}
				}
			}
		} catch(IOException x) {
			throw new IllegalArgumentException(x.toString());
		} finally {
			try {
				reader.close();
			} catch(IOException x) {}
		}
		// set default values...
		message = (String)remove("message");
		thread = (String)remove("thread");
		if(thread != null) {
			// "Thread[ZenvizoServer,5,main]" becomes "ZenvizoServer,5,main"; a value without both
			// brackets is kept whole.
			int start = thread.indexOf("[");
			int stop = thread.indexOf("]");
			if(start != -1 && stop != -1)
				thread = thread.substring(start+1, stop);
		}

		String sval = (String)remove("sequence");
		// A sequence element is required: a missing or non-numeric value throws
		// NumberFormatException.
		sequence = Long.parseLong(sval);
		name = (String)remove("name");
		id = (String)remove("id");
		sessId = (String)remove("sess-id");
		// Only the presence of sess-head counts; its text is ignored.
		sessHead = (remove("sess-head") != null);
		sval = (String)remove("time");
		// Time must match format, as in "2002:12:03 14:39:20:702"; otherwise parse returns null
		// and getTime throws.
		synchronized(format) {
			time = format.parse(sval, new ParsePosition(0)).getTime();
		}

		// modifiy multivalue fields...
		if(multi != null) {
			Iterator it = multi.keySet().iterator();
			while(it.hasNext()) {
				Object key = it.next();
				String[] vals =
					(String[])((List)multi.get(key)).toArray(new String[0]);
				// Repeated elements end up as one String[] in document order; two <path> lines
				// give a two-element array.
				put(key, vals);
			}
		}
	}

	/** Fill from a SimpleLogRecord. */
	public synchronized void fill(SimpleLogRecord evt) {
		clear();
		eventName = evt.getCode();
		eventLevel = evt.getLevel();
		eventModule = evt.getModule();
		associatedData = evt.getAssociatedData();
		associatedDataMessageContext = evt.getAssociatedDataMessageContext();
		recoverable = evt.getRecoverable();
		putAll(evt.getFields());
		// set default values...
		Object o = remove("message");
		try {
			// The message may arrive as a String or as a String[], and for an array the first
			// element is taken.
			if(o instanceof String) message = (String)o;
			else if(o instanceof String[]) message = ((String[])o)[0];
		} catch(ClassCastException e) {
			System.err.println("LogEvent.fill: message entry is "+ o.getClass().getName());
			e.printStackTrace();
		}
		// The record must carry a thread field, since it is dereferenced without a null check.
		thread = getString(remove("thread"));
		int start = thread.indexOf("[");
		int stop = thread.indexOf("]");
		if(start >= 0 && stop > 0)
			thread = thread.substring(start+1, stop);
		String sval = getString(remove("sequence"));
		sequence = Long.parseLong(sval);
		name = getString(remove("name"));
		id = getString(remove("id"));
		sessId = getString(remove("sess-id"));
		sessHead = (remove("sess-head") != null);
		// Here time must be a Date object, not the formatted string that fill(String) expects.
		Date date = (Date)remove("time");
		time = date.getTime();
	}

	// getters and setters...
	/** Get the event name. */
	public String getEventName() {
		return eventName;
	}
	/** Set the event name. */
	public void setEventName(String s) {
		eventName = s;
	}
	/** Get the event level. */
	public String getEventLevel() {
		return eventLevel;
	}
	/** Set the event level. */
	public void setEventLevel(String s) {
		eventLevel = s;
	}
	/** Get the event module. */
	public String getEventModule() {
		return eventModule;
	}
	/** Set the event module. */
	public void setEventModule(String s) {
		eventModule = s;
	}
	/** Get the associated name. */
	public String getName() {
		return name;
	}
	/** Set the associated name. */
	public void setName(String s) {
		name = s;
	}
	/** Get the message. */
	public String getMessage() {
		return message;
	}
	/** Set the message. */
	public void setMessage(String s) {
		message = s;
	}
	/** Get the associated data, if any. */
	public Object getAssociatedData() {
		return associatedData;
	}
	/** Set the associated data. */
	public void setAssociatedData(Object o) {
		associatedData = o;
	}
	/** Get the associated data message context, if any. */
	public Object getAssociatedDataMessageContext() {
		return associatedDataMessageContext;
	}
	/** Set the associated data message context. */
	public void setAssociatedDataMessageContext(Object o) {
		associatedDataMessageContext = o;
	}
	/** Get the recoverable flag. */
	public boolean getRecoverable() {
		return recoverable;
	}
	/** Set the recoverable flag. */
	public void setRecoverable(boolean b) {
		recoverable = b;
	}
	/** Get the thread which originated the event. */
	public String getThread() {
		return thread;
	}
	/** Set the thread. */
	public void setThread(String s) {
		thread = s;
	}
	/** Get the event time. */
	public long getTime() {
		return time;
	}
	/** Set the event time. */
	public void setTime(long t) {
		time = t;
	}
	/** Get the event sequence. */
	public long getSequence() {
		return sequence;
	}
	/** Set the event sequence. */
	public void setSequence(long t) {
		sequence = t;
	}
	/** Get the session id. */
	public String getSessionId() {
		return sessId;
	}
	/** Set the session id. */
	public void setSessionId(String s) {
		sessId = s;
	}
	/** Get the id of the object that the event refers to. */
	public String getId() {
		return id;
	}
	/** Set the id of the object that the event refears to. */
	public void setId(String s) {
		id = s;
	}
	/** Get the session head flag. */
	public boolean isSessHead() {
		return sessHead;
	}
	/** Print this as a string representation of an XML document.
	 * The document includes all fields, with the full error stack.
		@return The XML document as a string.
	*/
	public String toString() {
		return toString(false, true);
	}
	/** Print this as a string representation of an XML document.
		@param laconic If true, not all fields and related values
		are printed. If false, everything is printed.
		@param traceErrors If true, and laconic is false,
		and the "error" field is defined, each line of the error
		stack is printed. Otherwise, only the first line is printed.
		@return The XML document as a string.
	*/
	public String toString(boolean laconic, boolean traceErrors) {
		StringBuffer sb = new StringBuffer("<");
		sb.append(eventName == null ? "null" : eventName);
		sb.append(" level=\"").append(eventLevel == null ? "null" : eventLevel);
		sb.append("\" module=\"").append(eventModule == null ? "null" : eventModule);
		sb.append("\">").append(nl);
		sb.append("\t<message>").append(message).append("</message>").append(nl);
		if(!laconic)
			sb.append("\t<thread>").append(thread).append("</thread>").append(nl);
		sb.append("\t<sequence>").append(Long.toString(sequence)).append("</sequence>").append(nl);
		synchronized(format) {
			sb.append("\t<time>").append(format.format(new Date(time))).append("</time>").append(nl);
		}
		if(name != null)
			sb.append("\t<name>").append(name).append("</name>").append(nl);
		String s;
		// These three are printed at fixed positions and skipped in the loop below. They must be
		// Strings or the cast throws.
		if((s = (String)get("application")) != null)
			sb.append("\t<application>").append(s).append("</application>").append(nl);
		if((s = (String)get("sub-module")) != null)
			sb.append("\t<sub-module>").append(s).append("</sub-module>").append(nl);
		if((s = (String)get("method")) != null)
			sb.append("\t<method>").append(s).append("</method>").append(nl);
		if(id != null)
			sb.append("\t<id>").append(id).append("</id>").append(nl);
		if(sessId != null)
			sb.append("\t<sess-id>").append(sessId).append("</sess-id>").append(nl);
		if(sessHead)
			sb.append("\t<sess-head>true</sess-head>").append(nl);
		if(!laconic) {
			// TreeMap iterates keys in sorted order, and values other than String and String[] are
			// not printed.
			Iterator it = entrySet().iterator();
			while(it.hasNext()) {
				Map.Entry ent = (Map.Entry)it.next();
				// application, sub-module and method are already printed above
				if("application".equals(ent.getKey()) || "sub-module".equals(ent.getKey()) 
						|| "method".equals(ent.getKey()))
					continue;
				Object val = ent.getValue();
				if(val instanceof String) {
					// Without traceErrors only the first line of the stack is kept.
					if(!traceErrors && "error".equals(ent.getKey())) {
						try {
							LineNumberReader lnr = new LineNumberReader(new StringReader((String)val));
							val = lnr.readLine(); 
						} catch(IOException ioe) {}
					}
					sb.append("\t<").append((String)ent.getKey()).append('>');
					sb.append((String)val).append("</");
					sb.append((String)ent.getKey()).append('>').append(nl);
				} else if(val instanceof String[]) {
					String[] multi = (String[])val; 
					for(int i = 0; multi != null && i < multi.length; i++) {
						sb.append("\t<").append((String)ent.getKey()).append('>');
						sb.append(multi[i]).append("</");
						sb.append((String)ent.getKey()).append('>').append(nl);
					}
				}
			}
		} else {
			// laconic
			// print stack if requested...
			if(get("error") != null) {
				try {
					String err = (String)get("error");
					LineNumberReader lnr = new LineNumberReader(new StringReader(err));
					String line;
					if(!traceErrors) {
						sb.append("\t<error>").append(lnr.readLine()).append("</error>").append(nl);
					} else {
						sb.append("\t<error>");
						while((line = lnr.readLine()) != null) {
							// Frames from reflection, RMI and security packages are dropped. Only
							// lines starting with a tab and "at " are matched.
							if(	!line.startsWith("\tat sun.reflect.") &&
									!line.startsWith("\tat sun.rmi.") &&
									!line.startsWith("\tat java.security.") &&
									!line.startsWith("\tat java.lang.reflect")) {
								sb.append(line).append(nl);
							}
						}
						sb.append("\t</error>").append(nl);
					}
				} catch(IOException iox) {}
			}
		}
		sb.append("</").append(eventName == null ? "null" : eventName);
		sb.append('>').append(nl);
		return sb.toString();
	}

	/** Write this as a simple string document, for printing.
		@param laconic If true, not all fields and related values
		are printed. If false, everything is printed.
		@param traceErrors If true, and laconic is false,
		and the "error" field is defined, each line of the error
		stack is printed. Otherwise, only the first line is printed.
		@return A string.
	 */
	public String simpleString(boolean laconic, boolean traceErrors) {
		StringBuffer sb = new StringBuffer();
		// The header reads like "2002:12:03 14:39:20:702 error [manager] module-error #
		// name.method : message".
		synchronized(format) {
			sb.append(format.format(new Date(time))).append(" ");
		}
		sb.append(eventLevel).append(" ");
		sb.append("[").append(eventModule).append("] ");
		sb.append(eventName);
		sb.append(" # ");
		if(name != null) {
			sb.append(name);
			if(get("method") != null)
				sb.append(".").append(get("method"));
			sb.append(" : ");
		}
		sb.append(message);

		// In laconic mode without traceErrors the first error line goes on the header line; with
		// traceErrors the filtered stack follows below instead.
		if(laconic && !traceErrors && get("error") != null) {
			try {
				LineNumberReader lnr = new LineNumberReader(new StringReader((String)get("error")));
				sb.append(" ### ERROR ### ").append(lnr.readLine());
			} catch(IOException iox) {}
		}

		sb.append(nl);
		if(!laconic) {
			Iterator it = entrySet().iterator();
			while(it.hasNext()) {
				Map.Entry ent = (Map.Entry)it.next();
				// don't print method
				if("method".equals(ent.getKey()))
					continue;
				Object val = ent.getValue();
				if(val instanceof String) {
					sb.append("\t").append((String)ent.getKey()).append(" = ");
					if("error".equals(ent.getKey())) {
						LineNumberReader lnr = new LineNumberReader(new StringReader((String)val));
						try {
							if(!traceErrors) {
								sb.append(lnr.readLine()).append(nl);
							} else {
								String line;
								while((line = lnr.readLine()) != null) {
									if(	!line.startsWith("\tat sun.reflect.") &&
											!line.startsWith("\tat sun.rmi.") &&
											!line.startsWith("\tat java.security.") &&
											!line.startsWith("\tat java.lang.reflect")) {
										sb.append(line).append(nl);
									}
								}
							}
						} catch(IOException iox) {}
					} else
						sb.append(val).append(nl);
				} else if(val instanceof String[]) {
					String[] multi = (String[])val; 
					for(int i = 0; multi != null && i < multi.length; i++) {
						sb.append("\t").append(ent.getKey()).append(" = ");
						sb.append(multi[i]).append(nl);
					}
				}
			}
		} else {
			// laconic
			// print stack if requested...
			if(traceErrors && get("error") != null) {
				try {
					String err = (String)get("error");
					LineNumberReader lnr = new LineNumberReader(new StringReader(err));
					String line;
					while((line = lnr.readLine()) != null) {
						if(	!line.startsWith("\tat sun.reflect.") &&
								!line.startsWith("\tat sun.rmi.") &&
								!line.startsWith("\tat java.security.") &&
								!line.startsWith("\tat java.lang.reflect")) {
							sb.append(line).append(nl);
						}
					}
				} catch(IOException iox) {}
			}
		}

		return sb.toString();
	}

	private String readContent(String name, String line, LineNumberReader reader) throws IOException {
		StringBuffer tb = new StringBuffer("</");
		tb.append(name).append('>');
		String tag = tb.toString();

		// A line holding only "<key>" means the content starts on the next line.
		if(line.length() == name.length()+2)
			line = null;
		else
			line = line.substring(name.length()+2);
		StringBuffer sb = new StringBuffer();
		while(true) {
			if(line != null) {
				int idx = line.indexOf(tag);
				// Text before the closing tag on the same line is the last piece, and no line
				// separator is added after it.
				if(idx > 0) {
					sb.append(line.substring(0, idx));
					return sb.toString();
				}
				// A closing tag at the start of a line ends the content, and earlier lines keep
				// their trailing separator.
				if(idx == 0)
					return sb.toString();
				// Lines in between are not trimmed and are joined with the platform separator.
				sb.append(line).append(nl);
			}
			line = reader.readLine();
			if(line == null)
				throw new IOException("unexpected end of document in " + name);
		}
	}

	/** Test. */
	public static void main(String[] args) {
		String evt = 
			"<module-error level=\"error\" module=\"manager\">\n" +
				"<message>Error while loading module definition</message>\n" +
				"<time>2002:12:03 14:39:20:702</time>\n" +
				"<thread>Thread[ZenvizoServer,5,main]</thread>\n" +
				"<sequence>3</sequence>\n" +
				"<type>application</type>\n" +
				"<deployed-object>zenvizo/server/system</deployed-object>\n" +
				"<path>zenvizo/server/system/connectorgw/META-INF/service-jar.xml</path>\n" +
				"<error>\n" +
					"java.io.IOException: Stream closed\n" +
			"at java.io.BufferedInputStream.ensureOpen(BufferedInputStream.java:120)\n" +
			"at java.io.BufferedInputStream.available(BufferedInputStream.java:336)\n" +
			"at zenvizo.util.FileContent.getContent(FileContent.java:27)\n " +
				"</error>\n" +
				"<name>ejb/assejb.ejbRemove()</name>\n" +
				"<id>ass.Assejb_JRMP@871e65</id>\n" +
				"<sess-id>100069a1a269ef000000</sess-id>\n" +
				"<sess-head>true</sess-head>\n" +
			"</module-error>";
		// Parses a sample document, prints it and runs it through three filters.
		LogEvent le = new LogEvent(evt);
		ConfigProperty[] cp = null;
		LogEventFilter[] flt = new LogEventFilter[3];
		flt[0] = new LogEventFilter();
			flt[0].setType("exclude");
			flt[0].setCheckAll(true);
			flt[0].setSufficient(true);
			cp = new ConfigProperty[2];
				cp[0] = new ConfigProperty();
					cp[0].setConfigPropertyName("event-name");
					cp[0].setConfigPropertyValue("^module-.*");
					cp[0].setConfigPropertyType("regexp");
				cp[1] = new ConfigProperty();
					cp[1].setConfigPropertyName("type");
					cp[1].setConfigPropertyValue("application");
					cp[1].setConfigPropertyType("identical");
			flt[0].setConfigProperty(cp);
		flt[1] = new LogEventFilter();
			flt[1].setType("exclude");
			flt[1].setCheckAll(true);
			flt[1].setSufficient(true);
			cp = new ConfigProperty[2];
				cp[0] = new ConfigProperty();
					cp[0].setConfigPropertyName("event-name");
					cp[0].setConfigPropertyValue("error");
					cp[0].setConfigPropertyType("contains");
				cp[1] = new ConfigProperty();
					cp[1].setConfigPropertyName("type");
					cp[1].setConfigPropertyValue("application");
					cp[1].setConfigPropertyType("identical");
			flt[1].setConfigProperty(cp);
		flt[2] = new LogEventFilter();

		System.err.println(le.toString());
		AbstractLog al = new FileLog();
		al.setFilters(flt);
		System.err.println("CHECK:" + al.checkFilters(le));
	}

	private String getString(Object o) {
		if(o != null) {
			if(o instanceof String) return (String)o;
			if(o instanceof String[]) return ((String[])o)[0];
		}
		return null;
	}

  /** Get a value by well-known field name. */
	public String getValue(String label) {
		if("eventName".equals(label)) return eventName;
		if("eventLevel".equals(label)) return eventLevel;
		if("eventModule".equals(label)) return eventModule;
		if("id".equals(label)) return id;
		if("message".equals(label)) return message;
		if("thread".equals(label)) return thread;
		// Booleans and numbers come back as decimal text, and time is epoch milliseconds, not
		// formatted.
		if("sessHead".equals(label)) return "" + sessHead;
		if("sessId".equals(label)) return sessId;
		if("name".equals(label)) return name;
		if("sequence".equals(label)) return "" + sequence;
		if("time".equals(label)) return "" + time;
		// Any other label falls back to the map entry's toString, or the first value of a
		// repeated entry.
		Object obj = get(label);
		if(obj == null) return null;
		if(obj instanceof String[]) return getString(obj);
		return obj.toString();
	}

	/** Get the repeat count. */
	public int getRepeat() {
		return repeat;
	}
	/** Set the repeat count. */
	public void setRepeat(int i) {
		repeat = i;
	}

	/** 
	 * Clones this log event making a new event that shares the
	 * immutable values, (only strings in this case)
	 */
	public Object clone() {
		LogEvent le = new LogEvent();
		// Map values are copied by reference, so String[] entries are shared with the clone.
		le.putAll(this);
		le.eventName = eventName;
		le.eventLevel = eventLevel;
		le.eventModule = eventModule;
		le.id = id;
		le.message = message;
		le.sessId = sessId;
		le.name = name;
		le.sequence = sequence;
		le.time = time;
		le.thread = thread;
		le.sessHead = sessHead;
		le.repeat = repeat;
		le.associatedData = associatedData;
		le.associatedDataMessageContext = associatedDataMessageContext;
		le.recoverable = recoverable;
		return le;
	}

	/**
	 * returns this log event as a large formatted string that can
	 * be reconstructed using load
	 */
	public String save() {
		// Field order here is the slot order load reads: time, sequence, repeat, event name,
		// level, module, message, name, session id, id, then the map entries. A null message,
		// name, session id or id is written as an empty field.
		StringBuilder sb = new StringBuilder("" + time);
		sb.append('\f').append(sequence);
		sb.append('\f').append(repeat);
		sb.append('\f').append(eventName);
		sb.append('\f').append(eventLevel);
		sb.append('\f').append(eventModule);
		sb.append('\f').append(message != null ? message : "");
		sb.append('\f').append(name != null ? name : "");
		sb.append('\f').append(sessId != null ? sessId : "");
		sb.append('\f').append(id != null ? id : "");
		Iterator it = keySet().iterator();
		while(it.hasNext()) {
		    String key = (String) it.next();
            Object val = get(key);
            if (val == null)
                continue;
            // Each map entry becomes one '\f'-separated token, or one per element of a String[],
            // with char 2 between key and value.
            // Neither may contain '\f', and the key may not contain char 2, because load splits on
            // the first char 2.
            if (val instanceof String[]) {
                String[] vals = (String[]) val;
                for (int j = 0; j < vals.length; j++)
                    sb.append('\f').append(key).append((char)2).append(vals[j]);
            } else
                sb.append('\f').append(key).append((char)2).append(val);
        }
		return sb.toString();
	}

	/**
	 * Use the string representation given and the save() method
	 * to restore the log event
	 */
	public void load(String text) {
		StringParser sp = new StringParser(text,"\f");
	    int i = 0;
		while(sp.hasMoreTokens()) {
			// Tokens are trimmed, so whitespace around any saved value is lost on load.
			String s = sp.nextToken().trim();
			if(s.length() != 0) {
				switch (i) {
					case 0: time = Long.parseLong(s);break;
					case 1: sequence = Long.parseLong(s);break;
					case 2: repeat = Integer.parseInt(s);break;
					case 3: eventName = s;break;
					case 4: eventLevel = s;break;
					case 5: eventModule = s;break;
					case 6: message = s;break;
					case 7: name = s;break;
					case 8: sessId = s;break;
					case 9: id = s;break;
					default: 
						int sep = s.indexOf((char) 2);
						if (sep != -1) {
							String k = s.substring(0,sep);
							String v = s.substring(sep+1);
							Object prev = get(k);
							if (prev instanceof String[]) {
								String[] old = (String[]) prev;
								String[] vals = new String[old.length + 1];
								System.arraycopy(old, 0, vals, 0, old.length);
								vals[old.length] = v;
								put(k, vals);
							} else if (prev instanceof String)
								put(k, new String[] {(String) prev, v});
							else
								put(k, v);
						}
				}
			}
			// The index advances for every token, empty ones included, so a field saved as empty
			// still takes its slot and later fields keep their positions; an empty message leaves
			// name at slot 7.
			i++;
		}
	}
}
