/*
 * Carries a mail template's id, name, folder and localization to and from the client as service
 * properties. The setters and getters do no checks, so the folder and localization reach whatever
 * receives them exactly as set.
 */
package com.sap.businessone.sld.uiadapter;

import com.sap.businessone.odata4j.annotation.DataServiceColumn;

/**
 * A mail template as the mail services hand it out and take it in: the columns of the MailTemplate
 * entity.
 */
public class MailTemplateParam {

	@DataServiceColumn(name = "ID")
	private Integer id;

	@DataServiceColumn(name = "Name")
	private String name;

	@DataServiceColumn(name = "Folder")
	private String folder;

	/**
	 * Kept as plain text; this class does not parse it into a locale.
	 */
	@DataServiceColumn(name = "Localization")
	private String localization;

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

	public String getFolder() {
		return folder;
	}

	public void setFolder(String folder) {
		this.folder = folder;
	}

	public String getLocalization() {
		return localization;
	}

	public void setLocalization(String localization) {
		this.localization = localization;
	}
}
