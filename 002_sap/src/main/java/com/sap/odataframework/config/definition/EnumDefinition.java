/*
 * Exposes only the name the enumeration type is looked up under.
 */
package com.sap.odataframework.config.definition;

/**
 * An enumeration type known to the service, registered by name in the read context.
 */
public interface EnumDefinition {

	String getName();
}
