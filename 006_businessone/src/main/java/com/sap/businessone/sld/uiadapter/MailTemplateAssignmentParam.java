/*
 * Binds one mail event name to a list of mail templates, with each field mapped to a named column
 * through DataServiceColumn.
 */
package com.sap.businessone.sld.uiadapter;

import com.sap.businessone.odata4j.annotation.DataServiceColumn;

import java.util.List;

public class MailTemplateAssignmentParam {
	@DataServiceColumn(name = "ID")
	private Integer id;

	@DataServiceColumn(name = "MailEventName")
	private String mailEventName;

	@DataServiceColumn(name = "MailTemplates")
	private List<MailTemplateParam> mailTemplates;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getMailEventName() {
		return mailEventName;
	}

	public void setMailEventName(String mailEventName) {
		this.mailEventName = mailEventName;
	}

	public List<MailTemplateParam> getMailTemplates() {
		return mailTemplates;
	}

	/**
	 * Stores the given list reference as is, so later changes to that list show through
	 * getMailTemplates. The field stays null until this is called.
	 */
	public void setMailTemplates(List<MailTemplateParam> mailTemplate) {
		this.mailTemplates = mailTemplate;
	}

}
