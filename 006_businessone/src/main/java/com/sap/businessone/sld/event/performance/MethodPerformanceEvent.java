/*
 * Carries the data of one timed method call as a Perf_Method_Invocation event. A caller fills in
 * the class, method, arguments and the two timestamps through the setters. The getters then derive
 * the key, the elapsed time and a printable argument list from those values.
 */
package com.sap.businessone.sld.event.performance;

import com.sap.businessone.sld.event.EventType;
import com.sap.businessone.sld.event.GenericEventImpl;

import java.util.Arrays;

/**
 * One timed call of a monitored method (a database connection or statement method), handed to
 * MethodPerfEventHandler. The key names the method as "class.method".
 */
public class MethodPerformanceEvent extends GenericEventImpl {

	private String className;
	private String methodName;
	private Object[] args;
	private long startTimeStamp;
	private long endTimeStamp;

	public MethodPerformanceEvent() {
		super(EventType.Perf_Method_Invocation);
	}

	public String getKey() {
		// If either name is unset, the key prints "null" in its place, for example "null.close".
		return className + "." + methodName;
	}

	/**
	 * Milliseconds from start to end.
	 */
	public long getExectionTime() {
		// Both stamps default to 0, so setting only the end gives the raw end value. For example,
		// start 1000 and end 1250 give 250.
		return endTimeStamp - startTimeStamp;
	}

	/**
	 * The arguments as "[a, b]"; a call without arguments gives "[]".
	 */
	public String getArgsAsString() {
		// deepToString also prints nested arrays, so an argument byte[]{1, 2} shows as "[[1, 2]]"
		// rather than as an array identity.
		return args == null ? "[]" : Arrays.deepToString(args);
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	public void setArgs(Object[] args) {
		this.args = args;
	}

	public void setStartTimeStamp(long startTimeStamp) {
		this.startTimeStamp = startTimeStamp;
	}

	public void setEndTimeStamp(long endTimeStamp) {
		this.endTimeStamp = endTimeStamp;
	}
}
