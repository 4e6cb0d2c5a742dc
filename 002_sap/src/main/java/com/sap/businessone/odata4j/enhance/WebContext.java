/*
 * Keeps the current request's servlet request, response and URI info in a thread-local, next to
 * process-wide statics for the Spring context, the OData service and the properties. putWebContext
 * must run on the request's thread before the attribute helpers, such as those for the request ID
 * and the OData request, because they read and write attributes of the bound request. clear drops
 * the binding afterwards. Bean factory and properties lookups go through the Spring context set by
 * setApplicationContext.
 */
package com.sap.businessone.odata4j.enhance;

import com.sap.businessone.odata4j.config.ODataService;
import com.sap.odataframework.web.http.UriInfo;
import com.sap.odataframework.web.resource.definition.ODataRequest;
import com.sap.sbo.common.config.PropertiesResources;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * A thread safed context helper for OData request.
 */
public class WebContext {

	/**
	 * Holds one CurrentContext per thread; without clear, a reused thread keeps the last request's
	 * objects.
	 */
	private final static ThreadLocal<CurrentContext> local = new ThreadLocal<CurrentContext>();
	private static final String KEY_SLD_REQUEST_ID = "sld_request_id", KEY_SLD_REQUEST_TYPE = "sld_request_type", ODATA_REQUEST_OBJ = "ODATA_REQUEST_OBJ";
	private static org.springframework.context.ApplicationContext context;
	/* Only one ODataService exist in one OData service application */
	private static ODataService oDataService;
	private static PropertiesResources resource;

	public static void putWebContext(HttpServletRequest request,
			HttpServletResponse response) {
		CurrentContext context = new CurrentContext();
		context.request = request;
		context.response = response;

		local.set(context);
		
		// Runs after local.set because createRequestID reads the request back from the
		// thread-local.
		createRequestID();
	}
	
	/* SLD support */
	public static void createRequestID() {
		// The ID is the current time in milliseconds, so two requests in the same millisecond get
		// equal IDs.
		String requestId = String.valueOf((new Date()).getTime());
		getHttpServletRequest().setAttribute(KEY_SLD_REQUEST_ID, requestId);
	}
	
	public static String getRequestID() {
		return (String)getHttpServletRequest().getAttribute(KEY_SLD_REQUEST_ID);
	}
	
	public static void setRequestID(String requestId) {
		getHttpServletRequest().setAttribute(KEY_SLD_REQUEST_ID, requestId);
	}
	
	public static String getRequestType() {
		return (String)getHttpServletRequest().getAttribute(KEY_SLD_REQUEST_TYPE);
	}
	
	public static void setRequestType(String requestType) {
		getHttpServletRequest().setAttribute(KEY_SLD_REQUEST_TYPE, requestType);
	}

	public static void setODataRequest(ODataRequest request){
		getHttpServletRequest().setAttribute(ODATA_REQUEST_OBJ, request);
	}
	
	public static ODataRequest getODataRequest(){
		return (ODataRequest)getHttpServletRequest().getAttribute(ODATA_REQUEST_OBJ);
	}
	
	public static void putUriInfo(UriInfo uriInfo) {
		CurrentContext context = local.get();
		// URI info may be set before putWebContext, giving a context with no request.
		// putWebContext then replaces the whole context and drops this URI info.
		if( context == null){
		    context = new CurrentContext();
		}
		context.uriInfo = uriInfo;

		local.set(context);
	}

	public static void setApplicationContext(
			org.springframework.context.ApplicationContext context) {
		WebContext.context = context;
	}

	public static org.springframework.beans.factory.BeanFactory getBeanFactory() {
		// The context must be a ConfigurableApplicationContext; when none is set, this returns
		// null.
		final ConfigurableApplicationContext configurableContext = (ConfigurableApplicationContext) context;
		if (configurableContext != null) {
			return configurableContext.getBeanFactory();
		}

		return null;
	}

	public static void putODataService(ODataService oDataService) {
		WebContext.oDataService = oDataService;
	}

	public static HttpServletRequest getHttpServletRequest() {
		if (local.get() == null) {
			return null;
		}
		
		return local.get().getRequest();
	}

	public static HttpServletResponse getHttpServletResponse() {
		if(local.get() == null){
			return null;
		}
		return local.get().getResponse();
	}

	public static UriInfo getUriInfo() {
		if (local.get() == null) {
			return null;
		}
		return local.get().getUriInfo();
	}

	public static ODataService getODataService() {
		return oDataService;
	}

	public static PropertiesResources getODataProperties() {
		// Cached after the first lookup of the odataProperties bean, which needs the application
		// context to be set.
		if (resource != null) {
			return resource;
		} else if (getBeanFactory().getBean("odataProperties") != null) {
			resource = (PropertiesResources) getBeanFactory().getBean(
					"odataProperties");
		} 

		return resource;
	}
	
	public static HttpSession getSession(){
		if(local.get() == null){
			return null;
		}
		final HttpServletRequest request = local.get().getRequest();
		// getSession() with no argument creates a session when the request has none.
		return request.getSession();
	}

	/**
	 * A fresh session: the request's current session, if any, is invalidated first, so that
	 * logging on or off never carries on the earlier session.
	 */
	public static HttpSession getNewSession() {
		if (local.get() == null) {
			return null;
		}
		final HttpServletRequest request = local.get().getRequest();
		final HttpSession current = request.getSession(false);
		if (current != null) {
			current.invalidate();
		}
		return request.getSession(true);
	}

	/**
	 * Clear the web context after the operation.
	 */
	public static void clear() {
		// Sets null rather than removing the entry, so the getters above return null afterwards.
		local.set(null);
	}

	private static class CurrentContext {
		HttpServletRequest request;
		HttpServletResponse response;
		UriInfo uriInfo;

		public HttpServletRequest getRequest() {
			return request;
		}

		public HttpServletResponse getResponse() {
			return response;
		}
		
		public UriInfo getUriInfo() {
			return uriInfo;
		}
	}
}
