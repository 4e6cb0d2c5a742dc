/*
 * Binds a common database row whose DatabaseInstance column holds a nested binding object rather
 * than a plain value. The class ties no rule between its fields, so an ID and a name may both be
 * set, or neither, and all four start null.
 */
package com.sap.businessone.sld.uiadapter.binding;

import com.sap.businessone.odata4j.annotation.DataServiceColumn;

/**
 * The common database of a service unit: an existing one by ID, or a new one with its name and the
 * database server instance that is to hold it.
 */
public class CommonDatabaseParam {

	@DataServiceColumn(name = "ID")
	private Integer id;

	@DataServiceColumn(name = "Name")
	private String name;

	@DataServiceColumn(name = "Description")
	private String description;

	/**
	 * Points at the server instance by its ID alone, through the nested type's single field.
	 */
	@DataServiceColumn(name = "DatabaseInstance")
	private DatabaseInstanceParam databaseInstance;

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

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public DatabaseInstanceParam getDatabaseInstance() {
		return databaseInstance;
	}

	public void setDatabaseInstance(DatabaseInstanceParam databaseInstance) {
		this.databaseInstance = databaseInstance;
	}
}
