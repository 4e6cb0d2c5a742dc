/*
 * Specializes WebApplicationException without adding any state; each constructor hands its
 * arguments straight to the matching parent constructor, so status handling and the default
 * response come from the parent.
 */
package com.sap.businessone.odata4j.producer.exceptions;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

public class ODataException extends WebApplicationException {
    private static final long serialVersionUID = 1L;

    /**
     * Like the parent's no-argument form, this ends up with an internal server error response.
     */
    public ODataException() {
        super();
    }

    public ODataException(int status) {
        super(status);
    }

    public ODataException(ResponseEntity response) {
        super(response);
    }

    public ODataException(HttpStatus status) {
        super(status);
    }

    public ODataException(Throwable cause, int status) {
        super(cause, status);
    }

    public ODataException(Throwable cause, ResponseEntity response) {
        super(cause, response);
    }

    public ODataException(Throwable cause, HttpStatus status) {
        super(cause, status);
    }

    public ODataException(Throwable cause) {
        super(cause);
    }

}
