/*
 * Read access to one parameter's Java name, service name and types.
 */
package com.sap.odataframework.config.definition;

public interface ParamDefinition {

	public String getName();

	public String getServiceName();

	public Class<?> getType();

	public Class<?> getComponentType();

	public boolean isCollection();
}
