/*
 * Static guards, each making one check. The overloads without a message supply a fixed default
 * text. Every failure raises IllegalArgumentException, so a bad argument is reported where it
 * comes in. The private constructor stops anyone from creating an instance.
 */
package com.sap.businessone.util;

import java.util.Collection;
import java.util.Map;

/**
 * Argument checks that throw IllegalArgumentException when they fail.
 */
public class Assert {

	private Assert() {
	}

	public static void notNull(Object object) {
		notNull(object, "[Assertion failed] - this argument is required; it must not be null");
	}

	public static void notNull(Object object, String message) {
		if (object == null) {
			throw new IllegalArgumentException(message);
		}
	}

	public static void hasLength(String text) {
		hasLength(text, "[Assertion failed] - this String argument must have length; it must not be null or empty");
	}

	public static void hasLength(String text, String message) {
		// Only null and "" fail. A string of blanks such as " " has length 1 and passes.
		if (text == null || text.length() == 0) {
			throw new IllegalArgumentException(message);
		}
	}

	public static void notEmpty(Map<?, ?> map) {
		notEmpty(map, "[Assertion failed] - this map must not be empty; it must contain at least one entry");
	}

	public static void notEmpty(Map<?, ?> map, String message) {
		// A null map counts as empty, so one call covers both cases.
		if (map == null || map.isEmpty()) {
			throw new IllegalArgumentException(message);
		}
	}

	/**
	 * Unlike the map checks, the collection check has no overload with a default message, so
	 * callers must always pass one.
	 */
	public static void notEmpty(Collection<?> collection, String message) {
		if (collection == null || collection.isEmpty()) {
			throw new IllegalArgumentException(message);
		}
	}

	public static void isTrue(boolean expression) {
		isTrue(expression, "[Assertion failed] - this expression must be true");
	}

	public static void isTrue(boolean expression, String message) {
		if (!expression) {
			throw new IllegalArgumentException(message);
		}
	}
}
