/*
 * Declares lookups of a named text value, with arguments for the text, returned as a string, a
 * string array, or a parsed number or boolean.
 */
package com.sap.odataframework.resource.properties;

public interface PropertiesFileHandler {
	public String getString(String name, Object... args);

	public String[] getStringList(String name, Object... args);

	public Integer getInteger(String name, Object... args);

	public Long getLong(String name, Object... args);

	public Float getFloat(String name, Object... args);

	public Double getDouble(String name, Object... args);

	public Boolean getBoolean(String name, Object... args);
}
