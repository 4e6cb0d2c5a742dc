package com.sap.businessone.sld.businessmodel;

import com.sap.businessone.odata4j.annotation.DataServiceColumn;

import java.util.List;

/**
 * Carries an extension identifier, a common database ID and its property list for an extension
 * deployment, with DataServiceColumn names for each field. Unlike ExtensionAssignmentParam,
 * properties has no initial value and stays null until it is set.
 */
public class ExtensionDeploymentParam {
	@DataServiceColumn(name = "ExtensionID")
	private String extensionId;
	
	@DataServiceColumn(name = "CommonDatabaseID")
	private Integer commonDatabaseId;
	
	@DataServiceColumn(name = "Properties")
	private List<Property> properties;
	
	public String getExtensionId() {
		return extensionId;
	}

	public void setExtensionId(String extensionId) {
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
