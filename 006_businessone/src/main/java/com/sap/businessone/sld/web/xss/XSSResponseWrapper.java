/*
 * Wraps a servlet response without overriding anything, so every call reaches the wrapped response
 * unchanged.
 */
package com.sap.businessone.sld.web.xss;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class XSSResponseWrapper extends HttpServletResponseWrapper {

	public XSSResponseWrapper(HttpServletResponse response) {
		super(response);
	}

}
