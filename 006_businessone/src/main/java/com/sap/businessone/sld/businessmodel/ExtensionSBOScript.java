/*
 * View of a script extension that is built in one of two ways. It can be created empty, for the
 * OData layer to fill through setters, or from an Extension, whose values are copied once. After
 * the copy the two objects are independent: all copied values are immutable, so a change to this
 * view does not touch the extension, and later changes to the extension are not seen here.
 */
package com.sap.businessone.sld.businessmodel;

import com.sap.businessone.odata4j.annotation.DataServiceColumn;
import com.sap.businessone.sld.model.Extension;

/**
 * A script extension of a company as the client sees it: the form it is bound to, its content, and
 * whether its assignment is enabled.
 */
public class ExtensionSBOScript {

	/**
	 * Boxed, so an instance made by the empty constructor has a null ID rather than 0.
	 */
	@DataServiceColumn(name = "ID")
	private Integer id;

	@DataServiceColumn(name = "Name")
	private String name;

	@DataServiceColumn(name = "Vendor")
	private String vendor;

	@DataServiceColumn(name = "Version")
	private String version;

	@DataServiceColumn(name = "BindingForm")
	private String bindingForm;

	@DataServiceColumn(name = "Content")
	private String content;

	/**
	 * Primitive, so an instance made by the empty constructor reads false until the status is set.
	 */
	@DataServiceColumn(name = "Status")
	private boolean status;

	/**
	 * Needed alongside the copying constructor so that the object can be created first and then
	 * filled field by field.
	 */
	public ExtensionSBOScript() {
	}

	/**
	 * Takes the script's data from an extension of type script: its binding object is the form
	 * the script is bound to, and its auxiliary properties are the script content.
	 */
	public ExtensionSBOScript(Extension extension) {
		// A straight field copy with no null checks; passing a null extension throws
		// NullPointerException on the first read.
		this.id = extension.getId();
		this.name = extension.getName();
		this.vendor = extension.getVendor();
		this.version = extension.getVersion();
		this.bindingForm = extension.getBindingObject();
		// The content is the auxiliary properties string, taken as is and not transformed.
		this.content = extension.getAuxiliaryProperties();
		this.status = extension.getStatus();
	}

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

	public String getVendor() {
		return vendor;
	}

	public void setVendor(String vendor) {
		this.vendor = vendor;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getBindingForm() {
		return bindingForm;
	}

	public void setBindingForm(String bindingForm) {
		this.bindingForm = bindingForm;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public boolean getStatus() {
		return status;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}
}
