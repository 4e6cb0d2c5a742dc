/*
 * Turns calls to a method named scheduleWithFixedDelay into a call that starts the task a set
 * number of seconds from now, and lets every other intercepted method proceed unchanged.
 */
package com.sap.amqp;

import com.sap.sbo.common.exception.SystemException;
import com.sap.sbo.common.log.Logger;
import com.sap.sbo.common.log.LoggerFactory;

import java.lang.reflect.Method;
import java.util.Date;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.lang.time.DateUtils;

public class TaskScheduledInterceptor implements MethodInterceptor {


	private static final Logger LOGGER = LoggerFactory.getLogger(TaskScheduledInterceptor.class);
	/**
	 * Seconds added to the current time; it stays 0 until the setter is called, so the start time
	 * is then now.
	 */
	private int initialDelay;
	
	public void setInitialDelay(int initialDelay) {
		this.initialDelay = initialDelay;
	}



	@Override
	public Object invoke(MethodInvocation mi)  {
		try {
			if (!mi.getMethod().getName().equals("scheduleWithFixedDelay")) {
				return mi.proceed();
			}
			
			// With initialDelay 30 and a call at 10:00:00, the task is first due at 10:00:30.
			Date delayDate = DateUtils.addSeconds(new Date(), initialDelay); 
			
			// Finds the target's Runnable, Date, long form of the same method, so a start time
			// replaces the original delay argument.
			Method method = mi.getThis().getClass()
					.getMethod(mi.getMethod().getName(), 
							new Class[] { Runnable.class, Date.class, long.class});
			Object[] arguments = mi.getArguments();
			Runnable runnableObj = null;
			Long longObj = null;
			// Arguments are matched by type, not position; if several match, the last one is used.
			for (Object obj : arguments) {
				if (obj instanceof Runnable) {
					runnableObj = (Runnable) obj;
				}
				else if (obj instanceof Long) {
					longObj = (Long) obj;
				}
			}
			
			return method.invoke(mi.getThis(),runnableObj,delayDate,longObj.longValue());
		} catch (Throwable e) {
			LOGGER.error("Interception for TaskScheduled exception Class:{}.{} ",new Object[]{mi.getThis().getClass(),mi.getMethod().getName()});
			throw new SystemException("P132S101", e);
		}

	}

}
