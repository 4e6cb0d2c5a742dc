package com.sap.odataframework.web.resource;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestBody;

/**
 * Contract for a web resource that takes request headers, the servlet request and response, and
 * the raw body text, and returns a Spring ResponseEntity.
 */
public interface RequestResource {
	ResponseEntity handleRequest(
			HttpHeaders httpHeaders, 
			HttpServletRequest httpRequest, 
			HttpServletResponse httpResponse, 
			@RequestBody String payload);
}
