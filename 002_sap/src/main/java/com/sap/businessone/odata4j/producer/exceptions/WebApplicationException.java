/*
 * Runtime exception that carries the HTTP ResponseEntity to return for a failure. Every
 * constructor funnels into the (cause, response) constructor, turning an int or HttpStatus into a
 * response first, and getResponse exposes the result.
 */
package com.sap.businessone.odata4j.producer.exceptions;

import com.sap.odataframework.web.http.Response;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

public class WebApplicationException extends RuntimeException {
    private static final long serialVersionUID = 13141660101L;

    /**
     * Never null once constructed, because every constructor reaches the one that substitutes a
     * server-error response for null.
     */
    private ResponseEntity response;

    public WebApplicationException() {
        this(null, HttpStatus.INTERNAL_SERVER_ERROR);
    }

    public WebApplicationException(ResponseEntity response) {
        this(null, response);
    }

    public WebApplicationException(int status) {
        this(null, status);
    }

    public WebApplicationException(HttpStatus status) {
        this(null, status);
    }

    public WebApplicationException(Throwable cause) {
        this(cause, HttpStatus.INTERNAL_SERVER_ERROR);
    }

    public WebApplicationException(Throwable cause, ResponseEntity response) {
        super(cause);
        // A null response, as in new WebApplicationException((ResponseEntity) null), falls back to
        // a server-error response.
        if (response == null) {
            this.response = com.sap.odataframework.web.http.Response.serverError().build();
        } else {
            this.response = response;
        }
    }

    public WebApplicationException(Throwable cause, int status) {
        this(cause, Response.status(status).build());
    }

    public WebApplicationException(Throwable cause, HttpStatus status) {
        this(cause, Response.status(status).build());
    }

    public ResponseEntity getResponse() {
        return response;
    }
}
