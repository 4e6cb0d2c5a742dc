/*
 * Read-only view of the current request URI, split into base URI, absolute path, query parameters
 * and context and servlet path parts. It also offers builders for deriving new URIs from each
 * part. ResourceBuilder strips the base URI path from request paths to locate resources.
 */
package com.sap.odataframework.web.http;

import com.sap.odataframework.spring.UriComponentsBuilder;

import java.net.URI;

import org.springframework.util.MultiValueMap;

public interface UriInfo {

    /**
     * Get the path of the request URI.
     */
    String getPath();

    /**
     * Get the absolute request URI including any query parameters.
     */
    URI getRequestUri();

    /**
     * Get the request URI builder including any query parameters.
     */
    public UriComponentsBuilder getRequestUriBuilder();

    /**
     * Get a builder for the absolute path of the request URI.
     */
    public UriComponentsBuilder getAbsolutePathBuilder();

    /**
     * Get the base URI builder.
     */
    UriComponentsBuilder getBaseUriBuilder();

    /**
     * Get the absolute path of the request URI.
     */
    URI getAbsolutePath();

    /**
     * Get the base URI of the application.
     */
    URI getBaseUri();

    /**
     * The query parameters of the request URI.
     */
    MultiValueMap<String,String> getQueryParameters();

    String getBasePath();

	String getContextPath();

	String getServletPath();

}
