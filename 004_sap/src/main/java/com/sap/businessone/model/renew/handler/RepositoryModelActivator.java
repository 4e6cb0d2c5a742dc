/*
 * Activates, through the repository model manager, the models that an earlier import step left in
 * the IMPORTED_MODEL_LIST context parameter. It reports success unless activation throws.
 */
package com.sap.businessone.model.renew.handler;

import com.sap.businessone.model.renew.context.DeployContext;
import com.sap.businessone.model.renew.sdk.IModelManager;
import com.sap.businessone.model.renew.sdk.Model;
import com.sap.businessone.model.renew.sdk.RepositoryModelManager;

import java.util.List;

public class RepositoryModelActivator implements IHandler{

	@Override
	public boolean handle(DeployContext context) throws Throwable {
		List<Model> modelsToActivate = 
				context.getContextParam("IMPORTED_MODEL_LIST", List.class);
		IModelManager modelManager = new RepositoryModelManager(context);
		modelManager.activate(modelsToActivate);
		return true;
	}

	@Override
	public boolean precheck(DeployContext context) {
		return true;
	}

}
