/*
 * Converts values to and from JSON text through one shared Gson instance, which is thread-safe, so
 * the static helpers need no locking.
 */
package com.sap.businessone.sld.utils;

import java.lang.reflect.Type;

import com.google.gson.Gson;

/**
 * JSON text for values that tasks keep in their string properties.
 */
public class JSONUtils {

	private static final Gson GSON = new Gson();

	public static String toJson(Object value) {
		return GSON.toJson(value);
	}

	/**
	 * Null JSON text gives null.
	 */
	public static <T> T fromJson(String json, Type type) {
		return GSON.fromJson(json, type);
	}
}
