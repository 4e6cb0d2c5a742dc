/*
 * Base for JDBC object proxies that lets a subclass report a timed call as a
 * MethodPerformanceEvent, naming the class through getImplClassName.
 */
package com.sap.businessone.dbconnection.proxy;

import com.sap.businessone.sld.event.EventDispatchService;
import com.sap.businessone.sld.event.performance.MethodPerformanceEvent;

public abstract class BaseDBObjectProxy {


	
	protected abstract String getImplClassName();
	
	
	/**
	 * The end time is read here, so call this right after the timed call returns.
	 */
	protected void firePerformanceEvent(long startTimeStamp, String methodName, Object[] args){
		MethodPerformanceEvent dbEvent = new MethodPerformanceEvent();
		dbEvent.setStartTimeStamp(startTimeStamp);
		dbEvent.setEndTimeStamp(System.currentTimeMillis());
		dbEvent.setArgs(args);
		dbEvent.setClassName(getImplClassName());
		dbEvent.setMethodName(methodName);
		EventDispatchService.process(dbEvent);
	}
}
