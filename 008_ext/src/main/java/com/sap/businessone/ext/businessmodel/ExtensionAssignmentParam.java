/*
 * Carries the input for an extension assignment: a deployment id, a company database id and a list
 * of parameter properties, each exposed to the data service under its annotated name.
 */
package com.sap.businessone.ext.businessmodel;

import com.sap.businessone.odata4j.annotation.DataServiceColumn;
import com.sap.businessone.sld.businessmodel.ExtensionAssignmentParamProperty;

import java.util.ArrayList;
import java.util.List;

public class ExtensionAssignmentParam {
	
	@DataServiceColumn(name="ExtensionDeploymentId")
	private Integer extensionDeploymentId;
	
	@DataServiceColumn(name="CompanyDBId")
	private Integer companyDBId;
	
	/**
	 * Starts as an empty list, so getProperties returns a list rather than null when none are
	 * supplied; setProperties can still replace it with null.
	 */
	@DataServiceColumn(name="Properties")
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
	
	/**
	 * Takes a primitive int, so null cannot be passed here; the Integer field stays null only
	 * until the first call.
	 */
	public void setExtensionDeploymentId(int extensionDeploymentId) {
		this.extensionDeploymentId = extensionDeploymentId;
	}
	
	public Integer getCompanyDBId() {
		return companyDBId;
	}
	
	public void setCompanyDBId(int companyDBId) {
		this.companyDBId = companyDBId;
	}

}
