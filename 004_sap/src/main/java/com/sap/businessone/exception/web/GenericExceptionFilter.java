package com.sap.businessone.exception.web;

import com.sap.businessone.log.Log;
import com.sap.businessone.log.LogFactory;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

public class GenericExceptionFilter implements Filter {

	private static final Log logger = LogFactory.getLogger(GenericExceptionFilter.class);

	public GenericExceptionFilter() {
	}

	@Override
	public void destroy() {
	}

	/**
	 * Any Throwable from later filters or the servlet is logged and swallowed here, so it never
	 * reaches the container. If the response is not yet committed an error status is sent;
	 * otherwise it keeps whatever was written before the failure.
	 */
	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		try {
			chain.doFilter(request, response);
		} catch (Throwable ex) {
			//handle root exception.
			Throwable t = ex;
			// Walks to the innermost cause so the message names the root failure. The whole chain
			// is still logged through ex.
			while (t.getCause() != null){
				t = t.getCause();
			}
			
			String message = t.getMessage();
			// A root cause with no message is logged as "Exception:" plus its class name.
			message = message == null ? "Exception:" + t.getClass().getName() : message;
			logger.error(message, ex);
			if (response instanceof HttpServletResponse && !response.isCommitted()) {
				((HttpServletResponse) response).sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		}
	}

	@Override
	public void init(FilterConfig config) throws ServletException {
	}
}
