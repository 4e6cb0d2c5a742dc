/*
 * Wraps Spring's own servlet builder in this package's builder, so callers get the framework's
 * UriComponents for the current request.
 */
package com.sap.odataframework.spring;

import javax.servlet.http.HttpServletRequest;

/**
 * UriComponentsBuilder that starts from the URL of a servlet request, query included.
 */
public class ServletUriComponentsBuilder extends UriComponentsBuilder {

	/**
	 * Private, so instances come only from fromRequest.
	 */
	private ServletUriComponentsBuilder(org.springframework.web.util.UriComponentsBuilder builder) {
		super(builder);
	}

	public static ServletUriComponentsBuilder fromRequest(HttpServletRequest request) {
		return new ServletUriComponentsBuilder(
				org.springframework.web.servlet.support.ServletUriComponentsBuilder.fromRequest(request));
	}
}
