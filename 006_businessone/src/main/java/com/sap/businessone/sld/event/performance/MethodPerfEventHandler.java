/*
 * Consumes method-invocation performance events and keeps running per-method statistics in a
 * static map shared by all handler instances, keyed by the event key. The warning threshold and
 * log frequency are read once, at class load. Each event adds to a method's count, total time and
 * maximum time. A slow call writes a WARN line through MethodPerfEventFileWriter, and every
 * logFrequency-th call of a method writes a TRACE summary.
 */
package com.sap.businessone.sld.event.performance;

import com.sap.businessone.sld.event.Event;
import com.sap.businessone.sld.event.EventHandler;
import com.sap.businessone.sld.event.EventType;
import com.sap.businessone.sld.event.annotation.EventConsumer;
import com.sap.businessone.sld.system.SystemGlobalSetting;

import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@EventConsumer(type=EventType.Perf_Method_Invocation)
public class MethodPerfEventHandler implements EventHandler {

	private static Logger logger = LoggerFactory.getLogger(MethodPerfEventHandler.class);

	private static long logFrequency = 0;
	private static long warningThreshold = 0;
	
	
	static  {
		logFrequency = SystemGlobalSetting.getDBPerformanceConfig().getMethodLogFrequency();
		warningThreshold = SystemGlobalSetting.getDBPerformanceConfig().getMethodWarningThreshold();
	}
	
	/**
	 * Lives as long as the class. No entry is ever removed here, so the map grows with the number
	 * of distinct method keys.
	 */
	private static ConcurrentHashMap <String, MethodStatistic> methodStatsContainer = new ConcurrentHashMap <String, MethodStatistic>();
	
	@Override
	public void invoke(Event event) {
		
		MethodPerformanceEvent dbPerfEvent = (MethodPerformanceEvent) event ;
		
		if (logger.isDebugEnabled()) {
			logger.debug(String.format("Event[type:%s, key: %s] received", dbPerfEvent.getType().name(), dbPerfEvent.getKey()));
		}

		// Any failure in the statistics update, even an Error, is logged and swallowed, so invoke
		// returns normally to its caller.
		try {
			
			updateInvocationStats(dbPerfEvent);

		} catch (Throwable e) {
			logger.error("Exception upon handling performance Event;the nested exception: " + e.getMessage(), e);
		} finally {
			if (logger.isDebugEnabled()) {
				logger.debug(String.format("Event[type:%s, key: %s] processed", dbPerfEvent.getType().name(), dbPerfEvent.getKey()));
			}
		}
	}

	private void updateInvocationStats(MethodPerformanceEvent dbPerfEvent) {
		
		String methodName = dbPerfEvent.getKey();
		
		MethodStatistic statusObj =  methodStatsContainer.get(methodName);
		if (statusObj == null) {
			statusObj = new MethodStatistic(methodName);
			methodStatsContainer.put(methodName, statusObj);
		}
		
		long elapsedTime = dbPerfEvent.getExectionTime();
		
		statusObj.count += 1;
		statusObj.totalTime += elapsedTime;
		if(elapsedTime > statusObj.maxTime) {
			statusObj.maxTime = elapsedTime;
		}
		
		// The comparison is strictly greater, so a call that takes exactly the threshold does not
		// warn.
		if (elapsedTime > warningThreshold) {
			MethodPerfEventFileWriter.writeWarn(String.format("method %s, execution time: %s, arguments: %s", 
					methodName, elapsedTime, dbPerfEvent.getArgsAsString()));
		}
		
		// Example: with logFrequency 100, the 100th, 200th and later multiples print. A total of
		// 250 over 100 calls gives avgTime 2, because long division truncates.
		if (statusObj.count % logFrequency == 0) {
			long avgTime = statusObj.totalTime / statusObj.count;
			MethodPerfEventFileWriter.writeTrace("method: " + statusObj.methodName + "(), count = " + statusObj.count + ", lastTime = " + elapsedTime + 
					", avgTime = " + avgTime + ", maxTime = " + statusObj.maxTime
				);
			statusObj.lastTotalTime = statusObj.totalTime;
		}
		
		
	}

}
