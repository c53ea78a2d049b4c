package zenvizo.convert;

/**
 * Turns HTML character references back into characters.
 */
public class HTMLEscaper {

    /**
     * Entity names of the characters 160 to 255 (ISO 8859-1), in code order.
     */
    static final String[] LATIN1 = {
        "nbsp", "iexcl", "cent", "pound", "curren", "yen", "brvbar", "sect",
        "uml", "copy", "ordf", "laquo", "not", "shy", "reg", "macr",
        "deg", "plusmn", "sup2", "sup3", "acute", "micro", "para", "middot",
        "cedil", "sup1", "ordm", "raquo", "frac14", "frac12", "frac34", "iquest",
        "Agrave", "Aacute", "Acirc", "Atilde", "Auml", "Aring", "AElig", "Ccedil",
        "Egrave", "Eacute", "Ecirc", "Euml", "Igrave", "Iacute", "Icirc", "Iuml",
        "ETH", "Ntilde", "Ograve", "Oacute", "Ocirc", "Otilde", "Ouml", "times",
        "Oslash", "Ugrave", "Uacute", "Ucirc", "Uuml", "Yacute", "THORN", "szlig",
        "agrave", "aacute", "acirc", "atilde", "auml", "aring", "aelig", "ccedil",
        "egrave", "eacute", "ecirc", "euml", "igrave", "iacute", "icirc", "iuml",
        "eth", "ntilde", "ograve", "oacute", "ocirc", "otilde", "ouml", "divide",
        "oslash", "ugrave", "uacute", "ucirc", "uuml", "yacute", "thorn", "yuml"
    };

    /**
     * Replaces named references (&amp;lt; &amp;eacute; ...), decimal (&amp;#233;) and hexadecimal
     * (&amp;#xE9;) references. A reference that is not recognized, or has no closing ';', is left as
     * it is. null gives null.
     */
    public static String unescape(String s) {
        if (s == null || s.indexOf('&') == -1)
            return s;
        StringBuffer sb = new StringBuffer(s.length());
        int i = 0;
        int len = s.length();
        while (i < len) {
            char c = s.charAt(i);
            if (c == '&') {
                int end = s.indexOf(';', i + 1);
                // Names are short: a far ';' belongs to other text.
                if (end != -1 && end - i <= 10) {
                    int cp = decode(s.substring(i + 1, end));
                    if (cp >= 0) {
                        sb.appendCodePoint(cp);
                        i = end + 1;
                        continue;
                    }
                }
            }
            sb.append(c);
            i++;
        }
        return sb.toString();
    }

    /**
     * Code point of a reference body (text between '&amp;' and ';'), or -1.
     */
    static int decode(String ref) {
        if (ref.length() > 1 && ref.charAt(0) == '#') {
            try {
                int cp;
                if (ref.charAt(1) == 'x' || ref.charAt(1) == 'X')
                    cp = Integer.parseInt(ref.substring(2), 16);
                else
                    cp = Integer.parseInt(ref.substring(1));
                return Character.isValidCodePoint(cp) ? cp : -1;
            } catch (NumberFormatException x) {
                return -1;
            }
        }
        if ("amp".equals(ref))
            return '&';
        if ("lt".equals(ref))
            return '<';
        if ("gt".equals(ref))
            return '>';
        if ("quot".equals(ref))
            return '"';
        if ("apos".equals(ref))
            return '\'';
        if ("euro".equals(ref))
            return 0x20AC;
        for (int i = 0; i < LATIN1.length; i++) {
            if (LATIN1[i].equals(ref))
                return 160 + i;
        }
        return -1;
    }
}
