/*
 * Builds every typed getter on getString, so a subclass supplies only the lookup and formatting of
 * the text.
 */
package com.sap.odataframework.resource.properties.support;

import com.sap.odataframework.resource.properties.PropertiesFileHandler;

public abstract class AbstractPropertiesFileHandler implements PropertiesFileHandler {
	public Boolean getBoolean(String key, Object... args) {
		// Gives false for null, which a missing key yields, and for any text other than "true" in
		// any letter case.
		return Boolean.parseBoolean(getString(key, args));
	}

	public Double getDouble(String key, Object... args) {
		// A null value throws NullPointerException, and text that is not a number throws
		// NumberFormatException.
		return Double.parseDouble(getString(key, args));
	}

	public Float getFloat(String key, Object... args) {
		return Float.parseFloat(getString(key, args));
	}

	public Integer getInteger(String key, Object... args) {
		// Text that is not a whole number, such as "12.5", throws NumberFormatException.
		return Integer.parseInt(getString(key, args));
	}

	public Long getLong(String key, Object... args) {
		return Long.parseLong(getString(key, args));
	}

	public String[] getStringList(String key, Object... args) {
		// Spaces around commas are kept, so "a, b" gives "a" and " b", and trailing empty pieces
		// are dropped.
		return getString(key, args).split(",");
	}

	public abstract String getString(String key, Object... args);
}
