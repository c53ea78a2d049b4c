package zenvizo.util;

/**
 * Renders XML text as HTML with colours: element names in maroon, attribute names in red,
 * attribute values in blue, comments in green and declarations in gray. Line breaks become
 * &lt;BR&gt; and runs of blanks keep their width.
 */
public class XmlColor {

	/**
	 * @throws IllegalArgumentException when the text is not XML (it does not start with a tag, or
	 * a tag, comment or declaration is not closed)
	 */
	public static String convert(String xml) {
		String s = xml.trim();
		if (!s.startsWith("<"))
			throw new IllegalArgumentException("not XML");
		StringBuilder sb = new StringBuilder(s.length() * 2);
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			if (c != '<') {
				int end = s.indexOf('<', i);
				if (end < 0)
					end = s.length();
				text(sb, s.substring(i, end));
				i = end;
			} else if (s.startsWith("<!--", i)) {
				int end = close(s, i, "-->");
				sb.append("<FONT COLOR=GREEN>");
				text(sb, s.substring(i, end));
				sb.append("</FONT>");
				i = end;
			} else if (s.startsWith("<![CDATA[", i)) {
				int end = close(s, i, "]]>");
				sb.append("<FONT COLOR=GRAY>");
				text(sb, s.substring(i, end));
				sb.append("</FONT>");
				i = end;
			} else if (s.startsWith("<?", i) || s.startsWith("<!", i)) {
				int end = close(s, i, ">");
				sb.append("<FONT COLOR=GRAY>");
				text(sb, s.substring(i, end));
				sb.append("</FONT>");
				i = end;
			} else {
				i = tag(sb, s, i);
			}
		}
		return sb.toString();
	}

	/** Index just after the terminator of the construct starting at from. */
	private static int close(String s, int from, String terminator) {
		int end = s.indexOf(terminator, from);
		if (end < 0)
			throw new IllegalArgumentException("not closed at " + from);
		return end + terminator.length();
	}

	/** A start or end tag with its attributes; returns the index after '>'. */
	private static int tag(StringBuilder sb, String s, int i) {
		int end = s.length();
		sb.append("&lt;");
		i++;
		if (i < end && s.charAt(i) == '/') {
			sb.append('/');
			i++;
		}
		int start = i;
		while (i < end && !Character.isWhitespace(s.charAt(i)) && s.charAt(i) != '>' && s.charAt(i) != '/')
			i++;
		if (i == start)
			throw new IllegalArgumentException("no element name at " + start);
		sb.append("<FONT COLOR=MAROON>");
		text(sb, s.substring(start, i));
		sb.append("</FONT>");
		while (true) {
			if (i >= end)
				throw new IllegalArgumentException("tag not closed at " + start);
			char c = s.charAt(i);
			if (c == '>') {
				sb.append("&gt;");
				return i + 1;
			}
			if (c == '/' || Character.isWhitespace(c) || c == '=') {
				text(sb, String.valueOf(c));
				i++;
			} else if (c == '"' || c == '\'') {
				int q = s.indexOf(c, i + 1);
				if (q < 0)
					throw new IllegalArgumentException("value not closed at " + i);
				sb.append("<FONT COLOR=BLUE>");
				text(sb, s.substring(i, q + 1));
				sb.append("</FONT>");
				i = q + 1;
			} else {
				int n = i;
				while (n < end && !Character.isWhitespace(s.charAt(n)) && "=/>\"'".indexOf(s.charAt(n)) < 0)
					n++;
				sb.append("<FONT COLOR=RED>");
				text(sb, s.substring(i, n));
				sb.append("</FONT>");
				i = n;
			}
		}
	}

	/** Escaped text: &amp; &lt; &gt;, line breaks, and a blank after a blank or a line break as &amp;nbsp;. */
	private static void text(StringBuilder sb, String t) {
		for (int i = 0; i < t.length(); i++) {
			char c = t.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '\r': break;
			case '\n': sb.append("<BR>\n"); break;
			case '\t': sb.append("&nbsp;&nbsp;&nbsp;&nbsp;"); break;
			case ' ':
				if (i == 0 || t.charAt(i - 1) == ' ' || t.charAt(i - 1) == '\n')
					sb.append("&nbsp;");
				else
					sb.append(' ');
				break;
			default: sb.append(c);
			}
		}
	}
}
