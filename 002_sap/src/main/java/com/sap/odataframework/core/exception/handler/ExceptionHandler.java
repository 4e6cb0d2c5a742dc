package com.sap.odataframework.core.exception.handler;

import org.springframework.http.ResponseEntity;

/**
 * Turns an exception raised for an OData request into the error response; the class named by the
 * setting "odata4j.exception.handler" (ExceptionHandlerHelper).
 */
public interface ExceptionHandler {

	ResponseEntity getResponse(Throwable exception);
}
