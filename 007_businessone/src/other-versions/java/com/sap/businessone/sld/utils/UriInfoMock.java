/*
 * Implements UriInfo with every accessor returning null. It stores a path given to the constructor
 * or to setPath.
 */
package com.sap.businessone.sld.utils;

import com.sap.odataframework.spring.UriComponentsBuilder;
import com.sap.odataframework.web.http.UriInfo;

import java.net.URI;

import org.springframework.util.MultiValueMap;

/**
 * Package-private, so only classes in this package can create it.
 */
class UriInfoMock implements UriInfo {

	private String path;

	UriInfoMock(String path) {
		this.path = path;
	}
	
	public void setPath(String path) {
		this.path = path;
	}

    @Override
    public String getPath() {
    	return null;
    }    
	public URI getRequestUri() {
		return null;
	}

	public URI getAbsolutePath() {
		return null;
	}

	public URI getBaseUri() {
		return null;
	}

    /**
     * Returns null rather than an empty map, so callers must check for null before reading
     * parameters.
     */
    public MultiValueMap<String, String> getQueryParameters() {
        return null;
    }

    public String getBasePath() {
        return null;
    }

    public String getContextPath() {
        return null;
    }

    public String getServletPath() {
        return null;
    }

    public UriComponentsBuilder getRequestUriBuilder() {
        return null;
    }

    public UriComponentsBuilder getAbsolutePathBuilder() {
        return null;
    }

    public UriComponentsBuilder getBaseUriBuilder() {
        return null;
    }
}
