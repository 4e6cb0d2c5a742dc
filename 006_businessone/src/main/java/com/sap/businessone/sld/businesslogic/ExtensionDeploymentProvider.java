/*
 * Declares the deployment lifecycle of extensions on a common database. It covers validation,
 * creation from a parameter object, deploy (which also receives a list of other deployments),
 * undeploy, deletion and status lookup.
 */
package com.sap.businessone.sld.businesslogic;

import com.sap.businessone.sld.businessmodel.ExtensionDeploymentParam;
import com.sap.businessone.sld.constants.ExtensionStatus;
import com.sap.businessone.sld.model.ExtensionDeployment;

import java.util.List;

public interface ExtensionDeploymentProvider {
	
	void undeploy(ExtensionDeployment deployment);
	ExtensionStatus getStatus(ExtensionDeployment deployment);
	void delete(ExtensionDeployment deployment);
	
	void validateDeployment(String extensionId, Integer commonDatabaseId);
	ExtensionDeployment createExtensionDeployment(ExtensionDeploymentParam deployment);
	
	void deploy(ExtensionDeployment deployment, List<ExtensionDeployment> deployments);
	
}
