/*
 * Holder for one extension property as sent with an assignment: its name and value, the
 * description, the text of its valid values and the configurable flag. The Java names differ from
 * the column names: name maps to PropertyName, value to PropertyValue and validValues to
 * ValidValuesInfo.
 */
package com.sap.businessone.sld.businessmodel;

import com.sap.businessone.odata4j.annotation.DataServiceColumn;

/**
 * A property given for an extension assignment, with what the assignment property entity keeps of
 * it; the columns are those of the Property entity.
 */
public class ExtensionAssignmentParamProperty {

	@DataServiceColumn(name = "PropertyName")
	private String name;

	@DataServiceColumn(name = "PropertyValue")
	private String value;

	@DataServiceColumn(name = "Description")
	private String description;

	/**
	 * Kept as raw text; this class does not parse the list of allowed values.
	 */
	@DataServiceColumn(name = "ValidValuesInfo")
	private String validValues;

	/**
	 * Primitive, so an instance whose flag is never set reads false, that is, not configurable.
	 */
	@DataServiceColumn(name = "Configurable")
	private boolean configurable;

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

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getValidValues() {
		return validValues;
	}

	public void setValidValues(String validValues) {
		this.validValues = validValues;
	}

	public boolean isConfigurable() {
		return configurable;
	}

	public void setConfigurable(boolean configurable) {
		this.configurable = configurable;
	}
}
