/*
 * Entity context for a function-import call, which adds the import, its parameters, a get-value
 * flag and a service method.
 */
package com.sap.odataframework.core.command.context.support;

import com.sap.businessone.odata4j.config.ServiceMethod;
import com.sap.businessone.odata4j.edm.EdmFunctionImport;

import java.util.Map;

public interface FunctionContext extends EntityContext {
	public boolean isGetValue();

	public EdmFunctionImport getFunctionImport();

	public Map<String, Object> getParameters();
	
	public ServiceMethod getServiceMethod();
}
