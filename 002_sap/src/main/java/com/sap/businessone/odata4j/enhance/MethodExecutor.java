package com.sap.businessone.odata4j.enhance;

import com.sap.businessone.odata4j.config.ServiceMethod;

/**
 * An interface for the service method executor.
 */
public interface MethodExecutor<T> {
	/**
	 * Execute the OData service method.
	 * 
	 * @param context The service context
	 * @return The returned value
	 */
	public Object executeMethod(T context);

	/**
	 * Get the service method instance.
	 * 
	 * @return ServiceMethod instance
	 */
	public ServiceMethod getServiceMethod();
}
