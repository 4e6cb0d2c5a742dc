/*
 * Wraps a servlet request so that any lookup of the Accept header, in any letter case, sees only
 * application/json, while every other header is read from the wrapped request unchanged.
 */
package com.sap.businessone.sld.web.filter;

import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class JSONPHttpServletRequestWrapper extends HttpServletRequestWrapper {

	public JSONPHttpServletRequestWrapper(HttpServletRequest request) {
		super(request);
	    }

	    @Override
	    public String getHeader(String name) {
		if ("Accept".equalsIgnoreCase(name))
		    return "application/json";
		return super.getHeader(name);
	    }

	    @Override
	    public Enumeration<String> getHeaders(String name) {
		// Returns a one-element enumeration, so callers iterating over Accept values see the same
		// single value that getHeader reports.
		if ("Accept".equalsIgnoreCase(name)) {
		    Vector<String> values = new Vector<String>();
		    values.add("application/json");
		    return values.elements();
		}
		return super.getHeaders(name);
	    }
}
