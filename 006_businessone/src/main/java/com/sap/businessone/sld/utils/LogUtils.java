/*
 * Builds the prefix of log lines from the caller's stack frame and turns null values into empty
 * text for those lines.
 */
package com.sap.businessone.sld.utils;

/**
 * Helpers for the log lines of the server, which start with "::Class::method::".
 */
public class LogUtils {

	/**
	 * Returns "::SimpleClassName::methodName::" of the method that calls this one.
	 */
	public static String getCurMethod() {
		StackTraceElement[] stack = Thread.currentThread().getStackTrace();
		// [0] is getStackTrace, [1] is this method, [2] is the caller
		if (stack.length < 3) {
			// The stack is too short to name a caller, so the prefix keeps its four colons with
			// empty class and method parts.
			return "::::";
		}
		StackTraceElement caller = stack[2];
		String className = caller.getClassName();
		// For com.a.Foo this gives Foo. For a class in the default package lastIndexOf gives -1,
		// so substring(0) keeps the whole name, and a nested class keeps its $ part, as Foo$Bar.
		String simpleName = className.substring(className.lastIndexOf('.') + 1);
		return "::" + simpleName + "::" + caller.getMethodName() + "::";
	}

	/**
	 * Returns the value for a log line; null gives an empty string.
	 */
	public static String getString(String value) {
		return value == null ? "" : value;
	}
}
