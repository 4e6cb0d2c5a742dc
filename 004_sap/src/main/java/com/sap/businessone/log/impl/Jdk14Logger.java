/*
 * Adapts the module's Log interface to java.util.logging by mapping each level onto a JUL level:
 * debug to FINE, info to INFO, warn to WARNING and error to SEVERE. All eight logging methods go
 * through one private method, which checks the level first.
 */
package com.sap.businessone.log.impl;

import com.sap.businessone.log.Log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Log backed by java.util.logging. Used for audit logging: every record goes to the logger named
 * by the audit category, with the class name as the record's source.
 */
public class Jdk14Logger implements Log {
	private final String name;
	private final Logger logger;

	/**
	 * The two arguments have separate jobs: auditCategory picks the JUL logger, and so its
	 * handlers and level, while name only labels each record as its source class.
	 */
	public Jdk14Logger(String name, String auditCategory) {
		this.name = name;
		this.logger = Logger.getLogger(auditCategory);
	}

	/**
	 * Because of the isLoggable check, the message's toString is never called when the level is
	 * switched off.
	 */
	private void log(Level level, Object message, Throwable t) {
		if (logger.isLoggable(level)) {
			// String.valueOf writes a null message as the text "null" instead of failing. The
			// source method is passed as null because the Log interface does not supply one.
			logger.logp(level, name, null, String.valueOf(message), t);
		}
	}

	@Override
	public boolean isDebugEnabled() {
		// Debug is tied to FINE, so a JUL logger set to INFO or higher reports debug as disabled.
		return logger.isLoggable(Level.FINE);
	}

	@Override
	public boolean isInfoEnabled() {
		return logger.isLoggable(Level.INFO);
	}

	@Override
	public void debug(Object message) {
		log(Level.FINE, message, null);
	}

	@Override
	public void debug(Object message, Throwable t) {
		log(Level.FINE, message, t);
	}

	@Override
	public void info(Object message) {
		log(Level.INFO, message, null);
	}

	@Override
	public void info(Object message, Throwable t) {
		log(Level.INFO, message, t);
	}

	@Override
	public void warn(Object message) {
		log(Level.WARNING, message, null);
	}

	@Override
	public void warn(Object message, Throwable t) {
		log(Level.WARNING, message, t);
	}

	@Override
	public void error(Object message) {
		log(Level.SEVERE, message, null);
	}

	@Override
	public void error(Object message, Throwable t) {
		log(Level.SEVERE, message, t);
	}
}
