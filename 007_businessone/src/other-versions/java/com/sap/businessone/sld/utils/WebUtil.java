/*
 * Hands out request, response and URI mocks; one mock type, HttpServletRequestResponseMock, is
 * returned under both the servlet request and the servlet response interface.
 */
package com.sap.businessone.sld.utils;

import com.sap.odataframework.web.http.UriInfo;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WebUtil {

  public static HttpServletRequest createServletRequestMock() {
    return new HttpServletRequestResponseMock();
  }

  public static HttpServletResponse createServletResponseMock() {
    return new HttpServletRequestResponseMock();
  }

  public static UriInfo createUriInfoMock(String path) {
    return new UriInfoMock(path);
  }

}
