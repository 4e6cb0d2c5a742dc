/*
 * Turns any exception into an OData error ResponseEntity. getResponseEntity normalizes the
 * exception to a BaseException and looks up its error code in the static ErrorProperties. It logs
 * the result and passes the ErrorMessage to handlerException. handlerException finds the requested
 * format, callback and accepted media types and serializes the message with a FormatWriter.
 * setErrorProp must run before the first lookup, because errorProp starts null.
 */
package com.sap.odataframework.core.exception;

import com.sap.businessone.odata4j.config.ErrorMessage;
import com.sap.businessone.odata4j.config.ErrorProperties;
import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.odata4j.format.FormatWriter;
import com.sap.businessone.odata4j.format.FormatWriterFactory;
import com.sap.odataframework.core.enums.ODataVersion;
import com.sap.odataframework.web.http.ResourceBuilder;
import com.sap.odataframework.web.http.Response;
import com.sap.odataframework.web.http.UriInfo;
import com.sap.odataframework.web.resource.definition.ODataRequest;
import com.sap.sbo.common.exception.BaseException;
import com.sap.sbo.common.exception.BusinessException;
import com.sap.sbo.common.exception.SystemException;
import com.sap.sbo.common.log.Logger;
import com.sap.sbo.common.log.LoggerFactory;

import java.io.StringWriter;
import java.util.Enumeration;
import java.util.List;

import javax.persistence.PersistenceException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

public class ExceptionResponseFactory {
	
	/**
	 * Logs under the ExceptionHandler class name, so entries from both classes share one logger.
	 */
	private static final Logger log = LoggerFactory.getLogger(ExceptionHandler.class);
	private static ErrorProperties errorProp;
	
	private static final String dataServiceVersion = "DataServiceVersion"; 

	public static void setErrorProp(ErrorProperties errorProp) {
		ExceptionResponseFactory.errorProp = errorProp;
	}

	private ExceptionResponseFactory() {
	}

	/**
	 * Passing a null request makes handlerException read the format details from the current
	 * servlet request instead.
	 */
	public static ResponseEntity getResponseEntity(Exception ex) {
		return getResponseEntity(null, ex);
	}

	public static ResponseEntity getResponseEntity(ODataRequest oreq, Exception ex) {
		BaseException exception = null;
		ErrorMessage message = null;

		// The checks run in order: a BusinessException is kept, a PersistenceException is wrapped
		// with code P132S103, a SystemException is kept, and anything else is wrapped without a
		// code.
		if (ex instanceof BusinessException) {
			exception = (BusinessException)ex;
		} else if (ex instanceof PersistenceException) {
			exception = new SystemException("P132S103", ex);
		} else if (ex instanceof SystemException) {
			exception = (SystemException)ex;
		} else
			exception = new SystemException(ex);

		// A null or empty code falls back to P132S101, so an exception wrapped without a code gets
		// the generic message.
		String errorCode = StringUtils.isEmpty(exception.getErrorCode()) ? "P132S101" : exception.getErrorCode();
		message = errorProp.getErrorMessage(errorCode, exception.getArgs());

		log.error("Call ODataServices exception: errorCode: {} | message:{} ",
				new Object[]{message.getErrorCode(), message.getMessage()});
		log.error("Throwe:", exception);
		
		// This tests the original exception, not the wrapped one. A thrown SystemException is
		// logged with its own code, but the client gets the P132S101 message. A
		// PersistenceException wrapped as P132S103 is not a SystemException itself, so it keeps
		// its P132S103 message.
		if(ex instanceof SystemException)
			message = errorProp.getErrorMessage("P132S101", exception.getArgs());
		return handlerException(oreq, message);

	}

	private static ResponseEntity handlerException(ODataRequest request, ErrorMessage message) {
		String format = null;
		String callback = null;
		List<MediaType> mediaTypes = null;
		UriInfo uriInfo=null;

		// With no ODataRequest, the headers and URI are rebuilt from the live servlet request
		// through ResourceBuilder. getHeader yields only the first value of each header name.
		if (request == null) {
			HttpServletRequest httpServletRequest = WebContext.getHttpServletRequest();
			HttpHeaders httpHeaders = new HttpHeaders();

			Enumeration<String> headerNames =  httpServletRequest.getHeaderNames(); 
			while (headerNames.hasMoreElements()) {
				String headerName = headerNames.nextElement();
				String headerValue = httpServletRequest.getHeader(headerName);
				httpHeaders.add(headerName, headerValue);
			}

			ResourceBuilder builder = new ResourceBuilder(); 
			builder.buildRequest(httpServletRequest, httpHeaders);
			uriInfo = builder.getUriInfo(); 
			format = uriInfo.getQueryParameters().getFirst("$format");
			callback = uriInfo.getQueryParameters().getFirst("$callback"); 
			mediaTypes = builder.getHttpHeaders().getAccept();
		} else {
			// A parsed ODataRequest already carries the accepted media types, $format, $callback
			// and UriInfo.
			mediaTypes = request.getHeader().getAcceptableMediaTypes();
			format = request.getParameters().getFormat();
			callback = request.getParameters().getCallback();
			uriInfo=request.getParameters().getUriInfo();
		}

		 

		StringWriter sw = new StringWriter();
		FormatWriter<ErrorMessage> fw = FormatWriterFactory.getFormatWriter(ErrorMessage.class, mediaTypes, format,
				callback);
		fw.write(uriInfo,sw, message); 
		ODataVersion version = ODataVersion.V2;
		// The status comes from the error message, while the content type is whatever the chosen
		// FormatWriter produces.
		return Response.ok(sw.toString(), fw.getContentType()).header(dataServiceVersion, version.asString)
				.status(message.getHttpStatus()).build();

	}

}
