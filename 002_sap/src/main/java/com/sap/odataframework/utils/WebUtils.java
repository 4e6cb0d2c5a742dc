/*
 * Static helpers that split query strings or form bodies into multi-value maps and decode URI
 * paths, all in UTF-8.
 */
package com.sap.odataframework.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.util.UriUtils;

/**
 * Parsing of query strings and form bodies.
 */
public final class WebUtils {

	private WebUtils() {
	}

	/**
	 * Splits "a=1&b=2&a=3" at the separator into names and values, keeping repeated names in
	 * order; a name without "=" gets the value "". With decode, names and values are URL-decoded
	 * ("%20" and "+" give a space). Null or empty text gives an empty map.
	 */
	public static MultiValueMap<String, String> getStructuredParams(String text, String separator, boolean decode) {
		MultiValueMap<String, String> params = new LinkedMultiValueMap<String, String>();
		if (text == null || text.isEmpty()) {
			return params;
		}
		// The separator is quoted, so it is matched as literal text even when it holds regex
		// characters such as "|"; "a=1&&b=2" yields an empty pair, which is skipped below.
		for (String pair : text.split(java.util.regex.Pattern.quote(separator))) {
			if (pair.isEmpty()) {
				continue;
			}
			// Only the first "=" splits the pair, so "a=b=c" gives the name "a" and the value
			// "b=c".
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			if (decode) {
				name = formDecode(name);
				value = formDecode(value);
			}
			params.add(name, value);
		}
		return params;
	}

	/**
	 * Decodes %XX escapes of a URI path or query; "+" stays as it is.
	 */
	public static String pathDecode(String text) {
		return UriUtils.decode(text, StandardCharsets.UTF_8);
	}

	private static String formDecode(String text) {
		try {
			return URLDecoder.decode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported by the JVM, so this branch only satisfies the checked
			// exception.
			throw new IllegalStateException(e);
		}
	}
}
