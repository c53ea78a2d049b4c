/*
 * Parses a formula by recursive descent and evaluates it as it parses, on the message text.
 * matches trims the source, returns true at once for "*", tokenizes, and then sets the shared
 * fields text, tokens and pos that every grammar method reads. or, and, comparison and term call
 * each other in falling order of precedence: || lowest, then &&, then one comparison, then terms
 * with ! and parentheses. Values are Long or String, and truth results are Long 1 or 0. Because
 * the fields are shared, one instance must not evaluate two messages at once.
 */
package zenvizo.connector.data;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A recognition formula, evaluated against the text of a message.
 * <p>
 * "*" matches every message. Otherwise the formula is an expression over the message text:
 * functions contains("x") (number of occurrences), indexOf("x") (-1 when absent),
 * startsWith("x"), endsWith("x"), matches("regex") (1 or 0), length(), substring(start[,end]);
 * string and number literals; comparisons = == != &lt;&gt; &lt; &lt;= &gt; &gt;=; &amp;&amp;,
 * || and parentheses. A value is true when it is a non-zero number or a non-empty string, so
 * contains("Login")&gt;0 and contains("Login") are alike.
 * </p>
 */
class Formula
{
	String source;
	/**
	 * Operators, parentheses and names are Strings; constants are Literal.
	 */
	List tokens;
	int pos;
	String text;

	Formula(String source)
	{
		this.source = source;
	}

	/**
	 * @throws IllegalArgumentException when the formula is malformed
	 */
	boolean matches(String message)
	{
		String f = source.trim();

		if (f.equals("*"))
			return true;

		// A null message is evaluated as "".
		text = message == null ? "" : message;
		tokens = tokenize(f);
		pos = 0;

		Object v = or();

		// Leftover tokens are an error: 1<2<3 stops after 1<2 and throws at "<".
		if (pos != tokens.size())
			throw new IllegalArgumentException(source + ": unexpected " + tokens.get(pos));

		return truth(v);
	}

	// ----------------------------------------------------------------------------- grammar

	private Object or()
	{
		Object v = and();

		while (accept("||"))
		{
			Object w = and();
			// Both operands are always parsed and evaluated, since parsing consumes their tokens;
			// the result keeps only its truth.
			v = bool(truth(v) || truth(w));
		}

		return v;
	}

	private Object and()
	{
		Object v = comparison();

		while (accept("&&"))
		{
			Object w = comparison();
			v = bool(truth(v) && truth(w));
		}

		return v;
	}

	private Object comparison()
	{
		Object v = term();
		// At most one comparison per level; tokens are already whole operators, so this order does
		// not split "<=".
		String[] ops = {"==", "!=", "<>", "<=", ">=", "=", "<", ">"};

		for (int i = 0; i < ops.length; i++)
		{
			if (accept(ops[i]))
			{
				Object w = term();
				int c = compare(v, w);
				String op = ops[i];

				if (op.equals("==") || op.equals("="))
					return bool(c == 0);
				if (op.equals("!=") || op.equals("<>"))
					return bool(c != 0);
				if (op.equals("<="))
					return bool(c <= 0);
				if (op.equals(">="))
					return bool(c >= 0);
				if (op.equals("<"))
					return bool(c < 0);

				return bool(c > 0);
			}
		}

		return v;
	}

	private Object term()
	{
		if (pos >= tokens.size())
			throw new IllegalArgumentException(source + ": incomplete");

		Object t = tokens.get(pos++);

		if (t instanceof Literal)
			return ((Literal)t).value;

		String s = (String)t;

		if (s.equals("("))
		{
			Object v = or();
			expect(")");
			return v;
		}

		// ! binds one term: !contains("a")>0 is (!contains("a"))>0.
		if (s.equals("!"))
			return bool(!truth(term()));

		// A name must be followed by "(", so a bare true throws "( expected".
		if (Character.isJavaIdentifierStart(s.charAt(0)))
		{
			expect("(");
			List args = new ArrayList();

			if (!accept(")"))
			{
				do
					args.add(or());
				while (accept(","));

				expect(")");
			}

			return call(s, args);
		}

		throw new IllegalArgumentException(source + ": unexpected " + s);
	}

