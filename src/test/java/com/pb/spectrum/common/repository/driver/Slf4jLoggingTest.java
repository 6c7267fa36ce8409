/*
 * Redirects System.err to a buffer and logs through the Logger that Slf4jLogging returns for
 * "driver.test". It restores the original stream in a finally block and then checks the captured
 * text. The checks are that %s arguments are formatted, that a warn's cause appears with its class
 * and message, and that debug output is dropped.
 */
package com.pb.spectrum.common.repository.driver;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;
import org.neo4j.driver.Logger;

class Slf4jLoggingTest {

	@Test
	void driverMessagesReachSlf4jWithTheirValues() {
		PrintStream err = System.err;
		ByteArrayOutputStream written = new ByteArrayOutputStream();
		// Autoflush pushes each line into the buffer before it is read.
		System.setErr(new PrintStream(written, true));
		try {
			Logger log = new Slf4jLogging().getLog("driver.test");
			log.info("Direct driver instance %s created for server address %s", 42, "localhost:7687");
			log.warn("Connection lost", new IllegalStateException("broken pipe"));
			log.debug("Debug line %s", "not written");
			assertFalse(log.isDebugEnabled());
		} finally {
			// Restoring the stream before the assertions means their failure messages go to the
			// real stderr.
			System.setErr(err);
		}
		String text = written.toString();
		// 42 and "localhost:7687" fill the two %s slots, after the level and logger name.
		assertTrue(text.contains("INFO driver.test - Direct driver instance 42 created for server address localhost:7687"), text);
		assertTrue(text.contains("WARN driver.test - Connection lost") && text.contains("IllegalStateException: broken pipe"), text);
		assertFalse(text.contains("not written"), text);
	}
}
