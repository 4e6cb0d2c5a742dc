/*
 * Grants database privileges to business users after models are deployed, reading the model list
 * from the extracted package at MODLE_PACKAGE_PATH. A PermissionManager runs three steps in order
 * for the company schema: execution privileges, select privileges on the chosen models, then
 * restoring users' earlier privileges for the package id. A failed step is only logged, so the
 * later steps still run.
 */
package com.sap.businessone.model.renew.handler;

import com.sap.businessone.log.Log;
import com.sap.businessone.log.LogFactory;
import com.sap.businessone.model.renew.config.CompatibleMode;
import com.sap.businessone.model.renew.context.DeployContext;
import com.sap.businessone.model.renew.permission.PermissionManager;
import com.sap.businessone.model.renew.sdk.Model;
import com.sap.businessone.model.renew.util.ContentPackageUtil;

import java.util.ArrayList;
import java.util.List;

public class PermissionHandler implements IHandler {
	private static final Log logger = LogFactory
			.getLogger(PermissionHandler.class);

	@Override
	public boolean handle(DeployContext context) throws Throwable {
		String contentPath = context.getContextParam(
				"MODLE_PACKAGE_PATH", String.class);
		List<Model> models = ContentPackageUtil.getModelInPackage(contentPath,
				context.getSchemaName(), context.getConfig().getLanguage());
		List<Model> deployedModels = new ArrayList<>();
		// With compatible mode on, every model in the package gets select grants; otherwise only
		// the models whose isCompatible is false do.
		if(context.getConfig().getCompatibleMode() == CompatibleMode.ON) {
			deployedModels = models;
		} else {
			for(Model model: models) {
				if(!model.isCompatible()) {
					deployedModels.add(model);
				}
			}
		}
		
		boolean ret = true;
		PermissionManager manager = new PermissionManager(context.getConnectionProvider(),
				context.getSchemaName());
		logger.info(String.format(
				"Apply design time and runtime privileges to b1 users in company [%s]",
				context.getSchemaName()));

		ret = manager.applyExecutionPrivileges();
		if (!ret) {
			logger.warn(String
					.format("Apply design time and runtime privileges with error in company [%s]",
							context.getSchemaName()));
		}
		
		logger.info(String.format("Grant select privileges of activated models to b1 users in company [%s]",
				context.getSchemaName()));
		
		ret = manager.applyModelPrivileges(deployedModels);
		if (!ret) {
			logger.warn(String
					.format("Grant select privileges of activated models to b1 users with error in company [%s]",
							context.getSchemaName()));
		}

		logger.info(String.format(
				"Restore model privileges to b1 users in company [%s]",
				context.getSchemaName()));
		
		// ret is overwritten at each step, so the value returned reflects only this last step.
		ret = manager.restoreUserPrivileges(context.getConfig().getPackageId());
		if (!ret) {
			logger.warn(String
					.format("Restore model privileges of package [%s] to b1 users with error in company [%s]", 
							context.getConfig().getPackageId(), context.getSchemaName()));
		}
		
		return ret;
	}

	@Override
	public boolean precheck(DeployContext context) throws Throwable {
		// Needs no precondition.
		return true;
	}

}
