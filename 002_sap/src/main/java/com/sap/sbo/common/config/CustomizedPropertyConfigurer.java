/*
 * Adds nothing to PropertiesResources; the given paths are loaded in order, later ones overriding
 * earlier ones.
 */
package com.sap.sbo.common.config;

/**
 * The error-message files named by "error.path", read as one set of messages.
 */
public class CustomizedPropertyConfigurer extends PropertiesResources {

	public CustomizedPropertyConfigurer(String[] paths) {
		super(paths);
	}
}
