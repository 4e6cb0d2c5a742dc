/*
 * Backs a dynamic proxy for an HttpServletRequest that rewrites a few answers and forwards every
 * other call to the real request. For MERGE requests, it reports the method as POST and exposes a
 * synthetic X-HTTP-METHOD header with the value MERGE, taking header names and values from a copy
 * made in the constructor. For any method, getContentType returns a value fixed at construction,
 * which is defaulted to form-urlencoded for POST when blank.
 */
package com.sap.businessone.odata4j.enhance;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

public class ODataRequestHandler implements InvocationHandler {
	private HttpServletRequest request;
	private Vector<String> _eHeaderNames;

	private Map<String, Vector<String>> headers = new HashMap<String, Vector<String>>();
	private String contentType;

	public ODataRequestHandler(HttpServletRequest request) {
		this.request = request;

		String reqMethod = request.getMethod();
		if (reqMethod.equalsIgnoreCase("MERGE")) {
			handletHeaders(true);
		} else {
			handletHeaders(false);
		}

		/* POST requests without a content type are treated as form-urlencoded. */
		contentType = request.getContentType();
		if (request.getMethod().equalsIgnoreCase("POST")
				&& StringUtils.isBlank(contentType)) {
			contentType = "application/x-www-form-urlencoded";
		}
	}

	@SuppressWarnings("unchecked")
	public Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable {
		String reqMethod = this.request.getMethod();

		// Only MERGE requests use the header copy. getHeader for any name other than the exact
		// string X-HTTP-METHOD goes to the real request, so a synthesized Content-Type appears in
		// getHeaderNames and getHeaders but not in getHeader.
		if (reqMethod.equalsIgnoreCase("MERGE")) {
			if (method.getName().equals("getMethod")) {
				return "POST";
			} else if (method.getName().equals("getHeader")
					&& args != null
					&& args.length == 1
					&& (args[0].equals("X-HTTP-METHOD"))) {
				return "MERGE";
			} else if (method.getName().equals("getHeaderNames")) {
				return this._eHeaderNames.elements();
			} else if (method.getName().equals("getHeaders") && args != null
					&& args.length == 1) {
				Vector<String> values = headers.get(args[0]);
				return values == null ? null : values.elements();
			}
		}

		if (method.getName().equals("getContentType")) {
			return contentType;
		}

		return method.invoke(this.request, args);
	}

	@SuppressWarnings("unchecked")
	private void handletHeaders(boolean isMerge) {
		Vector<String> headerNames = new Vector<String>();
		boolean isExistContentType = false;

		Enumeration<String> names = request.getHeaderNames();
		while (names.hasMoreElements()) {
			String name = names.nextElement();

			headerNames.add(name);
			if (name.equalsIgnoreCase("Content-Type")) {
				isExistContentType = true;
			}

			Enumeration<String> values = request.getHeaders(name);
			headers.put(name, values == null ? null : new Vector<String>(Collections.list(values)));
		}

		// X-HTTP-METHOD is always listed; its value list holds MERGE only when isMerge is true.
		headerNames.add("X-HTTP-METHOD");

		Vector<String> methods = new Vector<String>();
		if (isMerge) {
			methods.add("MERGE");
		}
		// Added as form-urlencoded only when the client sent no Content-Type header.
		// getContentType still returns the raw value for MERGE, since its default applies to POST
		// only.
		if (!isExistContentType) {
			String contentTypeHeade = "Content-Type";
			headerNames.add(contentTypeHeade);

			Vector<String> contentTypes = new Vector<String>();
			contentTypes.add("application/x-www-form-urlencoded");

			headers.put(contentTypeHeade, contentTypes);
		}

		headers.put("X-HTTP-METHOD", methods);

		this._eHeaderNames = headerNames;
	}

}
