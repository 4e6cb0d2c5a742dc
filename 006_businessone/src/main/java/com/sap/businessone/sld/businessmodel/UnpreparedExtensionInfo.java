/*
 * Holder that is filled either through setters or in one step by the full constructor. Every field
 * maps to an OData column, and the class contains no logic.
 */
package com.sap.businessone.sld.businessmodel;

import com.sap.businessone.odata4j.annotation.DataServiceColumn;

/**
 * An extension assigned to a tenant that is not ready in the target service unit of an upgrade,
 * with the message code that says why.
 */
public class UnpreparedExtensionInfo {

	/**
	 * ID and ErrorCode are boxed, so an instance made by the empty constructor leaves both null.
	 */
	@DataServiceColumn(name = "ID")
	private Integer id;

	@DataServiceColumn(name = "Name")
	private String name;

	@DataServiceColumn(name = "Vendor")
	private String vendor;

	@DataServiceColumn(name = "Version")
	private String version;

	@DataServiceColumn(name = "Type")
	private String type;

	@DataServiceColumn(name = "ErrorCode")
	private Integer errorCode;

	public UnpreparedExtensionInfo() {
	}

	/**
	 * Takes primitive ints and boxes them into the Integer fields, so an instance built this way
	 * always has both id and errorCode set.
	 */
	public UnpreparedExtensionInfo(int id, String name, String vendor, String version, String type, int errorCode) {
		this.id = id;
		this.name = name;
		this.vendor = vendor;
		this.version = version;
		this.type = type;
		this.errorCode = errorCode;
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

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Integer getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(Integer errorCode) {
		this.errorCode = errorCode;
	}
}
