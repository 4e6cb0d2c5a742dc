/*
 * Builds invokers for the methods configured for an AOP type, for an entity's CRUD operation, or
 * for a function import by name.
 */
package com.sap.odataframework.invoker;

import com.sap.odataframework.config.ODataAOPType;
import com.sap.odataframework.config.OperationType;
import com.sap.odataframework.config.definition.InstanceMethodDefinition;

public interface MethodInvokerFactory {

	public MethodInvoker<InstanceMethodDefinition> findAOPMethodInvoker(ODataAOPType type);
	public MethodInvoker<InstanceMethodDefinition> findCrudMethodInvoker(Class<?> entityType, OperationType type);
	public MethodInvoker<InstanceMethodDefinition> findFunImportMethodInvoker(String methodName);
}
