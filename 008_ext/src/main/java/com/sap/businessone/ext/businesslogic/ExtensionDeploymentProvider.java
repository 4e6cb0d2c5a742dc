/*
 * Declares the lifecycle of an extension deployment: checking an extension against a common
 * database, creating a deployment from request parameters, deploying it with a list of related
 * deployments, reading its status, undeploying and deleting.
 */
package com.sap.businessone.ext.businesslogic;

import com.sap.businessone.ext.businessmodel.ExtensionDeploymentParam;
import com.sap.businessone.ext.dao.ExtensionStatus;
import com.sap.businessone.sld.model.ExtensionDeployment;

import java.util.List;

public interface ExtensionDeploymentProvider {

	void undeploy(ExtensionDeployment ed);

	ExtensionStatus getStatus(ExtensionDeployment ed);
	
	void delete(ExtensionDeployment ed);
	
	void validateDeployment(Integer extensionId, Integer commonDatabaseId);
	
	ExtensionDeployment createExtensionDeployment(ExtensionDeploymentParam edp);
	
	void deploy(ExtensionDeployment ed, List<ExtensionDeployment> edWithDependencies);
	
}
