/*
 * A bare name and value pair mapped to the PropertyName and PropertyValue columns. These are the
 * same column names ExtensionAssignmentParamProperty uses for its first two fields.
 */
package com.sap.businessone.sld.businessmodel;

import com.sap.businessone.odata4j.annotation.DataServiceColumn;

/**
 * A property name and value given for an extension deployment; the columns are those of the
 * Property entity.
 */
public class Property {

	@DataServiceColumn(name = "PropertyName")
	private String name;

	@DataServiceColumn(name = "PropertyValue")
	private String value;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
