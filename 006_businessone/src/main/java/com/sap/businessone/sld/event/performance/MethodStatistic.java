/*
 * Mutable per-method accumulator whose package-private fields MethodPerfEventHandler updates
 * directly; the counters start at zero.
 */
package com.sap.businessone.sld.event.performance;

public class MethodStatistic {
	String  methodName;
	long   count;
	long   totalTime;
	long   lastTotalTime;
	
	long maxTime;
	
	public MethodStatistic(String methodName) {
		super();
		this.methodName = methodName;
		
	}
	
	
}
