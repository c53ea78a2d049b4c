package zenvizo.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 decoding of text such as the "user:password" of an HTTP Basic authorization.
 */
public class Base64Coder {

	/**
	 * The decoded bytes as ISO-8859-1 text; null when s is null or not Base64.
	 */
	public static String decode(String s) {
		if (s == null)
			return null;
		try {
			return new String(Base64.getDecoder().decode(s.trim()), StandardCharsets.ISO_8859_1);
		} catch (IllegalArgumentException x) {
			return null;
		}
	}
}
