package zenvizo.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class StringUtilityTest {

	/** Text sent as an array of lines comes back exactly, line ends and last empty line included. */
	@Test
	public void arrayRoundTrip() {
		String[] texts = { "<a>\r\n  <b/>\r\n</a>\n", "one", "", "\n\nx\n\n" };
		for (int i = 0; i < texts.length; i++)
			assertEquals(texts[i], StringUtility.ToString(StringUtility.ToArray(texts[i])));
		assertArrayEquals(new String[] { "a", "b" }, StringUtility.ToArray("a\nb"));
	}

	/** ${name} takes the system property; an unset one and an unclosed one stay as written. */
	@Test
	public void systemPropertiesExpanded() {
		System.setProperty("zenvizo.test.base", "/srv/z");
		assertEquals("/srv/z/logs/${zenvizo.test.unset}/${x",
			StringUtility.parseSystemProperty("${zenvizo.test.base}/logs/${zenvizo.test.unset}/${x"));
	}

	/** A signature's parameter list splits into trimmed types; "m()" has none. */
	@Test
	public void parameterListSplit() {
		assertArrayEquals(new String[] { "int", "java.lang.String" },
			StringUtility.toArray("int, java.lang.String", ","));
		assertEquals(0, StringUtility.toArray("", ",").length);
		assertNull(StringUtility.truncate(null, 64));
		assertEquals("abc", StringUtility.truncate("abcdef", 3));
	}

	/** Mail text escapes become characters; tags stay for the field replacement. */
	@Test
	public void mailTextEscapes() {
		assertEquals("Hello\n\t<name>\\x", StringUtility.escape("Hello\\n\\t<name>\\x"));
	}
}
