/*
 * Reads values from a Java resource bundle and fills the args into each value with MessageFormat.
 * The bundle is found by base name, with the default or a given locale, or is read from a
 * properties stream.
 */
package com.sap.odataframework.resource.properties.support;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

public class ResourceBundlePropertiesFileHandler extends AbstractPropertiesFileHandler {
	private ResourceBundle resourceBundle;

	public ResourceBundlePropertiesFileHandler(String baseName) {
		// Uses the default locale and throws MissingResourceException when no bundle matches.
		resourceBundle = ResourceBundle.getBundle(baseName);
	}

	public ResourceBundlePropertiesFileHandler(String baseName, Locale locale) {
		resourceBundle = ResourceBundle.getBundle(baseName, locale);
	}

	public ResourceBundlePropertiesFileHandler(InputStream is) {
		try {
			resourceBundle = new PropertyResourceBundle(is);
		} catch (IOException e) {
			// Wraps the checked IOException so that callers of this constructor need not handle
			// it.
			throw new RuntimeException(e);
		}
	}

	public String getString(String key, Object... args) {

		String resource = "";

		try {

			resource = resourceBundle.getString(key);
		} catch (MissingResourceException e) {
			// A missing key returns null rather than throwing.
			return null;
		}

		// Placeholders such as {0} take args by index, a placeholder with no matching arg stays as
		// written, and single quotes act as escapes, so "it's" becomes "its".
		return MessageFormat.format(resource, args);
	}

}
