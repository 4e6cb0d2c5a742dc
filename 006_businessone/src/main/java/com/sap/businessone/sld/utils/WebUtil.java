/*
 * Static factories, each returning a new mock servlet request, servlet response, or framework
 * UriInfo built from the given URI.
 */
package com.sap.businessone.sld.utils;

import com.sap.odataframework.web.http.UriInfo;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WebUtil {

	public static HttpServletRequest createServletRequestMock() {
		return new HttpServletRequestMock();
	}
	
	public static HttpServletResponse createServletResponseMock() {
		return new HttpServletResponseMock();
	}

    public static UriInfo createUriInfoMock(String uri) {
        return new UriInfoMock(uri);
    }

}
