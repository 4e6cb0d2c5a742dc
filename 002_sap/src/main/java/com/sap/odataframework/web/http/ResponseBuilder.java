/*
 * Fluent builder for a Spring ResponseEntity: status, entity and headers accumulate on one
 * instance and build() combines them. Status defaults to 200 and is range-checked. The generic
 * header call routes date headers and Location to the matching typed HttpHeaders setters, and a
 * null value removes a header.
 */
package com.sap.odataframework.web.http;

import java.net.URI;
import java.util.Date;
import java.util.Locale;

import javax.servlet.http.HttpServletResponse;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.MultiValueMap;

public class ResponseBuilder {

    /**
     * Instances come from newInstance, while the protected constructor still allows subclasses.
     */
    protected ResponseBuilder() {
    }

    private int status = HttpServletResponse.SC_OK;
    private Object entity;
    private org.springframework.http.HttpHeaders headers = new org.springframework.http.HttpHeaders();

    public static synchronized ResponseBuilder newInstance() {
        return new ResponseBuilder();
    }

    public ResponseEntity build() {
        // HttpStatus.valueOf throws for a number with no matching constant, so a value that passed
        // the range check can still fail here.
        return new ResponseEntity(entity, (MultiValueMap) headers, HttpStatus.valueOf(status));
    }

    public ResponseBuilder status(HttpStatus status) {
        if (status == null) {
            throw new IllegalArgumentException();
        }
        return this.status(status.value());
    }

    public ResponseBuilder status(int s) {
        // Accepts only 100 to 599 inclusive, so 99 or 600 throws.
        if (s < 100 || s > 599) {
            throw new IllegalArgumentException("Illegal status value : " + s);
        }
        this.status = s;
        return this;
    }

    public ResponseBuilder entity(Object e) {
        this.entity = e;
        return this;
    }

    public ResponseBuilder type(MediaType type) {
        return this.type(type == null ? null : type.toString());

    }

    public ResponseBuilder type(String type) {
        headers.setContentType(MediaType.valueOf(type));
        return this;

    }

    private ResponseBuilder setHeader(String name, Object value) {
        if (value == null) {
            headers.remove(name);
        } else {
            // add appends, so setting the same name twice yields two values; remove the header
            // first to replace it.
            headers.add(name, value.toString());
        }
        return this;
    }

    public ResponseBuilder language(Locale locale) {
        // Uses the Locale.toString form, so Locale.US gives en_US, and a null locale removes
        // Content-Language.
        return this.language(locale == null ? null : locale.toString());
    }

    public ResponseBuilder language(String language) {
        return this.setHeader("Content-Language", language);

    }

    public ResponseBuilder contentLocation(URI location) {
        return this.setHeader("Content-Location", location);
    }

    public ResponseBuilder location(URI loc) {
        headers.setLocation(loc);
        return this;
    }

    public ResponseBuilder lastModified(java.util.Date date) {
        headers.setLastModified(date.getTime());
        return this;
    }

    public ResponseBuilder cacheControl(String cacheControl) {
        headers.setCacheControl(cacheControl);
        return this;
    }

    public ResponseBuilder tag(String eTag) {
        headers.setETag(eTag);
        return this;
    }

    public ResponseBuilder expires(Date date) {
        headers.setExpires(date.getTime());
        return this;
    }

    public ResponseBuilder header(String name, Object value) {
        if (isDateRelatedHeader(name)) {
            if (value instanceof Date) {
                // Date headers are stored as epoch milliseconds and formatted by
                // HttpHeaders.setDate. A non-Date value is added as its string form.
                Long datetime = ((Date)value).getTime();
                headers.setDate(name, datetime);
                return this;
            } else {
                return this.setHeader(name, value);
            }
        } else if ("Location".equals(name)) {
            // Location values are parsed with URI.create, which throws IllegalArgumentException on
            // invalid syntax.
            return location(URI.create(value.toString()));
        }
        return this.setHeader(name, value);
    }
    
	public static boolean isDateRelatedHeader(String headerName) {
		// The name match ignores case, so expires and EXPIRES both count.
		if ("Date".equalsIgnoreCase(headerName)
				|| "If-Modified-Since".equalsIgnoreCase(headerName)
				|| "If-Unmodified-Since".equalsIgnoreCase(headerName)
				|| "Expires".equalsIgnoreCase(headerName)
				|| "Last-Modified".equalsIgnoreCase(headerName))
			return true;
		return false;
	}
}
