/*
 * Carries the input for creating an extension deployment: the extension id, the common database id
 * and a list of properties, each exposed to the data service under its annotated name.
 */
package com.sap.businessone.ext.businessmodel;

import com.sap.businessone.odata4j.annotation.DataServiceColumn;
import com.sap.businessone.sld.businessmodel.Property;

import java.util.List;

public class ExtensionDeploymentParam {
	
	@DataServiceColumn(name="ExtensionID")
	private Integer extensionId;
	
	@DataServiceColumn(name="CommonDatabaseID")
	private Integer commonDatabaseId;
	
	/**
	 * Has no initializer, so getProperties returns null until setProperties is called.
	 */
	@DataServiceColumn(name="Properties")
	private List<Property> properties;
	
	public Integer getExtensionId() {
		return extensionId;
	}
	
	public void setExtensionId(Integer extensionId) {
		this.extensionId = extensionId;
	}
	
	public Integer getCommonDatabaseId() {
		return commonDatabaseId;
	}
	
	public void setCommonDatabaseId(Integer commonDatabaseId) {
		this.commonDatabaseId = commonDatabaseId;
	}
	
	public List<Property> getProperties() {
		return properties;
	}
	
	public void setProperties(List<Property> properties) {
		this.properties = properties;
	}
}
