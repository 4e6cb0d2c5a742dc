/*
 * Carries the extension and deployment identifiers of an upgrade request, each bound by its
 * annotation to the data-service column it names. Both are boxed, so either may be null.
 */
package com.sap.businessone.ext.businessmodel;

import com.sap.businessone.odata4j.annotation.DataServiceColumn;

public class ExtensionUpgradeParam {
	
	@DataServiceColumn(name = "ExtensionId")
	private Integer extensionId;
	@DataServiceColumn(name = "ExtensionDeploymentId")
	private Integer extensionDeploymentId;
		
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

}
