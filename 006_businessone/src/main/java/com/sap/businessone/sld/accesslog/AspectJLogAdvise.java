/*
 * Wraps the three AuthenticationService logon methods with around advice. The advice captures the
 * arguments, method name, client address and time, then runs the logon. Afterwards it hands the
 * record to an AccessLogFileHandler. The record's result text comes from the returned value, so a
 * Boolean true becomes Successfully and false becomes Failed.
 */
package com.sap.businessone.sld.accesslog;

import com.sap.businessone.odata4j.enhance.WebContext;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Aspect
public class AspectJLogAdvise {
	private static final Logger logger = LoggerFactory
			.getLogger(AspectJLogAdvise.class);

	@Pointcut("execution(* com.sap.businessone.sld.function.AuthenticationService.logonBySystemUser(..))"
			+ "||execution(* com.sap.businessone.sld.function.AuthenticationService.logonByNamedUser(..))||"
			+ "execution(* com.sap.businessone.sld.function.AuthenticationService.logonBySBOUser(..))")
	public void getLogonPoint() {
	}

	@Around("getLogonPoint()")
	public Object LogArround(ProceedingJoinPoint joinPoint) throws Throwable {
		if (joinPoint == null) {
			return false;
		}
		AccessLog accessLog = new AccessLog();
		// Starts as false so that, if proceed throws, the finally block still logs a Failed
		// attempt before the exception propagates. A result that is neither true nor false leaves
		// the result text unset.
		Object result = false;
		accessLog.setArguments(joinPoint.getArgs());
		accessLog.setFuncName(joinPoint.getSignature().getName());
		accessLog.setRemoteAddr(WebContext.getHttpServletRequest()
				.getRemoteAddr());
		accessLog.setTimestamp(System.currentTimeMillis());
		try {
			result = joinPoint.proceed();
		} finally {
			AccesslogHandler accessLogHandler = new AccessLogFileHandler();
			if (result.equals(true)) {
				accessLog.setResult("Successfully");
			} else if (result.equals(false)) {
				accessLog.setResult("Failed");
			}
			accessLogHandler.initAccessLog(accessLog);
		}
		return result;
	}

}
