/*
 * Invocation handler behind a request proxy. Each method call is resolved against WebContext at
 * the moment of the call, so one proxy instance serves every thread.
 */
package com.sap.businessone.odata4j.web;

import com.sap.businessone.odata4j.enhance.WebContext;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Behind the HttpServletRequest injected into singleton beans: each call goes to the request the
 * current thread is serving (WebContext).
 */
public class HttpServletRequestHandler implements InvocationHandler {

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		Object target = WebContext.getHttpServletRequest();
		// A call made while no request is being handled, for example from a background thread,
		// fails here instead of reaching a null target.
		if (target == null) {
			throw new IllegalStateException("No HTTP request is being served by this thread");
		}
		try {
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			// Rethrows the request's own exception without the reflection wrapper, so callers
			// catch what the real method threw.
			throw e.getTargetException();
		}
	}
}
