/*
 * Thin facade over one slf4j logger; since the constructor is package-private, instances are
 * created only by LoggerFactory.
 */
package com.sap.sbo.common.log;

/**
 * The framework's logger; it hands every call to the slf4j logger of the same name.
 */
public class Logger {

	private final org.slf4j.Logger target;

	Logger(org.slf4j.Logger target) {
		this.target = target;
	}

	public void debug(String message) {
		target.debug(message);
	}

	/**
	 * Uses slf4j {} placeholders, so debug("id {}", 7) logs "id 7"; the message is formatted only
	 * when the level is enabled.
	 */
	public void debug(String format, Object... args) {
		target.debug(format, args);
	}

	public void info(String message) {
		target.info(message);
	}

	public void info(String format, Object... args) {
		target.info(format, args);
	}

	public void warn(String message) {
		target.warn(message);
	}

	public void warn(String format, Object... args) {
		target.warn(format, args);
	}

	public void error(String message) {
		target.error(message);
	}

	/**
	 * Chosen over the varargs overload when a Throwable is passed alone, so its stack trace is
	 * logged.
	 */
	public void error(String message, Throwable t) {
		target.error(message, t);
	}

	public void error(String format, Object... args) {
		target.error(format, args);
	}
}
