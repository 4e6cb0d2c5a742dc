package com.sap.businessone.sld.web.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the chain once more when a filter or servlet rejects the request for lacking async support.
 * Any other exception is rethrown.
 */
public class AsyncNotSupportedExceptionFilter implements Filter {

	private static Logger logger = LoggerFactory
			.getLogger(AsyncNotSupportedExceptionFilter.class);

	public void destroy() {

	}

	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		try {
			chain.doFilter(request, response);
		} catch (Exception e) {
			if (isAsyncNotSupportedException(e)) {
				// Used for the log line only. The query string is appended after "?" when present.
				String pathInfo = httpRequest.getPathInfo();
				if (httpRequest.getQueryString() != null) {
					pathInfo += "?" + httpRequest.getQueryString();
				}
				if (logger.isInfoEnabled()) {
					logger.info(
							"Skip exception upon http request async support for "
									+ pathInfo);
				}
				// Run the chain once more when a filter or servlet rejected
				// the request for lacking async support.
				chain.doFilter(request, response);
				return;
			}
			throw e;
		}
	}

	/**
	 * Matches only an IllegalStateException whose message contains this exact text. A null message
	 * never matches.
	 */
	private boolean isAsyncNotSupportedException(Exception e) {
		if (!(e instanceof IllegalStateException)) {
			return false;
		}
		if (e.getMessage() != null && e.getMessage()
				.contains(
						"A filter or servlet of the current chain does not support asynchronous operations")) {
			return true;
		}
		return false;
	}

	public void init(FilterConfig arg0) throws ServletException {

	}

}
