/*
 * Maps a row of GlobalSettings: a unique name with its displayed name, value, type, default value,
 * valid values and description, plus a SettingType stored by constant name. Accessors only read
 * and write the fields and do no checks or conversions.
 */
package com.sap.businessone.sld.model;

import com.sap.businessone.odata4j.annotation.DataService;
import com.sap.businessone.odata4j.annotation.DataServiceColumn;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A server-wide setting ("Global." and "CentralDeployment." names): a named value with its type,
 * default and valid values.
 */
@Entity
@Table(name = "GlobalSettings")
@DataService(entitySetName = "GlobalSettings", entityName = "GlobalSetting")
public class GlobalSetting extends AbstractSetting {

	private static final long serialVersionUID = 109503320851239557L;

	/**
	 * No generator is declared, so the id must be assigned before the row is persisted.
	 */
	@Id
	@DataServiceColumn(name = "ID")
	private Integer id;

	/**
	 * Marked unique for schema generation, so two settings cannot share a name there.
	 */
	@Column(unique = true, length = 250)
	@DataServiceColumn(name = "Name")
	private String name;

	@Column(length = 250)
	@DataServiceColumn(name = "DisplayedName")
	private String displayedName;

	/**
	 * Value, default value and valid values are all text of up to 4000 characters, so the value is
	 * kept as a string whatever the type column says.
	 */
	@Column(length = 4000)
	@DataServiceColumn(name = "Value")
	private String value;

	/**
	 * Free text of up to 100 characters, separate from the enum-typed settingType below.
	 */
	@Column(length = 100)
	@DataServiceColumn(name = "Type")
	private String type;

	@Column(length = 4000)
	@DataServiceColumn(name = "DefaultValue")
	private String defaultValue;

	@Column(length = 4000)
	@DataServiceColumn(name = "ValidValues")
	private String validValues;

	@Column(length = 2000)
	@DataServiceColumn(name = "Description")
	private String description;

	/**
	 * Stored by constant name, not by ordinal, so reordering the SettingType constants leaves
	 * stored rows valid, while renaming one does not.
	 */
	@Enumerated(EnumType.STRING)
	@Column(length = 100)
	@DataServiceColumn(name = "SettingType")
	private SettingType settingType;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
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

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public String getValidValues() {
		return validValues;
	}

	public void setValidValues(String validValues) {
		this.validValues = validValues;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public SettingType getSettingType() {
		return settingType;
	}

	public void setSettingType(SettingType settingType) {
		this.settingType = settingType;
	}
}
