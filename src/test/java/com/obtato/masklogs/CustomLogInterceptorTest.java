/*
 * Tests the masking rewrite policy by swapping System.out for a buffer, logging through the
 * "masking" logger and comparing what is printed with the expected text. The masked helper strips
 * the level, the thread prefix and every line separator, so most assertions see only the message.
 * One test looks the policy up in the plugin registry, and one calls its rewrite method directly
 * instead of reading console output.
 */
package com.obtato.masklogs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.MarkerManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.plugins.util.PluginManager;
import org.apache.logging.log4j.core.config.plugins.util.PluginType;
import org.apache.logging.log4j.core.impl.ContextDataFactory;
import org.apache.logging.log4j.core.impl.Log4jLogEvent;
import org.apache.logging.log4j.core.time.MutableInstant;
import org.apache.logging.log4j.message.Message;
import org.apache.logging.log4j.message.SimpleMessage;
import org.apache.logging.log4j.util.StringMap;
import org.junit.jupiter.api.Test;

// Logs through log4j2-test.xml and reads what its Console appender, behind the Rewrite appender, printed.
class CustomLogInterceptorTest
{
	private static final String NL = System.lineSeparator();
	private final Logger logger = LogManager.getLogger("masking");
	/**
	 * The thread name is read when the test instance is built, so it matches the printed prefix
	 * only if logging runs on that same thread.
	 */
	private final String prefix = " masking [" + Thread.currentThread().getName() + "]";

	private String logged(Runnable logging)
	{
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Autoflush pushes each printed line into the buffer, and the finally block restores
		// System.out even when logging throws, so later tests print normally.
		System.setOut(new PrintStream(buffer, true));
		try {
			logging.run();
		} finally {
			System.setOut(out);
		}
		return buffer.toString();
	}

	private String masked(String message)
	{
		// For example, "INFO masking [main] customer ****56789 opened" plus a line separator
		// reduces to "customer ****56789 opened".
		return logged(() -> logger.info(message)).replace("INFO" + prefix + " ", "").replace(NL, "");
	}

	@Test
	void logInterceptorIsFoundByNameAsRewritePolicy()
	{
		PluginManager manager = new PluginManager("Core");
		manager.collectPlugins();
		PluginType<?> type = manager.getPluginType("LogInterceptor");
		assertEquals(CustomLogInterceptor.class, type.getPluginClass());
		assertEquals("rewritePolicy", type.getElementName());
	}

	@Test
	void nineDigitNumberKeepsOnlyItsLastFiveDigits()
	{
		assertEquals("customer ****56789 opened", masked("customer 123456789 opened"));
		// Eight-digit and ten-digit runs print unchanged, so the nine-digit rule does not touch
		// shorter or longer numbers.
		assertEquals("12345678 1234567890", masked("12345678 1234567890"));
	}

	@Test
	void ssnLabelValueIsMasked()
	{
		assertEquals("SSN :*********", masked("SSN : 123 45 6789"));
		assertEquals("SSN ID:****12345", masked("SSN ID:abcd12345"));
	}

	@Test
	void jsonPinIsMasked()
	{
		assertEquals("{\"pin\":\"****\"}", masked("{\"pin\":\"1234\"}"));
		assertEquals("{\"PIN\":\"****\"}", masked("{\"PIN\":\"1234\"}"));
		// Backslash-escaped quotes, as in JSON nested inside a string, are matched too.
		assertEquals("{\\\"pin\\\":\\\"****\\\"}", masked("{\\\"pin\\\":\\\"1234\\\"}"));
	}

	@Test
	void pinPairIsMasked()
	{
		assertEquals("PIN:****|R|****", masked("PIN:1234|R|5678"));
	}

	@Test
	void rewrittenEventKeepsLevelLoggerMarkerThrownThreadContextDataAndTime()
	{
		String out = logged(() -> logger.error(MarkerManager.getMarker("AUDIT"), "nothing to mask", new IllegalStateException("boom")));
		// Only the text before the first stack frame is compared, since frame lines depend on the
		// runtime.
		assertEquals("ERROR" + prefix + " AUDIT nothing to mask" + NL + "java.lang.IllegalStateException: boom", out.substring(0, out.indexOf(NL + "\tat")));

		// An event logged on another thread, as behind an Async appender, with its MDC values and precise time.
		StringMap contextData = ContextDataFactory.createContextData();
		contextData.putValue("user", "alice");
		MutableInstant instant = new MutableInstant();
		// This is 1000 ms plus 123456 ns, so the equality check also shows that sub-millisecond
		// precision survives the rewrite.
		instant.initFromEpochMilli(1_000L, 123_456);
		LogEvent event = Log4jLogEvent.newBuilder().setMessage(new SimpleMessage("PIN:1234|R|5678"))
				.setContextData(contextData).setThreadId(42).setInstant(instant).build();
		LogEvent rewritten = CustomLogInterceptor.createPolicy().rewrite(event);
		assertEquals(contextData, rewritten.getContextData());
		assertEquals(42, rewritten.getThreadId());
		assertEquals(instant, rewritten.getInstant());
	}

	@Test
	void failedMaskingIsPrintedAndTheEventGoesOnEmpty()
	{
		Message nullText = new Message() {
			public String getFormattedMessage() { return null; }
			public Object[] getParameters() { return null; }
			public Throwable getThrowable() { return null; }
		};
		// A null formatted message makes the policy print the failure line and then log the event
		// with an empty message.
		assertEquals("Failed While Masking" + NL + "INFO" + prefix + " " + NL, logged(() -> logger.info(nullText)));
	}
}
