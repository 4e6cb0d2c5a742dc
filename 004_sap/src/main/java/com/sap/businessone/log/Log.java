/*
 * Declares the module's levelled logging calls. Each level takes any object as the message,
 * optionally with a throwable; debug and info can be checked first to skip building costly
 * messages.
 */
package com.sap.businessone.log;

/**
 * Logging facade used across the module. Messages are objects so that an exception or any value
 * can be logged as it is; LogFactory hands out the implementations.
 */
public interface Log {

	boolean isDebugEnabled();

	boolean isInfoEnabled();

	void debug(Object message);

	void debug(Object message, Throwable t);

	void info(Object message);

	void info(Object message, Throwable t);

	void warn(Object message);

	void warn(Object message, Throwable t);

	void error(Object message);

	void error(Object message, Throwable t);
}
