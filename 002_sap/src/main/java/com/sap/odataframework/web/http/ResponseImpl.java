/*
 * Holds a fixed status and entity pair, with a metadata map attached later through the
 * package-private addMetadata. getMetadata returns null until then, and only code in this package
 * can construct an instance.
 */
package com.sap.odataframework.web.http;

import org.springframework.http.HttpStatus;
import org.springframework.util.MultiValueMap;

public final class ResponseImpl extends Response
{

    private final HttpStatus status;
    private final Object entity;
    private MultiValueMap<String, Object> metadata;

    ResponseImpl(HttpStatus s, Object e) {
        status = s;
        entity = e;
    }

    @Override
    public Object getEntity() {
        return (entity);
    }

    @Override
    public HttpStatus getStatus() {
        return (status);
    }

    void addMetadata(MultiValueMap<String, Object> meta) {
        metadata = meta;
    }
    
    @Override
    public MultiValueMap<String, Object> getMetadata(){
    	return metadata;
    } 
   
}
