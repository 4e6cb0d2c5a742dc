/*
 * Small static string helpers for emptiness, flag parsing, identifier quoting and URL handling.
 * None of them keeps state, and every method except quote accepts null.
 */
package com.sap.businessone.sld.utils;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;

public class StringUtils {

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * "Y" and "true" (any case) give TRUE, any other value or null gives FALSE.
	 */
	public static Boolean parseBoolean(String str) {
		return Boolean.valueOf("Y".equalsIgnoreCase(str) || "true".equalsIgnoreCase(str));
	}

	/**
	 * Puts a database identifier in double quotes; a double quote inside it is doubled.
	 */
	public static String quote(String identifier) {
		// Example: my"db becomes "my""db". A null identifier throws NullPointerException.
		return "\"" + identifier.replace("\"", "\"\"") + "\"";
	}

	/**
	 * Encodes a query parameter value as UTF-8 for a URL; null gives an empty string.
	 */
	public static String encodeURL(String value) {
		if (value == null) {
			return "";
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is supported on every Java platform, so this branch only satisfies the checked
			// exception.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Returns {protocol, host, port} of a URL. Without a port the protocol's default is given
	 * ("443" for https, "80" for http). Null or a URL that cannot be parsed gives null.
	 */
	public static String[] getHostInfoFromURL(String url) {
		if (isEmpty(url)) {
			return null;
		}
		try {
			// Only this method trims surrounding whitespace before parsing; isValidUrl parses the
			// text exactly as given.
			URL parsed = new URL(url.trim());
			int port = parsed.getPort() == -1 ? parsed.getDefaultPort() : parsed.getPort();
			return new String[] { parsed.getProtocol(), parsed.getHost(), String.valueOf(port) };
		} catch (MalformedURLException e) {
			return null;
		}
	}

	/**
	 * True for a well-formed http or https URL with a host.
	 */
	public static boolean isValidUrl(String url) {
		if (isEmpty(url)) {
			return false;
		}
		try {
			URL parsed = new URL(url);
			// toURI rejects text that URL accepts but URI syntax forbids, such as a space in the
			// path. Only the exception matters here; the result is not used.
			parsed.toURI();
			return ("http".equalsIgnoreCase(parsed.getProtocol()) || "https".equalsIgnoreCase(parsed.getProtocol()))
					&& !isEmpty(parsed.getHost());
		} catch (MalformedURLException | URISyntaxException e) {
			return false;
		}
	}
}
