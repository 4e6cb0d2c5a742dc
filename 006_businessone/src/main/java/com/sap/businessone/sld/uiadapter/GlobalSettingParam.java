/*
 * Holds one configurable global setting as a plain bean whose fields are bound to named columns
 * through DataServiceColumn. It adds helpers that read the string-typed Type, Value and
 * ValidValues fields. The type and enabled checks read those fields directly, so they must be set
 * before the helpers are called.
 */
package com.sap.businessone.sld.uiadapter;

import com.sap.businessone.odata4j.annotation.DataServiceColumn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GlobalSettingParam {
	
	public static final String PREFIX = "Global.";
	
	public static final String CENTRAL_DEPLOYMENT_PREFIX = "CentralDeployment.";
	
	public static final String VAL_ENABLED = "true";
	
	public static final String VAL_DISABLED = "false";
	
	@DataServiceColumn(name = "ID")
	private Integer id;
	
	@DataServiceColumn(name = "Name")
	private String name;
	
	@DataServiceColumn(name = "DisplayedName")
	private String displayedName;
	
	@DataServiceColumn(name = "Value")
	private String value;
	
	@DataServiceColumn(name = "Type")
	private String type;
	
	@DataServiceColumn(name = "Description")
	private String description;
	
	@DataServiceColumn(name = "ValidValues")
	private String validValues;
	
	@DataServiceColumn(name = "DefaultValue")
	private String defaultValue;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String parameterName) {
		this.name = parameterName;
	}

	public String getDisplayedName() {
		return displayedName;
	}

	public void setDisplayedName(String displayedName) {
		this.displayedName = displayedName;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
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
	
	/**
	 * Splits validValues on a literal pipe, so "A|B|C" gives [A, B, C]. Entries are not trimmed:
	 * "A | B" gives ["A ", " B"]. String.split drops trailing empty entries, so "A|B|" gives [A,
	 * B]. A null or blank value returns a new modifiable ArrayList, but the split path returns a
	 * fixed-size list from Arrays.asList, which rejects add and remove.
	 */
	public List<String> getValidValuesArray() {
		if (this.validValues == null || this.validValues.trim().length() == 0) {
			return new ArrayList<String>(); 
		}
		final String data[] = this.validValues.split("\\|");
		return Arrays.asList(data);
	}

	public void setValidValues(String validValues) {
		this.validValues = validValues;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}
	
	/**
	 * The match ignores case, so "Boolean" also counts. type must be non-null or this throws
	 * NullPointerException, and the same holds for the string and integer checks below.
	 */
	public boolean isTypeBoolean() {
		return type.equalsIgnoreCase("boolean");
	}
	
	public boolean isTypeString() {
		return type.equalsIgnoreCase("string");
	}
	
	public boolean isTypeInteger() {
		return type.equalsIgnoreCase("integer");
	}
	
	/**
	 * True only for a boolean-typed setting whose value equals "true", ignoring case. The type
	 * check runs first, so value is read only for boolean settings and must then be non-null. A
	 * value such as "yes" makes both this and isValueDisabled return false.
	 */
	public boolean isValueEnabled() {
		return isTypeBoolean() && value.equalsIgnoreCase(VAL_ENABLED);
	}
	
	public boolean isValueDisabled() {
		return isTypeBoolean() && value.equalsIgnoreCase(VAL_DISABLED);
	}
}
