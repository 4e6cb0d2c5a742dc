package com.sap.businessone.installer.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Provides helpful methods to work with special characters && text
 */
@SuppressWarnings("unused")
public final class TextUtils {

	private static final Map<String, String> ENCODING = new HashMap<>();
	private static final Map<String, String> DECODING = new HashMap<>();

	static {
		// '<' encodes to "#0x3C#" and '>' to "#0x3E#"; the same codes are added for decoding.
		enableEncoding('<');
		enableEncoding('>');
		// Decoding also accepts "#1#" and "#2#", which encode never produces.
		DECODING.put("#1#", "<");
		DECODING.put("#2#", ">");
	}

	private TextUtils() {
		throw new UnsupportedOperationException("Cannot create instance of utility class");
	}

	private static void enableEncoding(Character ch) {
		String key = String.valueOf(ch);
		String value = String.format("#0x%s#", Integer.toHexString(ch).toUpperCase());
		ENCODING.put(key, value);
		DECODING.put(value, key);
	}

	/**
	 * Encode Special Characters in the text
	 *
	 * @param input text
	 * @return text with encoded characters
	 */
	public static String encode(final String input) {
		// Keys are applied in map order. No replacement contains another key, so the order does
		// not change the result.
		return ENCODING.keySet()
				.stream()
				.reduce(input, (str, key) -> str.replace(key, ENCODING.get(key)));
	}

	/**
	 * Decode Special Characters in the text
	 *
	 * @param input text
	 * @return text with decoded characters
	 */
	public static String decode(final String input) {
		return DECODING.keySet()
				.stream()
				.reduce(input, (str, key) -> str.replace(key, DECODING.get(key)));
	}

}
