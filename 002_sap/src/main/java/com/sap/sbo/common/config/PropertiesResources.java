/*
 * Merges properties files into one Properties object at construction and answers lookups through
 * getString, formatting placeholders when arguments are given.
 */
package com.sap.sbo.common.config;

import com.sap.odataframework.resource.properties.support.AbstractPropertiesFileHandler;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Properties;

import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.core.io.support.PropertiesLoaderUtils;

/**
 * Settings read from one or more properties files (class-path paths, or any Spring resource
 * location such as "file:..."); a key in a later file overrides the same key in an earlier one,
 * and a system property of the same name overrides them all. The web application defines it as
 * the Spring bean "odataProperties".
 */
public class PropertiesResources extends AbstractPropertiesFileHandler {

	private final Properties properties = new Properties();

	public PropertiesResources(String... locations) {
		// Locations without a prefix resolve on the class path of this class's loader; each
		// location is trimmed first.
		ResourceLoader loader = new DefaultResourceLoader(PropertiesResources.class.getClassLoader());
		for (String location : locations) {
			Resource resource = loader.getResource(location.trim());
			try {
				// Each file is added into the same Properties object, which is why a later file's
				// key replaces an earlier one; an unreadable location fails the construction.
				PropertiesLoaderUtils.fillProperties(properties, resource);
			} catch (IOException e) {
				throw new IllegalStateException("Cannot read properties " + location, e);
			}
		}
	}

	/**
	 * Returns null for a missing key. With arguments, {0}, {1}... in the value are replaced by
	 * them.
	 */
	@Override
	public String getString(String key, Object... args) {
		String value = System.getProperty(key, properties.getProperty(key));
		if (value == null || args == null || args.length == 0) {
			return value;
		}
		// MessageFormat treats single quotes as escapes, so a value needs "it''s {0}" to print an
		// apostrophe; without arguments the raw value comes back unformatted.
		return MessageFormat.format(value, args);
	}
}
