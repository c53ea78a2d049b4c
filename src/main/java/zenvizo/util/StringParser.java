package zenvizo.util;

import java.util.NoSuchElementException;

/**
 * Splits a string on a delimiter string. Unlike StringTokenizer, the empty tokens between
 * adjacent delimiters, before a leading one and after a trailing one are returned, so n
 * delimiters always give n+1 tokens: "a,,b" gives "a", "" and "b". An empty or null string has no
 * token, and an empty delimiter gives the whole string as one token.
 */
public class StringParser {

	String text;
	String delim;
	int pos;

	/** White space (a blank) is the delimiter. */
	public StringParser(String s) {
		this(s, " ");
	}

	public StringParser(String s, String delim) {
		init(s, delim);
	}

	/** Starts again on a new string. */
	public void init(String s, String delim) {
		text = s;
		this.delim = delim;
		pos = (s == null || s.length() == 0) ? -1 : 0;
	}

	public boolean hasMoreTokens() {
		return pos >= 0;
	}

	public String nextToken() {
		if (pos < 0)
			throw new NoSuchElementException();
		int end = (delim == null || delim.length() == 0) ? -1 : text.indexOf(delim, pos);
		String token;
		if (end < 0) {
			token = text.substring(pos);
			pos = -1;
		} else {
			token = text.substring(pos, end);
			pos = end + delim.length();
		}
		return token;
	}
}
