/*
 * Calls a configured method with positional arguments and returns its result.
 */
package com.sap.odataframework.invoker;

import com.sap.odataframework.config.definition.InstanceMethodDefinition;

public interface MethodInvoker<T extends InstanceMethodDefinition> {
	Object invoke(Object[] arguments);
}
