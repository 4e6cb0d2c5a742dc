/*
 * Throws IllegalArgumentException with the caller's message when a required argument is null.
 */
package com.sap.b1.sld.common.utils;

/**
 * Argument checks that throw IllegalArgumentException.
 */
public final class Assert {

	private Assert() {
	}

	public static void notNull(final Object object, final String message) {
		if (object == null) {
			throw new IllegalArgumentException(message);
		}
	}
}
