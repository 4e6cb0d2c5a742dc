/*
 * Three monitoring cache modes as bare enum constants with no fields.
 */
package com.sap.businessone.sld.constants;

public enum MonitoringCacheMode {
	NO_CACHE,
	CACHE_WITH_TIMEOUT,
	CACHE_ONLY
}
