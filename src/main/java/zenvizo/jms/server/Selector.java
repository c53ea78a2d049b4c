/*
 * Parses a selector text once, at construction, into a tree of Node objects, then evaluates that
 * tree against a map of named values for each message. The Parser constructor first splits the
 * whole text into tokens ending with an EOF token. Its recursive-descent methods then consume that
 * list by position, from parseOr down to parsePrimary, so OR binds loosest, then AND, NOT,
 * predicates, sums, products and unary signs. Each node's eval returns Boolean, Number, String or
 * null, where null means unknown. The tree's fields are final, so evaluating never changes it.
 */
package zenvizo.jms.server;

import java.util.ArrayList;
import java.util.Map;

import javax.jms.InvalidSelectorException;

/**
 * A JMS message selector: the SQL92 conditional expression subset of JMS 1.1 (comparisons,
 * arithmetic, AND, OR, NOT, BETWEEN, IN, LIKE with ESCAPE, IS [NOT] NULL) over the message
 * properties and the header fields JMSDeliveryMode, JMSPriority, JMSMessageID, JMSTimestamp,
 * JMSCorrelationID and JMSType. Unknown values follow the three-valued logic of SQL: a selector
 * selects a message only when it evaluates to true.
 */
public class Selector {

    /**
     * Kept exactly as given, including null or blank, so toString returns the caller's text
     * unchanged.
     */
    final String text;
    /**
     * Null stands for "select everything"; matches tests for it before any evaluation.
     */
    final Node root;

    /**
     * @param text the selector; null or blank selects everything.
     */
    public Selector(String text) throws InvalidSelectorException {
        this.text = text;
        // Trimming makes a text of only spaces, such as "   ", select everything too, instead of
        // failing on an empty token list.
        if (text == null || text.trim().length() == 0) {
            root = null;
            return;
        }
        Parser p = new Parser(text);
        // parseOr is the loosest rule, so it reads a whole expression, but it stops quietly at the
        // first token it cannot use.
        root = p.parseOr();
        // Without this check "a = 1 b" would parse as "a = 1" and drop the rest; the error names
        // the first leftover token.
        if (p.peek().kind != EOF) {
            throw new InvalidSelectorException(text + ": unexpected '" + p.peek().text + "'");
        }
    }

    /**
     * @param values property and header values by name.
     */
    public boolean matches(Map<String, Object> values) {
        if (root == null) {
            return true;
        }
        // FALSE, null (unknown) and non-Boolean results all fail here; a selector "size" with
        // size=5 evaluates to Long 5 and so selects nothing.
        return Boolean.TRUE.equals(root.eval(values));
    }

    public String toString() {
        return text;
    }

    // ---------------------------------------------------------------- lexer

    static final int EOF = 0, IDENT = 1, STRING = 2, NUMBER = 3, OP = 4;

    /**
     * kind is one of the constants above; text is the source text, or the unescaped content of a
     * string literal; value holds the parsed literal for STRING and NUMBER tokens and is null
     * otherwise.
     */
    static class Token {
        int kind;
        String text;
        Object value;

        Token(int k, String t, Object v) {
            kind = k;
            text = t;
            value = v;
        }

        /**
         * The match ignores case, so "and" and "And" both work as keywords; string and number
         * tokens never match, so a quoted 'AND' stays a literal.
         */
        boolean is(String word) {
            return (kind == IDENT || kind == OP) && text.equalsIgnoreCase(word);
        }
    }

    static class Parser {
        final String src;
        final ArrayList<Token> tokens = new ArrayList<Token>();
        int pos;

