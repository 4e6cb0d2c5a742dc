/*
 * Declares deploying and undeploying a single ExtensionItem passed in directly.
 */
package com.sap.businessone.ext.businesslogic;

import com.sap.businessone.sld.model.ExtensionItem;

public interface ExtensionItemDeploymentProvider {
	
	void deploy(ExtensionItem extensionItem);
	
	void undeploy(ExtensionItem extensionItem);

}
