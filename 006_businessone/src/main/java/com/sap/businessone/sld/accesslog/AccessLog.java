/*
 * Mutable record filled through setters. The fields have package access, so readers in the same
 * package use them without getters.
 */
package com.sap.businessone.sld.accesslog;

/**
 * One intercepted log-on call: the function, its arguments, where it came from, when, and how it
 * ended. The handlers read the fields directly.
 */
public class AccessLog {

	/**
	 * The array is stored as given, not copied, and timestamp is a primitive long, so a time that
	 * was never set reads 0.
	 */
	Object[] arguments;
	String funcName;
	String remoteAddr;
	String result;
	long timestamp;

	public void setArguments(Object[] arguments) {
		this.arguments = arguments;
	}

	public void setFuncName(String funcName) {
		this.funcName = funcName;
	}

	public void setRemoteAddr(String remoteAddr) {
		this.remoteAddr = remoteAddr;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
}
