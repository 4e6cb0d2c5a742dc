/*
 * Derives OData resource names and trailing path segments from a servlet request or from a given
 * URI. buildRequest must run first: it records the headers and request and builds the UriInfo
 * whose base URI path every other method strips from the path. Each lookup uses either the
 * request's context-servlet path plus its path info or, when a URI string is passed, that URI
 * rebased onto the base path.
 */
package com.sap.odataframework.web.http;

import com.sap.odataframework.spring.ServletUriComponentsBuilder;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.http.HttpMethod;
import org.springframework.web.util.UrlPathHelper;

public final class ResourceBuilder {
	
	private UrlPathHelper helper = new UrlPathHelper();
	/**
	 * Query options whose presence anywhere in the path makes getOperationParens return null.
	 */
	public final static String[] queryPara = {"$inlinecount","$top","$skip","$filter","$orderby","$format","$callback","$skipToken","$expand","$select"};
    private UriInfoImpl uriInfo;
    private HttpServletRequest request;
    private org.springframework.http.HttpHeaders headers;
	
	public void buildRequest(HttpServletRequest request,org.springframework.http.HttpHeaders headers){
		String originatingContextPath = helper.getOriginatingContextPath(request);
		String servletPath = helper.getServletPath(request);
	    this.headers = headers;
	    uriInfo = new UriInfoImpl(ServletUriComponentsBuilder.fromRequest(request),originatingContextPath,servletPath);
	    this.request = request;
		
	} 
	
    public String getResourceName(){
        return getResourceName(null);
    }
    
    /**
     * With base path /svc/ and path /svc/Orders()/Items?x=1, the text after the base is
     * Orders()/Items?x=1. Dropping () and the query gives Orders/Items, and the first segment,
     * Orders, is returned.
     */
    public String getResourceName(String uri){
    	String pathInfo = StringUtils.isEmpty(uri)? getPathInfo() : getURIPathInfo(uri);
		String resourceName = StringUtils.substringAfter(pathInfo,uriInfo.getBaseUri().getPath());
		if(StringUtils.contains(resourceName, "()"))
			resourceName = StringUtils.replace(resourceName, "()", "");
		if(resourceName.indexOf("?") != -1)
			resourceName = StringUtils.substringBefore(resourceName, "?");
		if(resourceName.indexOf("/") != -1)
			return StringUtils.substringBefore(resourceName, "/");
		return resourceName;
	}
	
	private String getURIPathInfo(String uri) {
		if(StringUtils.contains(uri, "//"))uri = StringUtils.substringAfter(uri,"//");
		String pathInfo = StringUtils.substringAfter(uri,uriInfo.getBaseUri().getPath());
		if(!pathInfo.startsWith(uriInfo.getBaseUri().getPath())){
			pathInfo = uriInfo.getBaseUri().getPath() + pathInfo;
		}
		return pathInfo;
	}

	private String getPathInfo() {
		String contextServletPath = uriInfo.getContextServletPath();
		// A null or empty path info adds nothing, leaving just the context-servlet path.
		String pathInfo = StringUtils.isEmpty(request.getPathInfo())?"":request.getPathInfo();
		return contextServletPath + pathInfo;
	}
	
	public HttpMethod getHttpMethod(String method) {
		return HttpMethod.valueOf(method);
	}

	public UriInfo getUriInfo() {
		return uriInfo;
	}
		
	public org.springframework.http.HttpHeaders getHttpHeaders() {
		return headers;
	}

	public String getOperationParens(){
		return getOperationParens(null);
	}
	
	public String getOperationParens(String uri){
		String pathInfo = StringUtils.isEmpty(uri)? getPathInfo() : getURIPathInfo(uri);
		if(StringUtils.indexOfAny(pathInfo, queryPara)!= -1)
			return null;
		String operationParens = StringUtils.substringAfter(pathInfo,uriInfo.getBaseUri().getPath());
		if(operationParens.indexOf("?") != -1)
			operationParens =StringUtils.substringBefore(operationParens, "?");
		// With base /svc/ and path /svc/Orders/Items the result is Items. When no slash follows
		// the resource, the result is null.
		if(operationParens.indexOf("/") != -1)
			return StringUtils.substringAfter(operationParens, "/");
		return null;
	}
	
}
