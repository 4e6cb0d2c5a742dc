/*
 * Wraps each request in XSSRequestWrapper before passing it down the chain. Multipart form
 * requests pass through unwrapped, whether they are spotted by content type or by already being a
 * Spring multipart request.
 */
package com.sap.businessone.sld.web.xss;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.springframework.web.multipart.MultipartHttpServletRequest;

public class XSSFilter implements Filter {

	@Override
	public void destroy() {
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		boolean needXSSFilter = true;
		HttpServletRequest httpReq = (HttpServletRequest) request;
		// A null content type counts as not multipart, so such a request is wrapped.
		if (httpReq.getContentType() != null 
				&&  httpReq.getContentType().contains("multipart/form-data")) {
			needXSSFilter = false;
		}
		if(httpReq instanceof MultipartHttpServletRequest)
			needXSSFilter = false;
		if (!needXSSFilter) {
			chain.doFilter(request, response);
		} else {
			chain.doFilter(new XSSRequestWrapper((HttpServletRequest) request),
					response);
		}
	}

	@Override
	public void init(FilterConfig arg0) throws ServletException {
	}

}
