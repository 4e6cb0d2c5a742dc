/*
 * Checked exception of ConfigurationMgr: a missing value uses the message-only constructor, while
 * unreadable XML and non-integer values keep their original error as cause.
 */
package com.sap.b1.common.configuration;

/**
 * A configuration source cannot be read, or a requested value is missing or malformed.
 */
public class ConfigurationException extends Exception {
	private static final long serialVersionUID = 1L;

	public ConfigurationException(String message) {
		super(message);
	}

	public ConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}
}