        /**
         * Each branch of the loop moves i past exactly one token or throws, so the scan always
         * ends.
         */
        Parser(String s) throws InvalidSelectorException {
            src = s;
            int i = 0;
            int n = s.length();
            while (i < n) {
                char c = s.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                }
                else if (c == '\'') {
                    StringBuilder sb = new StringBuilder();
                    i++;
                    // A doubled quote inside a literal stands for one quote: 'it''s' becomes it's.
                    while (true) {
                        if (i >= n) {
                            throw new InvalidSelectorException(s + ": unterminated string");
                        }
                        char d = s.charAt(i++);
                        if (d == '\'') {
                            if (i < n && s.charAt(i) == '\'') {
                                sb.append('\'');
                                i++;
                                continue;
                            }
                            break;
                        }
                        sb.append(d);
                    }
                    tokens.add(new Token(STRING, sb.toString(), sb.toString()));
                }
                else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(s.charAt(i + 1)))) {
                    // The scan takes letters, digits and dots, and a sign only right after e or E
                    // outside hex, so "1e-3" stays one token while "1-2" splits at the minus;
                    // "12abc" is also taken whole and then rejected as a bad number.
                    int st = i;
                    boolean real = false;
                    boolean hex = s.startsWith("0x", i) || s.startsWith("0X", i);
                    while (i < n && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '.'
                            || (!hex && (s.charAt(i) == '+' || s.charAt(i) == '-') && (s.charAt(i - 1) == 'e' || s.charAt(i - 1) == 'E')))) {
                        char d = s.charAt(i);
                        if (!hex && (d == '.' || d == 'e' || d == 'E')) {
                            real = true;
                        }
                        i++;
                    }
                    String num = s.substring(st, i);
                    try {
                        Object v;
                        // An L suffix gives a Long from the text before it: "10L" gives 10.
                        if (num.endsWith("L") || num.endsWith("l")) {
                            v = Long.valueOf(num.substring(0, num.length() - 1));
                        }
                        else if (!hex && (real || num.endsWith("F") || num.endsWith("f") || num.endsWith("D") || num.endsWith("d"))) {
                            // Double.valueOf accepts the F and D suffixes, so "2.5f" gives Double
                            // 2.5; floats are held as doubles.
                            v = Double.valueOf(num);
                        }
                        else {
                            // Long.decode reads "0x1F" as 31 and, with a leading zero, "010" as
                            // octal 8.
                            v = Long.decode(num);
                        }
                        tokens.add(new Token(NUMBER, num, v));
                    }
                    catch (NumberFormatException x) {
                        // Turns any parse failure, such as "12abc", into the selector exception.
                        throw new InvalidSelectorException(s + ": bad number " + num);
                    }
                }
                else if (Character.isJavaIdentifierStart(c)) {
                    // Identifiers use Java identifier characters, so $ and _ are allowed; keywords
                    // come out as IDENT tokens too and are sorted out by the parser.
                    int st = i;
                    while (i < n && Character.isJavaIdentifierPart(s.charAt(i))) {
                        i++;
                    }
                    tokens.add(new Token(IDENT, s.substring(st, i), null));
                }
                else {
                    String op;
                    // Two-character operators are tried first so that "<=" is not split into "<"
                    // and "=".
                    if (s.startsWith("<>", i) || s.startsWith("<=", i) || s.startsWith(">=", i)) {
                        op = s.substring(i, i + 2);
                    }
                    else if ("=<>+-*/(),".indexOf(c) >= 0) {
                        op = String.valueOf(c);
                    }
                    else {
                        // Any other character, such as ';' or '!', cannot start a token.
                        throw new InvalidSelectorException(s + ": unexpected '" + c + "'");
                    }
                    i += op.length();
                    tokens.add(new Token(OP, op, null));
                }
            }
            // The EOF sentinel matches no keyword or operator, so loops stop on it; each path that
            // takes it with next throws, so peek never reads past the list.
            tokens.add(new Token(EOF, "<end>", null));
        }

        Token peek() {
            return tokens.get(pos);
        }

        Token next() {
            return tokens.get(pos++);
        }

        /**
         * Consumes the token only on a match, letting callers probe optional words.
         */
        boolean accept(String word) {
            if (peek().is(word)) {
                pos++;
                return true;
            }
            return false;
        }

        void expect(String word) throws InvalidSelectorException {
            if (!accept(word)) {
                throw new InvalidSelectorException(src + ": '" + word + "' expected before '" + peek().text + "'");
            }
        }

        /**
         * Builds a left-leaning tree: "a OR b OR c" becomes Logic(Logic(a, b), c).
         */
        Node parseOr() throws InvalidSelectorException {
            Node l = parseAnd();
            while (accept("OR")) {
                l = new Logic(true, l, parseAnd());
            }
            return l;
        }

        Node parseAnd() throws InvalidSelectorException {
            Node l = parseNot();
            while (accept("AND")) {
                l = new Logic(false, l, parseNot());
            }
            return l;
        }

        /**
         * The recursion allows "NOT NOT x"; NOT binds tighter than AND, so "NOT a AND b" means
         * (NOT a) AND b.
         */
        Node parseNot() throws InvalidSelectorException {
            if (accept("NOT")) {
                return new Not(parseNot());
            }
            return parsePredicate();
        }

        /**
         * The left operand is read as a sum first; a following NOT is allowed only before BETWEEN,
         * IN or LIKE.
         */
        Node parsePredicate() throws InvalidSelectorException {
            Node l = parseSum();
            boolean not = accept("NOT");
            if (accept("BETWEEN")) {
                Node lo = parseSum();
                // This AND is consumed here, and hi stops at the next AND, so in "x BETWEEN 1 AND
                // 5 AND y" the second AND is left for parseAnd.
                expect("AND");
                Node hi = parseSum();
                // BETWEEN becomes l >= lo AND l <= hi; the l node is shared and evaluated twice.
                Node r = new Logic(false, new Compare(">=", l, lo), new Compare("<=", l, hi));
                return not ? new Not(r) : r;
            }
            if (accept("IN")) {
                expect("(");
                ArrayList<String> list = new ArrayList<String>();
                // The list must hold at least one string literal, so "x IN ()" and "x IN (1)" both
                // fail.
                do {
                    Token t = next();
                    if (t.kind != STRING) {
                        throw new InvalidSelectorException(src + ": string expected in IN list");
                    }
                    list.add(t.text);
                } while (accept(","));
                expect(")");
                Node r = new In(l, list);
                return not ? new Not(r) : r;
            }
            if (accept("LIKE")) {
                Token t = next();
                if (t.kind != STRING) {
                    throw new InvalidSelectorException(src + ": pattern expected after LIKE");
                }
                Character esc = null;
                if (accept("ESCAPE")) {
                    Token e = next();
                    // The escape must be a one-character string literal such as '\'.
                    if (e.kind != STRING || e.text.length() != 1) {
                        throw new InvalidSelectorException(src + ": one character expected after ESCAPE");
                    }
                    esc = Character.valueOf(e.text.charAt(0));
                }
                Node r = new Like(l, t.text, esc);
                return not ? new Not(r) : r;
            }
            if (not) {
                throw new InvalidSelectorException(src + ": BETWEEN, IN or LIKE expected after NOT");
            }
            if (accept("IS")) {
                boolean isNot = accept("NOT");
                expect("NULL");
                return new IsNull(l, isNot);
            }
            Token t = peek();
            // Only one comparison is taken: in "a < b < c" the second "<" is left over and the
            // constructor's end check rejects it.
            if (t.kind == OP && ("=".equals(t.text) || "<>".equals(t.text) || "<".equals(t.text)
                    || ">".equals(t.text) || "<=".equals(t.text) || ">=".equals(t.text))) {
                pos++;
                return new Compare(t.text, l, parseSum());
            }
            // A bare operand, such as TRUE or a property holding a Boolean, is its own condition.
            return l;
        }

        /**
         * Left-associative: "10 - 3 - 2" is (10 - 3) - 2 = 5.
         */
        Node parseSum() throws InvalidSelectorException {
            Node l = parseProduct();
            while (peek().is("+") || peek().is("-")) {
                String op = next().text;
                l = new Arith(op.charAt(0), l, parseProduct());
            }
            return l;
        }

        Node parseProduct() throws InvalidSelectorException {
            Node l = parseUnary();
            while (peek().is("*") || peek().is("/")) {
                String op = next().text;
                l = new Arith(op.charAt(0), l, parseUnary());
            }
            return l;
        }

        /**
         * Unary minus is built as 0 - x, so "-5" evaluates to Long -5 and "-2.5" to Double -2.5;
         * unary plus just drops the sign.
         */
        Node parseUnary() throws InvalidSelectorException {
            if (accept("-")) {
                return new Arith('-', new Literal(Long.valueOf(0)), parseUnary());
            }
            if (accept("+")) {
                return parseUnary();
            }
            return parsePrimary();
        }

        /**
         * Keywords are rejected as operands, so "x = AND" fails, and NULL is allowed only after
         * IS.
         */
        Node parsePrimary() throws InvalidSelectorException {
            Token t = next();
            switch (t.kind) {
            case STRING:
            case NUMBER:
                return new Literal(t.value);
            case IDENT:
                if (t.is("TRUE")) {
                    return new Literal(Boolean.TRUE);
                }
                if (t.is("FALSE")) {
                    return new Literal(Boolean.FALSE);
                }
                if (t.is("NULL") || t.is("AND") || t.is("OR") || t.is("NOT") || t.is("BETWEEN")
                        || t.is("IN") || t.is("LIKE") || t.is("IS") || t.is("ESCAPE")) {
                    throw new InvalidSelectorException(src + ": unexpected " + t.text);
                }
                return new Ident(t.text);
            default:
                // A parenthesized group restarts at parseOr, so any full expression may appear
                // inside.
                if (t.is("(")) {
                    Node n = parseOr();
                    expect(")");
                    return n;
                }
                throw new InvalidSelectorException(src + ": unexpected '" + t.text + "'");
            }
        }
    }

    // ---------------------------------------------------------------- expression nodes

    interface Node {
        /** @return Boolean, Number, String or null (unknown). */
        Object eval(Map<String, Object> v);
    }

    /**
     * Holds a Long, Double, String or Boolean taken from a token.
     */
    static class Literal implements Node {
        final Object value;

        Literal(Object o) {
            value = o;
        }

        public Object eval(Map<String, Object> v) {
            return value;
        }
    }

    static class Ident implements Node {
        final String name;

        Ident(String n) {
            name = n;
        }

        /**
         * A missing name yields null, that is unknown. Byte, Short and Integer widen to Long and
         * Float to Double, so an Integer 4 and the literal 4 compare as two Longs; other Number
         * types pass unchanged.
         */
        public Object eval(Map<String, Object> v) {
            Object o = v.get(name);
            if (o instanceof Byte || o instanceof Short || o instanceof Integer) {
                return Long.valueOf(((Number)o).longValue());
            }
            if (o instanceof Float) {
                return Double.valueOf(((Float)o).doubleValue());
            }
            return o;
        }
    }

    static class Logic implements Node {
        final boolean or;
        final Node l, r;

        Logic(boolean or, Node l, Node r) {
            this.or = or;
            this.l = l;
            this.r = r;
        }

        /**
         * Both sides are always evaluated, and any non-Boolean counts as unknown: null OR TRUE
         * gives TRUE, null AND TRUE gives null, null AND FALSE gives FALSE.
         */
        public Object eval(Map<String, Object> v) {
            Object a = l.eval(v);
            Object b = r.eval(v);
            Boolean x = (a instanceof Boolean) ? (Boolean)a : null;
            Boolean y = (b instanceof Boolean) ? (Boolean)b : null;
            if (or) {
                if (Boolean.TRUE.equals(x) || Boolean.TRUE.equals(y)) {
                    return Boolean.TRUE;
                }
                return (x == null || y == null) ? null : Boolean.FALSE;
            }
            if (Boolean.FALSE.equals(x) || Boolean.FALSE.equals(y)) {
                return Boolean.FALSE;
            }
            return (x == null || y == null) ? null : Boolean.TRUE;
        }
    }

    static class Not implements Node {
        final Node n;

        Not(Node n) {
            this.n = n;
        }

        /**
         * Unknown stays unknown, so "NOT (x > 1)" with x missing selects nothing.
         */
        public Object eval(Map<String, Object> v) {
            Object a = n.eval(v);
            return (a instanceof Boolean) ? Boolean.valueOf(!((Boolean)a).booleanValue()) : null;
        }
    }

    static class Compare implements Node {
        final String op;
        final Node l, r;

        Compare(String op, Node l, Node r) {
            this.op = op;
            this.l = l;
            this.r = r;
        }

        /**
         * Two Longs compare exactly, and any other pair of numbers compares as doubles, so Long 3
         * = Double 3.0 is true. Mixed kinds, such as '5' = 5, give unknown.
         */
        public Object eval(Map<String, Object> v) {
            Object a = l.eval(v);
            Object b = r.eval(v);
            if (a == null || b == null) {
                return null;
            }
            int c;
            if (a instanceof Number && b instanceof Number) {
                if (a instanceof Long && b instanceof Long) {
                    c = Long.compare(((Long)a).longValue(), ((Long)b).longValue());
                }
                else {
                    c = Double.compare(((Number)a).doubleValue(), ((Number)b).doubleValue());
                }
            }
            else if (a instanceof String && b instanceof String || a instanceof Boolean && b instanceof Boolean) {
                // strings and booleans compare for equality only
                if (!"=".equals(op) && !"<>".equals(op)) {
                    return null;
                }
                // 1 only stands for "unequal" so that <> comes out true.
                c = a.equals(b) ? 0 : 1;
            }
            else {
                return null;
            }
            // The parser creates only the six comparison operators, so the final branch is ">=".
            boolean res;
            if ("=".equals(op)) {
                res = c == 0;
            }
            else if ("<>".equals(op)) {
                res = c != 0;
            }
            else if ("<".equals(op)) {
                res = c < 0;
            }
            else if (">".equals(op)) {
                res = c > 0;
            }
            else if ("<=".equals(op)) {
                res = c <= 0;
            }
            else {
                res = c >= 0;
            }
            return Boolean.valueOf(res);
        }
    }

    static class Arith implements Node {
        final char op;
        final Node l, r;

        Arith(char op, Node l, Node r) {
            this.op = op;
            this.l = l;
            this.r = r;
        }

        /**
         * Non-numbers give unknown. Two Longs stay Long, and their division truncates toward zero
         * (7 / 2 = 3) with division by zero giving unknown. Any other pair computes in doubles, so
         * 7 / 2.0 = 3.5 and 1.0 / 0 gives Infinity.
         */
        public Object eval(Map<String, Object> v) {
            Object a = l.eval(v);
            Object b = r.eval(v);
            if (!(a instanceof Number) || !(b instanceof Number)) {
                return null;
            }
            if (a instanceof Long && b instanceof Long && op != '/') {
                long x = ((Long)a).longValue();
                long y = ((Long)b).longValue();
                return Long.valueOf(op == '+' ? x + y : op == '-' ? x - y : x * y);
            }
            if (a instanceof Long && b instanceof Long) {
                long y = ((Long)b).longValue();
                return (y == 0) ? null : Long.valueOf(((Long)a).longValue() / y);
            }
            double x = ((Number)a).doubleValue();
            double y = ((Number)b).doubleValue();
            return Double.valueOf(op == '+' ? x + y : op == '-' ? x - y : op == '*' ? x * y : x / y);
        }
    }

    static class In implements Node {
        final Node n;
        final ArrayList<String> list;

        In(Node n, ArrayList<String> list) {
            this.n = n;
            this.list = list;
        }

        /**
         * Only strings can be in the list; a number or missing value gives unknown, and contains
         * compares with case.
         */
        public Object eval(Map<String, Object> v) {
            Object a = n.eval(v);
            if (!(a instanceof String)) {
                return null;
            }
            return Boolean.valueOf(list.contains(a));
        }
    }

    static class Like implements Node {
        final Node n;
        final java.util.regex.Pattern pattern;

        /**
         * Builds a regex: % becomes .*, _ becomes ., every other character is quoted, and the
         * escape quotes the next one. With ESCAPE '\', 'a\_%' matches "a_x" but not "ab". An
         * escape at the very end is quoted as itself. DOTALL lets % and _ match line breaks, and
         * matches() requires the whole string.
         */
        Like(Node n, String like, Character esc) {
            this.n = n;
            StringBuilder re = new StringBuilder();
            for (int i = 0; i < like.length(); i++) {
                char c = like.charAt(i);
                if (esc != null && c == esc.charValue() && i + 1 < like.length()) {
                    re.append(java.util.regex.Pattern.quote(String.valueOf(like.charAt(++i))));
                }
                else if (c == '%') {
                    re.append(".*");
                }
                else if (c == '_') {
                    re.append('.');
                }
                else {
                    re.append(java.util.regex.Pattern.quote(String.valueOf(c)));
                }
            }
            pattern = java.util.regex.Pattern.compile(re.toString(), java.util.regex.Pattern.DOTALL);
        }

        public Object eval(Map<String, Object> v) {
            Object a = n.eval(v);
            if (!(a instanceof String)) {
                return null;
            }
            return Boolean.valueOf(pattern.matcher((String)a).matches());
        }
    }

    static class IsNull implements Node {
        final Node n;
        final boolean not;

        IsNull(Node n, boolean not) {
            this.n = n;
            this.not = not;
        }

        public Object eval(Map<String, Object> v) {
            // True whenever the operand is unknown, not only for a missing property: "(x + 1) IS
            // NULL" is true when x is absent or not a number.
            boolean isNull = n.eval(v) == null;
            return Boolean.valueOf(not ? !isNull : isNull);
        }
    }
}
