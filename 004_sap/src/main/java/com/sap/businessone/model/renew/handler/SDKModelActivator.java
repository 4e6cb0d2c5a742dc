/*
 * Activates, through the SDK model manager, the models that an earlier import step left in the
 * IMPORTED_SDK_MODEL_LIST context parameter. It reports success unless activation throws.
 */
package com.sap.businessone.model.renew.handler;

import com.sap.businessone.model.renew.context.DeployContext;
import com.sap.businessone.model.renew.sdk.IModelManager;
import com.sap.businessone.model.renew.sdk.Model;
import com.sap.businessone.model.renew.sdk.SDKModelManager;

import java.util.List;

public class SDKModelActivator implements IHandler {

	@Override
	public boolean handle(DeployContext context) throws Throwable {
		List<Model> modelsToActivate = 
				context.getContextParam("IMPORTED_SDK_MODEL_LIST", List.class);
		IModelManager modelManager = new SDKModelManager(context);
		modelManager.activate(modelsToActivate);
		return true;
	}

	@Override
	public boolean precheck(DeployContext context) throws Throwable {
        return true;
	}

}
