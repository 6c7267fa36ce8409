/*
 * Adapts the Neo4j driver's Logger interface to an SLF4J logger. The format-style methods check
 * the level first, so String.format runs only when the message will be written. The
 * message-and-Throwable methods pass straight through, and SLF4J applies its own level check.
 */
package com.pb.spectrum.common.repository.driver;

import org.neo4j.driver.Logger;

public class Slf4jLogger implements Logger {

	private final org.slf4j.Logger logger;

	public Slf4jLogger(org.slf4j.Logger logger) {
		this.logger = logger;
	}

	@Override
	public void error(String message, Throwable cause) {
		logger.error(message, cause);
	}

	@Override
	public void info(String format, Object... params) {
		// The driver uses %s-style placeholders, not SLF4J's {}. For example, info("server %s",
		// "x") logs "server x". A malformed format throws from String.format, but only when the
		// level is enabled.
		if (logger.isInfoEnabled())
			logger.info(String.format(format, params));
	}

	@Override
	public void warn(String format, Object... params) {
		if (logger.isWarnEnabled())
			logger.warn(String.format(format, params));
	}

	@Override
	public void warn(String message, Throwable cause) {
		logger.warn(message, cause);
	}

	@Override
	public void debug(String format, Object... params) {
		if (logger.isDebugEnabled())
			logger.debug(String.format(format, params));
	}

	@Override
	public void debug(String message, Throwable throwable) {
		logger.debug(message, throwable);
	}

	@Override
	public void trace(String format, Object... params) {
		if (logger.isTraceEnabled())
			logger.trace(String.format(format, params));
	}

	@Override
	public boolean isTraceEnabled() {
		return logger.isTraceEnabled();
	}

	@Override
	public boolean isDebugEnabled() {
		return logger.isDebugEnabled();
	}

}
