/*
 * Serves service configurations from a map keyed by service id, and holds a bean factory and a
 * classpath reader that Spring supplies through setters. The map starts empty and nothing here
 * writes to it, so its contents come from subclasses.
 */
package com.sap.odataframework.config;

import com.sap.odataframework.config.reader.ClassPathODataServiceReader;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;

public abstract class AbstractODataServiceConfigFactory implements BeanFactoryAware, ODataServiceConfigFactory {
	protected Map<String, ODataServiceConfig> odataServiceConfigs = new HashMap<String, ODataServiceConfig>();
	protected BeanFactory beanFactory;
	protected ClassPathODataServiceReader odataServiceReader;

	public void setBeanFactory(BeanFactory beanFactory) {
		this.beanFactory = beanFactory;
	}

	public void setOdataServiceReader(ClassPathODataServiceReader odataServiceReader) {
		this.odataServiceReader = odataServiceReader;
	}

	public ODataServiceConfig getODataServiceConfig(String serviceId) {
		return this.odataServiceConfigs.get(serviceId);
	}
	
	public Collection<ODataServiceConfig> getODataServiceConfigs() {
		// Returns a read-only view of the live map values rather than a copy, so entries added
		// later show up in it.
		return Collections.unmodifiableCollection(odataServiceConfigs.values());
	}
}
