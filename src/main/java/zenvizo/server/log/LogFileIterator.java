/*
 * Iterates over the events of a text log file in which each event starts with a line "<name
 * ...attributes>" and ends with the line "</name>", returning each event as one string. The
 * constructor reads the first event ahead, and each next() returns that held event while reading
 * the one after it. hasNext() turns false once a read fails or the end time is passed. Events can
 * be kept by name, level and module lists, dropped by element-text matches from a Properties
 * table, and bounded by begin and end dates checked against their "<time>" lines.
 */
package zenvizo.server.log;

import java.io.EOFException;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.StringTokenizer;

public class LogFileIterator implements Iterator {
	/**
	 * Its fields run from year down to milliseconds at fixed width, so two formatted times compare
	 * as strings in time order; SimpleDateFormat is not thread-safe, so uses are synchronized on
	 * it.
	 */
	static public SimpleDateFormat dateFormatter =
		new SimpleDateFormat("yyyy:MM:dd kk:mm:ss:SSS");
	LineNumberReader reader;
	String ahead;
	boolean hasNext = true;
	String[] names;
	String[] levels;
	String[] modules;
	boolean filter=false;
	String lineSeparator;
	String start;
	String stop;
	boolean skip=false;
	/**
	 * Bounds of the timestamp inside a "<time>" line: 6, and 6 plus the formatted length, which is
	 * 23 for a four-digit year, giving 29.
	 */
	int dateStartPos="<time>".length();
		int dateEndPos=dateStartPos+dateFormatter.format(new Date()).length();
	/**
	 * Maps an element name to a substring; an event holding that element with text containing the
	 * substring is dropped.
	 */
	Properties drop;

