/*
 * Smallest contract for a method definition: only its service name.
 */
package com.sap.odataframework.config.definition;

public interface MethodDefinition {

	public String getServiceName();
}
