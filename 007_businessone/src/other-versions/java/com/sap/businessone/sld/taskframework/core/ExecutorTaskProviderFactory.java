/*
 * Instantiates a provider from a fully qualified class name; any failure, including a class that
 * is not an ExecutorTaskProvider, is logged and yields null, which ExecutorTask.newInstance turns
 * into IllegalArgumentException.
 */
package com.sap.businessone.sld.taskframework.core;

import org.slf4j.LoggerFactory;

public class ExecutorTaskProviderFactory {
	
	public static ExecutorTaskProvider getProvider(String providerName) {
		ExecutorTaskProvider provider = null; 
		
		try {
			Class<?> c = Class.forName(providerName);
			provider = (ExecutorTaskProvider)c.newInstance();
			
		} catch (Exception e) {
			LoggerFactory.getLogger(CompositeExecutorTask.class).info("ExecutorTaskProvider getProvider error:");
			LoggerFactory.getLogger(CompositeExecutorTask.class).error("getProvider():", e);
		} 

		
		return provider;
	}
}
