package zenvizo.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * String helpers.
 */
public class StringUtility {

	/**
	 * Splits a text into its lines, without their '\n'. ToString joins them back, so
	 * ToString(ToArray(s)) equals s: a text ending with '\n' gives a last empty line, and a '\r'
	 * before a '\n' stays at the end of its line.
	 */
	public static String[] ToArray(String s) {
		if (s == null)
			return null;
		return s.split("\n", -1);
	}

	/** Joins lines with '\n'. */
	public static String ToString(String[] t) {
		if (t == null)
			return null;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < t.length; i++) {
			if (i > 0)
				sb.append('\n');
			if (t[i] != null)
				sb.append(t[i]);
		}
		return sb.toString();
	}

	/**
	 * Splits on any of the delimiter characters; tokens are trimmed and empty ones dropped, so ""
	 * gives an empty array.
	 */
	public static String[] toArray(String s, String delim) {
		ArrayList l = new ArrayList();
		StringTokenizer st = new StringTokenizer(s, delim);
		while (st.hasMoreTokens()) {
			String t = st.nextToken().trim();
			if (t.length() > 0)
				l.add(t);
		}
		return (String[]) l.toArray(new String[l.size()]);
	}

	/** Replaces every occurrence of from; a null s gives null. */
	public static String replace(String s, String from, String to) {
		if (s == null || from == null || from.length() == 0)
			return s;
		return s.replace(from, to == null ? "" : to);
	}

	/** At most max characters; null gives null. */
	public static String truncate(String s, int max) {
		if (s == null || s.length() <= max)
			return s;
		return s.substring(0, max);
	}

	/**
	 * Replaces each ${name} by the system property name. A reference to a property that is not
	 * set, or without its closing brace, is kept as written.
	 */
	public static String parseSystemProperty(String s) {
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder();
		int pos = 0;
		while (true) {
			int start = s.indexOf("${", pos);
			if (start < 0)
				break;
			int end = s.indexOf('}', start + 2);
			if (end < 0)
				break;
			String value = System.getProperty(s.substring(start + 2, end));
			sb.append(s, pos, start);
			if (value != null)
				sb.append(value);
			else
				sb.append(s, start, end + 1);
			pos = end + 1;
		}
		sb.append(s.substring(pos));
		return sb.toString();
	}

	/**
	 * Turns the backslash escapes \n, \r, \t, \f and \\ into their characters. Any other
	 * backslash, and every other character, is kept.
	 */
	public static String escape(String s) {
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length()) {
				char n = s.charAt(i + 1);
				switch (n) {
				case 'n': sb.append('\n'); i++; continue;
				case 'r': sb.append('\r'); i++; continue;
				case 't': sb.append('\t'); i++; continue;
				case 'f': sb.append('\f'); i++; continue;
				case '\\': sb.append('\\'); i++; continue;
				}
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Shows control characters for debug output: \n, \r, \t and \f as such escapes, any other one
	 * as \\uXXXX.
	 */
	public static String humanReadable(String s) {
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			case '\f': sb.append("\\f"); break;
			default:
				if (c < ' ' || c == 127)
					sb.append(String.format("\\u%04x", (int) c));
				else
					sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * The exception that a reflective call or a proxy wrapped: wrappers are peeled off as long as
	 * they hold a cause.
	 */
	public static Throwable ZenvizoThrowable(Throwable t) {
		while (t != null && t.getCause() != null
				&& (t instanceof InvocationTargetException || t instanceof UndeclaredThrowableException
					|| t instanceof java.rmi.RemoteException)) {
			t = t.getCause();
		}
		return t;
	}

	/**
	 * Trims stack traces in place, on the throwable and each of its causes: frames of the
	 * reflection, RMI and security machinery are dropped, and a cause loses the frames it shares
	 * with the end of the trace of the throwable it causes (as printStackTrace shows "... n more"),
	 * so a cause raised in the same frames ends up with an empty trace.
	 */
	public static void CleanThrowable(Throwable t) {
		StackTraceElement[] enclosing = null;
		java.util.Set seen = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap());
		while (t != null && seen.add(t)) {
			StackTraceElement[] ste = t.getStackTrace();
			int m = ste.length - 1;
			if (enclosing != null) {
				int n = enclosing.length - 1;
				while (m >= 0 && n >= 0 && ste[m].equals(enclosing[n])) {
					m--;
					n--;
				}
			}
			ArrayList kept = new ArrayList();
			for (int i = 0; i <= m; i++) {
				String c = ste[i].getClassName();
				if (c.startsWith("sun.reflect.") || c.startsWith("jdk.internal.reflect.")
						|| c.startsWith("java.lang.reflect.") || c.startsWith("sun.rmi.")
						|| c.startsWith("java.security."))
					continue;
				kept.add(ste[i]);
			}
			enclosing = ste;
			t.setStackTrace((StackTraceElement[]) kept.toArray(new StackTraceElement[kept.size()]));
			t = t.getCause();
		}
	}
}
