/*
 * Carries a mail event's id, name and description to the client as service properties. It is a
 * plain holder with no logic, so whatever fills it decides what each value means.
 */
package com.sap.businessone.sld.uiadapter;

import com.sap.businessone.odata4j.annotation.DataServiceColumn;

/**
 * A mail event (without its mail addresses), as the mail templating service lists it.
 */
public class MailEventParam {

	@DataServiceColumn(name = "ID")
	private Integer id;

	@DataServiceColumn(name = "Name")
	private String name;

	@DataServiceColumn(name = "Description")
	private String description;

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
}
