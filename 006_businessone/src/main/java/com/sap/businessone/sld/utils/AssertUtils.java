/*
 * Each check has a one-argument form that delegates to a two-argument form with a default message.
 */
package com.sap.businessone.sld.utils;

/**
 * Argument checks that throw IllegalArgumentException when they fail.
 */
public class AssertUtils {

	public static void hasLength(String text) {
		hasLength(text, "[Assertion failed] - this String argument must have length; it must not be null or empty");
	}

	public static void hasLength(String text, String message) {
		// A null or zero-length string fails, while a single space has length 1 and passes.
		if (text == null || text.length() == 0) {
			throw new IllegalArgumentException(message);
		}
	}

	public static void notNull(Object object) {
		notNull(object, "[Assertion failed] - this argument is required; it must not be null");
	}

	public static void notNull(Object object, String message) {
		if (object == null) {
			throw new IllegalArgumentException(message);
		}
	}
}
