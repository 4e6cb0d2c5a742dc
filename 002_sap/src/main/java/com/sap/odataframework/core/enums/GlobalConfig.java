/*
 * Holds shared constant names: configuration keys under the odata4j prefix, a few bare names for a
 * handler, DAO lookup and the web application context, and one mutable static that starts null.
 * Every member is static and nothing in the class reads these values, so their meaning comes from
 * the code that uses them.
 */
package com.sap.odataframework.core.enums;

public final class GlobalConfig {

	public static final String NAMESPACE_PROPNAME = "odata4j.jpa.edmNamespace";
	public static final String MAX_RESULTS = "odata4j.jpa.maxResults";
	public static final String ODATA_SERVICE_CONF = "odata4j.service.conf";
	public static final String ODATA_SERVICE_MAX_VERSION = "odata4j.service.max.version";
	/**
	 * This value and the DAO and context names below carry no odata4j prefix, so they do not
	 * follow the property-key pattern of the other constants.
	 */
	public static final String CONFIG_HANDLER = "CONFIG_HANDLER";
	public static final String PERSISTENCE_UNIT_NAME = "odata4j.jpa.persistenceUnitName";
	public static final String ODATA_VERSION = "odata4j.version";
	public static final String ODATA_DEVMODE = "odata4j.devMode";
	public static final String ODATA_ERROR_STACK = "odata4j.error.stack";
	public static final String ODATA_CUSTOM_PROPERTIES = "odata4j.custom.properties";
	public static final String ODATA_ID_GENERATOR = "odata4j.id.generator";
	public static final String ODATA_CONFIGURATION = "odata4j.configuration";
	public static final int MAX_LENGTH = 255; 
	public static final String DEFAULT_DAO = "defaultDAO";
	public static final String SUFFIX_DAO = "DAO";
	public static final String WEB_APPLICATION_CONTEXT="WebApplicationContext";
	/**
	 * java class scan path
	 */
	public static final String COMPONENT_SCAN_PATH ="odata4j.class.scan";

	public static final String COMPLEX_ID_EXCEPTION = "odata4j.complex.id.throwing";

	/**
	 * EclipseLink platform class of SLD's own database, set at start from the JDBC URL of the
	 * "sld" data source (null until then).
	 */
	public static String ECLIPSELINK_TARGET_DATABASE;

}
