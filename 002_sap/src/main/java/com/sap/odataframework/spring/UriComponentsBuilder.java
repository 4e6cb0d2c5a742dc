/*
 * Thin wrapper over Spring's UriComponentsBuilder: the static factories parse a URI or an HTTP
 * URL, and build() wraps the Spring result in the framework's UriComponents.
 */
package com.sap.odataframework.spring;

import java.net.URI;

/**
 * Builds the UriComponents of a request URI.
 */
public class UriComponentsBuilder {

	private final org.springframework.web.util.UriComponentsBuilder builder;

	/**
	 * Protected so that subclasses such as the servlet builder can supply their own Spring
	 * builder.
	 */
	protected UriComponentsBuilder(org.springframework.web.util.UriComponentsBuilder builder) {
		this.builder = builder;
	}

	public static UriComponentsBuilder fromUri(URI uri) {
		return new UriComponentsBuilder(org.springframework.web.util.UriComponentsBuilder.fromUri(uri));
	}

	public static UriComponentsBuilder fromHttpUrl(String httpUrl) {
		return new UriComponentsBuilder(org.springframework.web.util.UriComponentsBuilder.fromHttpUrl(httpUrl));
	}

	public UriComponents build() {
		return new UriComponents(builder.build());
	}
}
