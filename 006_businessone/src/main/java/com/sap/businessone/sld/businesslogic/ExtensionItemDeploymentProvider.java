/*
 * Declares deploy and undeploy operations that take an extension.
 */
package com.sap.businessone.sld.businesslogic;

import com.sap.businessone.sld.model.Extension;

public interface ExtensionItemDeploymentProvider {
	void deploy(Extension extension);
	void undeploy(Extension extension);
}
