/*
 * Cache modes handed to each monitor's checkMonitoringStatus together with the entity being
 * checked.
 */
package com.sap.businessone.sld.monitor;

public enum MonitoringCacheMode {
	NO_CACHE,
	CACHE_WITH_TIMEOUT,
	CACHE_ONLY;
}
