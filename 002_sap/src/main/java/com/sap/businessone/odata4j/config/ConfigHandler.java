/*
 * Read access to configured OData services, by service id or all together.
 */
package com.sap.businessone.odata4j.config;

import java.util.Collection;

public interface ConfigHandler {

	ODataService getODataService(String serviceId);

	Collection<ODataService> getODataServices();
}