	public LogFileIterator(String log,String name,String level,String module,Date beg,Date end,
		Properties exclude) throws IOException {
		drop=exclude;
		reader=new LineNumberReader(new FileReader(log));
		lineSeparator=System.getProperty("line.separator");
		synchronized( dateFormatter ) {
			if( beg != null ) {
				start=midnight(dateFormatter.format(beg));
				skip=true;
			}
			if( end != null ) {
				stop=midnight(dateFormatter.format(end));
			}
		}
		// Each list is split on whitespace, and an event must equal one entry of every list given.
		if( name!=null ) {
			StringTokenizer tk=new StringTokenizer(name);
			names=new String[tk.countTokens()];
			for( int i=0;tk.hasMoreTokens();i++ ) names[i]=tk.nextToken();
			filter=true;
		}
		if( level!=null ) {
			StringTokenizer tk=new StringTokenizer(level);
			levels=new String[tk.countTokens()];
			for( int i=0;tk.hasMoreTokens();i++ ) levels[i]=tk.nextToken();
			filter=true;
		}
		if( module!=null ) {
			StringTokenizer tk=new StringTokenizer(module);
			modules=new String[tk.countTokens()];
			for( int i=0;tk.hasMoreTokens();i++ ) modules[i]=tk.nextToken();
			filter=true;
		}
		// Primes ahead with the first kept event; the null returned here is discarded.
		try {
			next();
		} catch( NoSuchElementException x ) {
			hasNext=false;
		}
	}
	/**
	 * With the kk pattern the first hour of a day prints as 24, so it is rewritten to 00 for
	 * string comparison, e.g. the time part "24:05:00:000" becomes "00:05:00:000" and sorts before
	 * 01:00.
	 */
	private static String midnight(String d) {
		int h=d.indexOf(' ')+1;
		if( d.startsWith("24",h) ) return d.substring(0,h)+"00"+d.substring(h+2);
		return d;
	}
	public void remove() {
		throw new UnsupportedOperationException();
	}
	public Object next() {
		if( !hasNext ) throw new NoSuchElementException();
		// The previously read event is returned; this call only refills ahead.
		String last=ahead;
		try {
			boolean exclude;
			String line;
			StringBuffer sb=new StringBuffer();
			while(true) {
				String tag=null;
				String eventName=null;
				String eventLevel=null;
				String eventModule=null;
				sb.setLength(0);
				exclude=false;
				while(true) {
					line=reader.readLine();
					// At end of file readLine gives null and trim throws, which the catch at the
					// bottom turns into the end of iteration.
					line=line.trim();
					if( line.length() == 0 ) continue;
					if( tag == null ) {
						// The first non-blank line of an event must open it; its name builds the
						// closing tag, e.g. "<server level=..." gives "</server>".
						if( line.charAt(0) != '<' ) throw new IOException();
						int space=line.indexOf(' ');
						StringBuffer tsb=new StringBuffer("</");
						eventName=line.substring(1,space);
						tsb.append(line.substring(1,space));
						tsb.append('>');
						tag=tsb.toString();
						sb.append(line);
						sb.append(lineSeparator);
						if( filter ) {
							// Splitting on space, '=' and '"' puts each attribute value right
							// after its name; level is read first, module only once level is
							// known, and scanning stops after module.
							StringTokenizer st=new StringTokenizer(line," =\"");
							st.nextToken();
							byte type=0;
							while(st.hasMoreTokens()) {
								if( type==1 ) {
									eventLevel=st.nextToken();
									type=0;
									continue;
								} else if( type==2 ) {
									eventModule=st.nextToken();
									break;
								}
								String val=st.nextToken();
								if( eventLevel==null && "level".equals(val) ) {
									type=1;
								} else {
									if( eventLevel!=null && "module".equals(val) ) {
										type=2;
									}
								}
							}
						}
					} else {
						if( line.equals(tag) ) {
							if( !skip ) sb.append(line);
							break;
						}
						// Before the begin time, lines are not kept until a "<time>" line at or
						// after it clears skip; a time after the end throws EOFException, ending
						// iteration.
						if( skip || stop != null ) {
							if( line.startsWith("<time>")) {
								String date=midnight(line.substring(dateStartPos,dateEndPos));
								if(skip&&start.compareTo(date)<=0) skip=false; else
								if(stop!=null && stop.compareTo(date)<0) throw new EOFException();
							}
						}
						if( !skip ) {
							// Splitting "<key>text</key>" on '<' and '>' yields key then text;
							// once one element matches the drop table, the rest of the event is
							// not kept.
							if( !exclude && drop != null && line.startsWith("<") ) {
								StringTokenizer st=new StringTokenizer(line,"<>");
								String key=st.nextToken();
								String val=drop.getProperty(key);
								if( val != null && st.hasMoreTokens() ) {
									String realVal=st.nextToken();
									if( realVal.indexOf(val) >= 0 ) exclude=true;
								}
							}
							if( !exclude ) {
								sb.append(line);
								sb.append(lineSeparator);
							}
						}
					}
				}
				// A skipped, excluded or unmatched event makes the outer loop start over on the
				// next event.
				if( !skip && !exclude ) {
					if( filter ) {
						boolean ok=false;
						if( names!=null ) {
							for( int i=0; i<names.length;i++ ) {
								if( names[i].equals(eventName) ) {
									ok=true;
									break;
								}
							}
							if( !ok ) continue;
						}
						if( levels!=null ) {
							ok=false;
							for( int i=0; i<levels.length;i++ ) {
								if( levels[i].equals(eventLevel) ) {
									ok=true;
									break;
								}
							}
							if( !ok ) continue;
						}
						if( modules!=null ) {
							ok=false;
							for( int i=0; i<modules.length;i++ ) {
								if( modules[i].equals(eventModule) ) {
									ok=true;
									break;
								}
							}
							if( !ok ) continue;
						}
					}
					ahead=sb.toString();
					return last;
				}
			}
		} catch( Exception x ) {
			hasNext=false;
			try {
				reader.close();
			} catch( IOException e ) {
			}
		}
		return last;
	}
	public boolean hasNext() {
		return hasNext;
	}
}
