/*
 * Static string helpers: an emptiness test, splitting an absolute URL into protocol, host and
 * port, and UTF-8 form encoding.
 */
package com.sap.b1.sld.common.utils;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

/**
 * String helpers of the SAML service provider.
 */
public final class StringUtils {

	private StringUtils() {
	}

	public static boolean isEmpty(final String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * Splits an absolute URL into protocol, host and port. A missing port is the protocol's
	 * default (80 for http, 443 for https), so "https://host" and "https://host:443" give the
	 * same parts. Returns null when the text is not an absolute URL.
	 */
	public static String[] getHostInfoFromURL(final String url) {
		if (url == null) {
			return null;
		}
		try {
			// Trimmed first, because URI rejects surrounding spaces with a URISyntaxException,
			// which would also give null.
			URI uri = new URI(url.trim());
			// A relative URL, or one with no host such as "mailto:x", lacks a scheme or host and
			// gives null.
			if (uri.getScheme() == null || uri.getHost() == null) {
				return null;
			}
			String protocol = uri.getScheme().toLowerCase();
			int port = uri.getPort();
			if (port < 0) {
				port = "https".equals(protocol) ? 443 : 80;
			}
			return new String[] { protocol, uri.getHost(), String.valueOf(port) };
		} catch (URISyntaxException e) {
			return null;
		}
	}

	/** URL-encodes the text as UTF-8 form data. */
	public static String encodeURL(final String str) {
		try {
			return URLEncoder.encode(str, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this branch is not expected to run.
			throw new IllegalStateException(e);
		}
	}
}
