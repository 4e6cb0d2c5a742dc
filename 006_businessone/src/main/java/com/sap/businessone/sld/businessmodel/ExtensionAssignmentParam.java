/*
 * Carries the request data for assigning an extension deployment to a company database. The
 * DataServiceColumn annotations give the exposed column name for each field. The properties list
 * starts empty rather than null, so callers can add to it at once unless setProperties is passed
 * null.
 */
package com.sap.businessone.sld.businessmodel;

import com.sap.businessone.odata4j.annotation.DataServiceColumn;

import java.util.ArrayList;
import java.util.List;

public class ExtensionAssignmentParam {
	
	@DataServiceColumn(name = "ExtensionDeploymentId")
	private Integer extensionDeploymentId;
	
	@DataServiceColumn(name = "CompanyDBId")
	private Integer companyDBId;
	
	@DataServiceColumn(name = "Properties")
	private List<ExtensionAssignmentParamProperty> properties = new ArrayList<ExtensionAssignmentParamProperty>(0);

	public List<ExtensionAssignmentParamProperty> getProperties() {
		return properties;
	}

	public void setProperties(List<ExtensionAssignmentParamProperty> properties) {
		this.properties = properties;
	}

	public Integer getExtensionDeploymentId() {
		return extensionDeploymentId;
	}

	public void setExtensionDeploymentId(Integer extensionDeploymentId) {
		this.extensionDeploymentId = extensionDeploymentId;
	}

	public Integer getCompanyDBId() {
		return companyDBId;
	}

	public void setCompanyDBId(Integer companyDBId) {
		this.companyDBId = companyDBId;
	}
}
