/*
 * Implements UriInfo as a placeholder whose accessors all return null. A path is accepted through
 * the constructor and setPath and kept in a field, but none of the accessors reads it, so callers
 * receive only nulls.
 */
package com.sap.businessone.sld.utils;

import com.sap.odataframework.spring.UriComponentsBuilder;
import com.sap.odataframework.web.http.UriInfo;

import java.net.URI;

import org.springframework.util.MultiValueMap;

class UriInfoMock implements UriInfo {
    /**
     * Written by the constructor and setPath; not returned by getPath.
     */
    private String path;
    
    UriInfoMock(String path) {
        this.path = path;
    }
    
    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Returns null even after a path has been set.
     */
    @Override
    public String getPath() {
        return null;
    }

    @Override
    public URI getRequestUri() {
        return null;
    }
    
    public URI getAbsolutePath() {
        return null;
    }

    public URI getBaseUri() {
        return null;
    }
    
    public MultiValueMap<String, String> getQueryParameters() {
        return null;
    }
    
    public String getBasePath() {
        return null;
    }
    
    public String getContextPath() {
        return null;
    }
    
    @Override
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
