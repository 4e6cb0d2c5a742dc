/*
 * Read-only wrapper over a Spring UriComponents that exposes the request URI parts the framework
 * uses.
 */
package com.sap.odataframework.spring;

import java.net.URI;

/**
 * The parts of a request URI as they came in (not decoded).
 */
public class UriComponents {

	private final org.springframework.web.util.UriComponents components;

	/**
	 * Package-private, so instances come from UriComponentsBuilder.build().
	 */
	UriComponents(org.springframework.web.util.UriComponents components) {
		this.components = components;
	}

	public String getScheme() {
		return components.getScheme();
	}

	public String getHost() {
		return components.getHost();
	}

	/**
	 * -1 when the URI names no port.
	 */
	public int getPort() {
		return components.getPort();
	}

	public String getPath() {
		return components.getPath();
	}

	/**
	 * The raw query, still percent-encoded as received; null when there is none.
	 */
	public String getQuery() {
		return components.getQuery();
	}

	/**
	 * The URI as received; characters a URI may not hold (e.g. spaces in a batch part's
	 * request line) are encoded.
	 */
	public URI toUri() {
		try {
			// This is tried first so that a valid URI keeps its exact text; URI.create rejects
			// illegal characters with IllegalArgumentException, and only then is the whole URI
			// encoded, for example "a b" becomes "a%20b".
			return URI.create(components.toUriString());
		} catch (IllegalArgumentException e) {
			return components.encode().toUri();
		}
	}

	@Override
	public String toString() {
		return components.toUriString();
	}
}
