/*
 * Read access to a method definition bound to an owning class: its reflective Method, its return
 * component type and its parameters, found by service name or listed.
 */
package com.sap.odataframework.config.definition;

import java.lang.reflect.Method;
import java.util.Collection;

public interface InstanceMethodDefinition extends MethodDefinition {

	public Class<?> getOwnerType();

	public String getServiceName();

	public Method getInvokeMethod();

	public Class<?> getReturnComponentType();

	public ParamDefinition findParamDefinitionByServiceName(String serviceName);

	public Collection<ParamDefinition> findParamDefinitions();
}
