package zenvizo.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.runtime.LogConfig;
import zenvizo.server.deploy.runtime.LogEventFilter;
import zenvizo.server.deploy.runtime.LogWriterConfig;
import zenvizo.server.log.AbstractLog;
import zenvizo.server.log.LogEvent;
import zenvizo.server.log.LogMessageEvent;
import zenvizo.server.log.Logger;

public class LogRecordTest {

	/** Writer built by Logger from its class name; hands over what passes its filters. */
	public static class Collector extends AbstractLog {
		static final LinkedBlockingQueue<LogEvent> events = new LinkedBlockingQueue<LogEvent>();

		public void logMessage(LogMessageEvent lme) {
			LogEvent e = lme.getRecord();
			if (e != null && checkFilters(e))
				events.add(e);
		}
		public void start() {}
		public void stop() {}
		public boolean isStopped() { return false; }
	}

	Logger logger;

	@After
	public void stopLogger() {
		if (logger != null)
			logger.stopLogger(true);
		LogRecord.configure(null);
		Collector.events.clear();
	}

	private Logger startLogger(LogEventFilter[] filters) throws InterruptedException {
		LogWriterConfig lwc = new LogWriterConfig();
		lwc.setLogWriterClass(Collector.class.getName());
		lwc.setAutoEnable(true);
		lwc.setLogEventFilter(filters);
		LogConfig lc = new LogConfig();
		lc.setLogWriterConfig(new LogWriterConfig[] { lwc });
		logger = new Logger(lc, 5);
		LogRecord.configure(logger);
		// The LOG thread sets up its maintenance when it runs; wait until it idles on its queue.
		for (int i = 0; i < 500 && logger.getState() != Thread.State.WAITING
				&& logger.getState() != Thread.State.TIMED_WAITING; i++)
			Thread.sleep(10);
		return logger;
	}

	/**
	 * A filled record travels through the log writer to the writers as a LogEvent carrying level,
	 * module, code, the text of its key, its fields and the error; the record can be refilled at
	 * once after print.
	 */
	@Test
	public void filledRecordReachesTheLog() throws Exception {
		PrintWriter out = startLogger(null).getLogWriter();
		LogRecord rec = new LogRecord();
		assertTrue(rec.fill("error", "manager.module-error"));
		rec.addField("path", "apps/shop");
		rec.addField("bound", "a");
		rec.addField("bound", "b");
		rec.setError(new IOException("disk full"));
		out.print(rec);
		out.flush();
		rec.fill("info", "manager.reconfigure");

		LogEvent e = Collector.events.poll(5, TimeUnit.SECONDS);
		assertNotNull(e);
		assertEquals("module-error", e.getEventName());
		assertEquals("error", e.getEventLevel());
		assertEquals("manager", e.getEventModule());
		assertEquals(LogRecord.getServerString("manager.module-error"), e.getMessage());
		assertFalse("manager.module-error".equals(e.getMessage()));
		assertEquals("apps/shop", e.get("path"));
		assertArrayEquals(new String[] { "a", "b" }, (String[]) e.get("bound"));
		assertTrue(((String) e.get("error")).startsWith("java.io.IOException: disk full"));
		assertTrue(e.toString().startsWith("<module-error level=\"error\" module=\"manager\">"));
	}

	/**
	 * fill refuses an event that every writer filters out, and addField answers false once the
	 * added field makes the event filtered out (exclude filters, each sufficient on its own).
	 */
	@Test
	public void acceptanceFollowsTheWriterFilters() throws Exception {
		startLogger(new LogEventFilter[] { exclude("event-name", "call"), exclude("type", "acp") });
		LogRecord rec = new LogRecord();
		assertFalse(rec.fill("container.call"));
		assertTrue(rec.fill("container.end"));
		assertTrue(rec.addField("type", "jdbc"));
		assertTrue(rec.fill("error", "container.connect-error"));
		assertFalse(rec.addField("type", "acp"));
	}

	/** Stopped and started again, as the log module does, the logger keeps its maintenance running. */
	@Test
	public void restartedLoggerKeepsItsMaintenance() throws Exception {
		startLogger(null);
		Field maintenance = Logger.class.getDeclaredField("maintenance");
		maintenance.setAccessible(true);
		Thread first = (Thread) maintenance.get(logger);
		logger.stopLogger(true);
		first.join(2000);
		logger.startLogger(true);
		assertTrue(((Thread) maintenance.get(logger)).isAlive());
	}

	/** Without a configured logger nothing is accepted. */
	@Test
	public void nothingAcceptedWithoutLogger() {
		assertFalse(new LogRecord().fill("error", "manager.module-error"));
	}

	/** An unknown key is answered with the key itself; plain text passes unchanged. */
	@Test
	public void unknownKeyGivesTheKey() {
		assertEquals("manager.no-such-message", LogRecord.getServerString("manager.no-such-message"));
		assertEquals("Error in repository.", LogRecord.getMessageText("Error in repository."));
		LogRecord rec = new LogRecord();
		rec.fill("error", "ejbStore");
		assertTrue(rec.toString().contains("<message>ejbStore</message>"));
	}

	private static LogEventFilter exclude(String label, String value) {
		ConfigProperty cp = new ConfigProperty();
		cp.setConfigPropertyName(label);
		cp.setConfigPropertyType("equals");
		cp.setConfigPropertyValue(value);
		LogEventFilter f = new LogEventFilter();
		f.setType("exclude");
		f.setSufficient(true);
		f.setConfigProperty(new ConfigProperty[] { cp });
		return f;
	}
}
