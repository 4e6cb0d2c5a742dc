package com.sap.odataframework.config;

import java.util.Collection;

/**
 * 
 * factory to find/create ODataServiceConfig
 *
 */
public interface ODataServiceConfigFactory {
	/**
	 * get the ODataServiceConfig object by its service id
	 * 
	 * @param serviceId
	 * @return
	 */
	ODataServiceConfig getODataServiceConfig(String serviceId);
	
	/**
	 * find all loaded ODataServiceConfigs
	 * @return
	 */
	Collection<ODataServiceConfig> getODataServiceConfigs();
}
