/*
 * Creates a fresh framework Logger around the slf4j logger named after the given class.
 */
package com.sap.sbo.common.log;

public final class LoggerFactory {

	private LoggerFactory() {
	}

	public static Logger getLogger(Class<?> clazz) {
		return new Logger(org.slf4j.LoggerFactory.getLogger(clazz));
	}
}
