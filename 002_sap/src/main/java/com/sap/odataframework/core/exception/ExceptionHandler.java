/*
 * Resolves exceptions raised by Spring MVC handlers by writing an OData error body straight into
 * the servlet response. It gets a ResponseEntity from ExceptionHandlerHelper when WebContext holds
 * an ODataRequest and the exception is not a BaseException. Otherwise it gets one from
 * ExceptionResponseFactory. It then copies the status, content type, a V2 DataServiceVersion
 * header and the body onto the response.
 */
package com.sap.odataframework.core.exception;

import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.odataframework.core.enums.ODataVersion;
import com.sap.odataframework.web.resource.definition.ODataRequest;
import com.sap.sbo.common.exception.BaseException;
import com.sap.sbo.common.exception.SystemException;
import com.sap.sbo.common.log.Logger;
import com.sap.sbo.common.log.LoggerFactory;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.ResponseEntity;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.handler.AbstractHandlerExceptionResolver;

public class ExceptionHandler extends AbstractHandlerExceptionResolver {

	private static final Logger log = LoggerFactory.getLogger(ExceptionHandler.class);

	@Override
	protected ModelAndView doResolveException(HttpServletRequest request, HttpServletResponse response, Object handler,
			Exception ex) { 
		
		// Returning null lets Spring try the next resolver; this happens when there is no
		// exception or no bound servlet request, which the factory path needs when it has no
		// ODataRequest.
		if (ex == null)
			return null;
		else if (null == WebContext.getHttpServletRequest())
			return null;

		ODataRequest oreq = WebContext.getODataRequest();
		if (oreq != null)
			log.debug("ODataRequest: {} ", new Object[]{oreq.toString()});
		// Exceptions of the services (ODataServiceException and the like) raised while a request
		// is processed go to the handler named by "odata4j.exception.handler"; the framework's own
		// (BaseException) and earlier ones to the factory.
		ResponseEntity responseEntity = oreq != null && !(ex instanceof BaseException)
				? ExceptionHandlerHelper.getHandler(oreq, ex) : ExceptionResponseFactory.getResponseEntity(oreq, ex);
		 
		try{
			response.setStatus(responseEntity.getStatusCode().value());
			// Any failure while writing, including a content type missing from the entity headers,
			// is logged and rethrown as SystemException.
			response.setContentType(responseEntity.getHeaders().getContentType().toString());
			response.addHeader("DataServiceVersion", ODataVersion.V2.asString);  
			response.getWriter().write(responseEntity.getBody().toString());
			response.flushBuffer();
			
		}catch(Exception e){
			log.error("ExceptionHandler.doResolveException exception:",e);
			throw new SystemException(e);
		}
		
		// An empty ModelAndView marks the exception as handled with no view to render, because the
		// body has already been flushed.
		return new ModelAndView();
	}

}
