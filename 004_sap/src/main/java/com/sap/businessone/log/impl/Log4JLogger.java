/*
 * Hands every Log call straight to log4j 2 at the level of the same name. There is no separate
 * audit category here, so the logger name alone picks the configuration. Level checks are left to
 * log4j, so nothing in this class filters messages.
 */
package com.sap.businessone.log.impl;

import com.sap.businessone.log.Log;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Log backed by a log4j 2 logger of the same name.
 */
public class Log4JLogger implements Log {
	/**
	 * Obtained once in the constructor. All calls on an instance go to this one logger.
	 */
	private final Logger logger;

	/**
	 * LogManager gives back the logger registered under this name, so several instances built with
	 * one name share its configuration.
	 */
	public Log4JLogger(String name) {
		this.logger = LogManager.getLogger(name);
	}

	@Override
	public boolean isDebugEnabled() {
		return logger.isDebugEnabled();
	}

	@Override
	public boolean isInfoEnabled() {
		return logger.isInfoEnabled();
	}

	@Override
	public void debug(Object message) {
		logger.debug(message);
	}

	@Override
	public void debug(Object message, Throwable t) {
		logger.debug(message, t);
	}

	@Override
	public void info(Object message) {
		logger.info(message);
	}

	@Override
	public void info(Object message, Throwable t) {
		logger.info(message, t);
	}

	@Override
	public void warn(Object message) {
		logger.warn(message);
	}

	@Override
	public void warn(Object message, Throwable t) {
		logger.warn(message, t);
	}

	@Override
	public void error(Object message) {
		logger.error(message);
	}

	@Override
	public void error(Object message, Throwable t) {
		logger.error(message, t);
	}
}
