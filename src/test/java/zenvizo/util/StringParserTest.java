package zenvizo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import zenvizo.server.log.LogEvent;

public class StringParserTest {

	/** A saved event with no message keeps its later fields in their slots when loaded back. */
	@Test
	public void savedEventWithEmptyFieldLoadsBack() {
		LogEvent e = new LogEvent();
		e.setTime(1000L);
		e.setSequence(7);
		e.setEventName("call");
		e.setEventLevel("info");
		e.setEventModule("container");
		e.setName("ejb/Orders");
		e.setId("exec-1");
		LogEvent back = new LogEvent();
		back.load(e.save());
		assertNull(back.getMessage());
		assertEquals("ejb/Orders", back.getName());
		assertNull(back.getSessionId());
		assertEquals("exec-1", back.getId());
	}

	/** Empty tokens between, before and after delimiters are returned; "" has no token. */
	@Test
	public void emptyTokensAreReturned() {
		assertEquals(List.of("", "a", "", "b", ""), tokens(new StringParser(",a,,b,", ",")));
		assertEquals(List.of(), tokens(new StringParser("", ",")));
		StringParser sp = new StringParser("x", ",");
		sp.init("1\u00012", "\u0001");
		assertEquals(List.of("1", "2"), tokens(sp));
	}

	/** An empty delimiter gives the whole string as the one token. */
	@Test
	public void emptyDelimiterGivesWholeString() {
		assertEquals(List.of("s1 s2"), tokens(new StringParser("s1 s2", "")));
	}

	private static List<String> tokens(StringParser sp) {
		List<String> l = new ArrayList<String>();
		while (sp.hasMoreTokens())
			l.add(sp.nextToken());
		assertFalse(sp.hasMoreTokens());
		return l;
	}
}
