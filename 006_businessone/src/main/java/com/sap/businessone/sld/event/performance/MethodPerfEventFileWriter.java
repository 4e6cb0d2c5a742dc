/*
 * Sends method performance lines to this class's slf4j logger. Warnings always go out at WARN;
 * summaries go out at TRACE only when that level is enabled.
 */
package com.sap.businessone.sld.event.performance;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MethodPerfEventFileWriter {
	
	private static Logger logger = LoggerFactory.getLogger(MethodPerfEventFileWriter.class);
	
	public static void writeWarn(String eventAsString) {
		logger.warn(eventAsString);
	}

	public static void writeTrace(String eventAsString) {
		if(logger.isTraceEnabled()) {
		    logger.trace(eventAsString);
		} 
	}
}
