/*
 * Abstract HTTP answer whose static factories all go through ResponseBuilder.newInstance() and
 * return the builder, so callers can chain the entity, the type and other settings.
 */
package com.sap.odataframework.web.http;

import org.springframework.http.HttpStatus;
import org.springframework.util.MultiValueMap;

/**
 * An HTTP answer; the static methods start a ResponseBuilder, whose build() gives the Spring
 * ResponseEntity that the controllers return.
 */
public abstract class Response {

	protected Response() {
	}

	public abstract Object getEntity();

	public abstract HttpStatus getStatus();

	public abstract MultiValueMap<String, Object> getMetadata();

	public static ResponseBuilder status(HttpStatus status) {
		return ResponseBuilder.newInstance().status(status);
	}

	public static ResponseBuilder status(int status) {
		return ResponseBuilder.newInstance().status(status);
	}

	public static ResponseBuilder ok() {
		return status(HttpStatus.OK);
	}

	/**
	 * Shortcut for a 200 answer that sets the body and its content type in one chain.
	 */
	public static ResponseBuilder ok(Object entity, String type) {
		return ok().entity(entity).type(type);
	}

	/**
	 * 204, for answers without a body.
	 */
	public static ResponseBuilder noContent() {
		return status(HttpStatus.NO_CONTENT);
	}

	public static ResponseBuilder serverError() {
		return status(HttpStatus.INTERNAL_SERVER_ERROR);
	}
}
