/*
 * Writes JSON text by hand. The member writers append to a StringBuilder owned by the caller, who
 * adds the braces and calls removeExtraComma before the closing one. Reading goes the other way
 * through Gson and flattens one object level into a map of strings.
 */
package com.sap.businessone.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.util.HashMap;
import java.util.Map;

/**
 * Small helpers to write JSON text into a StringBuilder element by element, and to read a flat
 * JSON object into a map.
 */
public class JSONUtil {

	private JSONUtil() {
	}

	/**
	 * Appends "name":value followed by a comma. Numbers and booleans are written bare, anything
	 * else as a quoted string; null is written as "".
	 */
	public static void buildSingleElement(StringBuilder sb, String name, Object value) {
		// For ("code", 5) the builder gains "code":5, and for ("code", "A1") it gains "code":"A1",
		// with the trailing comma in both cases.
		sb.append('"').append(name).append("\":");
		if (value instanceof Number || value instanceof Boolean) {
			sb.append(value);
		} else {
			// Only the value is escaped. A value of a"b is written as "a\"b".
			sb.append('"').append(value == null ? "" : escape(value.toString())).append('"');
		}
		sb.append(',');
	}

	/**
	 * Appends "name":json where json is already JSON text (an object or array); the comma is left
	 * out for the last element.
	 */
	public static void buildObjectElement(StringBuilder sb, String name, String json, boolean isLast) {
		// json is appended unchanged, so it must already be valid JSON text. A null string appends
		// the text null.
		sb.append('"').append(name).append("\":").append(json);
		if (!isLast) {
			sb.append(',');
		}
	}

	/**
	 * Drops one trailing comma, if there is one.
	 */
	public static void removeExtraComma(StringBuilder sb) {
		// An empty builder is left alone, and at most one comma goes. For example, {"a":1, becomes
		// {"a":1.
		if (sb.length() > 0 && sb.charAt(sb.length() - 1) == ',') {
			sb.deleteCharAt(sb.length() - 1);
		}
	}

	/**
	 * Removes the characters that would break the JSON text a value is placed into: quotes,
	 * backslashes, braces and brackets.
	 */
	public static String removeKeyWords(String value) {
		if (value == null) {
			return null;
		}
		// The character class lists the quote, backslash, both braces and both brackets. Unlike
		// escape, it deletes them, so {"x"} becomes x.
		return value.replaceAll("[\"\\\\{}\\[\\]]", "");
	}

	/**
	 * Reads a flat JSON object; each member's value becomes its text. Null or blank input gives an
	 * empty map, text that is no JSON object gives null.
	 */
	public static Map<String, String> fromSimpleJSON(String json) {
		Map<String, String> result = new HashMap<String, String>();
		if (json == null || json.trim().isEmpty()) {
			return result;
		}
		// Malformed text is turned into null, just like valid JSON that is not an object. A bare
		// value such as 42 parses but gives null.
		try {
			JsonElement root = JsonParser.parseString(json);
			if (!root.isJsonObject()) {
				return null;
			}
			JsonObject object = root.getAsJsonObject();
			for (Map.Entry<String, JsonElement> member : object.entrySet()) {
				JsonElement value = member.getValue();
				// A JSON null keeps its key: containsKey is true while get returns null.
				if (value.isJsonNull()) {
					result.put(member.getKey(), null);
				} else if (value.isJsonPrimitive()) {
					// getAsString gives primitives as plain text: 1 becomes "1", true becomes
					// "true", and a string loses its quotes.
					result.put(member.getKey(), value.getAsString());
				} else {
					// Nested objects and arrays are kept as compact JSON text, so [1,2] becomes
					// the string "[1,2]".
					result.put(member.getKey(), value.toString());
				}
			}
			return result;
		} catch (JsonSyntaxException e) {
			return null;
		}
	}

	private static String escape(String value) {
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}
}