	private Object call(String name, List args)
	{
		if (name.equals("contains"))
		{
			String x = arg(args, 0);
			int n = 0;

			// An empty search counts 0; matches do not overlap: "aa" in "aaaa" counts 2.
			if (x.length() > 0)
				for (int i = text.indexOf(x); i != -1; i = text.indexOf(x, i + x.length()))
					n++;

			return Long.valueOf(n);
		}

		if (name.equals("indexOf"))
			return Long.valueOf(text.indexOf(arg(args, 0)));
		if (name.equals("startsWith"))
			return bool(text.startsWith(arg(args, 0)));
		if (name.equals("endsWith"))
			return bool(text.endsWith(arg(args, 0)));
		if (name.equals("matches"))
			return bool(Pattern.compile(arg(args, 0), Pattern.DOTALL).matcher(text).matches());
		if (name.equals("length"))
			return Long.valueOf(text.length());

		if (name.equals("substring"))
		{
			// Bounds are clamped to the length: on "abc", substring(1,10) gives "bc" and
			// substring(5) gives "".
			int start = Math.min(number(args.get(0)), text.length());
			int end = args.size() > 1 ? Math.min(number(args.get(1)), text.length()) : text.length();
			return end > start ? text.substring(start, end) : "";
		}

		throw new IllegalArgumentException(source + ": unknown function " + name);
	}

	private static String arg(List args, int i)
	{
		if (args.size() <= i)
			throw new IllegalArgumentException("missing argument");

		// Numbers are searched as text: contains(5) looks for "5".
		return String.valueOf(args.get(i));
	}

	private static int number(Object o)
	{
		if (o instanceof Long)
			return ((Long)o).intValue();

		// A string argument is parsed, so substring("2") works.
		return Integer.parseInt(String.valueOf(o).trim());
	}

	private static Object bool(boolean b)
	{
		return Long.valueOf(b ? 1 : 0);
	}

	private static boolean truth(Object v)
	{
		if (v instanceof Long)
			return ((Long)v).longValue() != 0;

		// Any non-empty string is true, even "0".
		return v != null && String.valueOf(v).length() > 0;
	}

	private static int compare(Object a, Object b)
	{
		// 10 against "9" parses "9" and compares numerically; against "abc" it falls back to
		// comparing "10" with "abc" as strings, where "10" sorts before "9".
		if (a instanceof Long && b instanceof Long)
			return ((Long)a).compareTo((Long)b);

		if (a instanceof Long || b instanceof Long)
		{
			try
			{
				return Long.valueOf(String.valueOf(a).trim()).compareTo(Long.valueOf(String.valueOf(b).trim()));
			}
			catch (NumberFormatException x)
			{
			}
		}

		return String.valueOf(a).compareTo(String.valueOf(b));
	}

	private boolean accept(String s)
	{
		// A Literal never equals an operator string, so a quoted ")" is never taken for a
		// parenthesis.
		if (pos < tokens.size() && s.equals(tokens.get(pos)))
		{
			pos++;
			return true;
		}

		return false;
	}

	private void expect(String s)
	{
		if (!accept(s))
			throw new IllegalArgumentException(source + ": " + s + " expected");
	}

	// ---------------------------------------------------------------------------- scanner

	static class Literal
	{
		Object value;

		Literal(Object v)
		{
			value = v;
		}

		public String toString()
		{
			return String.valueOf(value);
		}
	}

	private List tokenize(String f)
	{
		List l = new ArrayList();
		int i = 0;

		while (i < f.length())
		{
			char c = f.charAt(i);

			if (Character.isWhitespace(c))
			{
				i++;
			}
			else if (c == '"' || c == '\'')
			{
				StringBuffer sb = new StringBuffer();
				i++;

				while (i < f.length() && f.charAt(i) != c)
				{
					// A backslash takes the next character literally: 'it\'s' gives it's.
					if (f.charAt(i) == '\\' && i + 1 < f.length())
						i++;

					sb.append(f.charAt(i++));
				}

				if (i >= f.length())
					throw new IllegalArgumentException(source + ": unterminated string");

				i++;
				l.add(new Literal(sb.toString()));
			}
			else if (Character.isDigit(c) || (c == '-' && i + 1 < f.length() && Character.isDigit(f.charAt(i + 1))))
			{
				int s = i++;

				while (i < f.length() && Character.isDigit(f.charAt(i)))
					i++;

				l.add(new Literal(Long.valueOf(f.substring(s, i))));
			}
			else if (Character.isJavaIdentifierStart(c))
			{
				int s = i;

				while (i < f.length() && Character.isJavaIdentifierPart(f.charAt(i)))
					i++;

				l.add(f.substring(s, i));
			}
			else
			{
				String two = i + 1 < f.length() ? f.substring(i, i + 2) : "";

				if (two.equals("==") || two.equals("!=") || two.equals("<>") || two.equals("<=")
				        || two.equals(">=") || two.equals("&&") || two.equals("||"))
				{
					l.add(two);
					i += 2;
				}
				else
				{
					// Single characters such as "=", "<", "(" and "," become tokens; any other
					// character fails later in term.
					l.add(String.valueOf(c));
					i++;
				}
			}
		}

		return l;
	}
}
