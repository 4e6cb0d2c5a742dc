/*
 * Holds the identifiers a delete request carries for an extension, one of its deployments and one
 * of its assignments. Each field is bound by its annotation to the data-service column named in
 * it.
 */
package com.sap.businessone.ext.businessmodel;

import com.sap.businessone.odata4j.annotation.DataServiceColumn;

public class ExtensionDeleteParam {

	/**
	 * All three are boxed Integers, so a request that omits a column leaves that field null.
	 */
	@DataServiceColumn(name = "ExtensionId")
	private Integer extensionId;
	@DataServiceColumn(name = "ExtensionDeploymentId")
	private Integer extensionDeploymentId;
	@DataServiceColumn(name = "ExtensionAssignmentId")
	private Integer extensionAssignmentId;
		
	public Integer getExtensionId() {
		return extensionId;
	}
	public void setExtensionId(Integer extensionId) {
		this.extensionId = extensionId;
	}
	public Integer getExtensionDeploymentId() {
		return extensionDeploymentId;
	}
	public void setExtensionDeploymentId(Integer extensionDeploymentId) {
		this.extensionDeploymentId = extensionDeploymentId;
	}
	public Integer getExtensionAssignmentId() {
		return extensionAssignmentId;
	}
	public void setExtensionAssignmentId(Integer extensionAssignmentId) {
		this.extensionAssignmentId = extensionAssignmentId;
	}
}
