/*
 * Scope of a configuration: the whole service unit or a single tenant.
 */
package com.sap.businessone.sld.components.config;

public enum ConfigurationType {
	ServiceUnitConfig, TenantConfig;
}
