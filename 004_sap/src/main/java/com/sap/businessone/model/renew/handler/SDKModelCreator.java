/*
 * Imports package models through the SDK model manager. After a subclass creates the company root
 * package, every package a model names is saved or updated with its localized description. So is
 * each intermediate parent between that package and the root. Then all models in
 * IMPORT_MODEL_SCOPE are imported. Descriptions come from the extracted content at
 * MODLE_PACKAGE_PATH.
 */
package com.sap.businessone.model.renew.handler;

import com.sap.businessone.model.renew.context.DeployContext;
import com.sap.businessone.model.renew.sdk.IModelManager;
import com.sap.businessone.model.renew.sdk.Model;
import com.sap.businessone.model.renew.sdk.SDKModelManager;
import com.sap.businessone.model.renew.sdk.SDKModelPackage;
import com.sap.businessone.model.renew.util.ContentPackageUtil;
import com.sap.ndb.studio.bi.sdk.exception.SDKResourceNotFoundException;
import com.sap.ndb.studio.sdk.repository.exception.AuthorizationException;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class SDKModelCreator implements IHandler{
	
	@Override
	public boolean handle(DeployContext context) throws Throwable {
		createRootPkg(context);
		List<Model> models = context.getContextParam("IMPORT_MODEL_SCOPE", List.class);
		createSubFolders(models, context);
		IModelManager modelManager = new SDKModelManager(context);
		modelManager.importAll(models);
		return true;
	}

	@Override
	public boolean precheck(DeployContext context) throws Throwable {
		return true;
	}
	
	protected abstract void createRootPkg(DeployContext context) throws Throwable;
	
	private void createSubFolders(List<Model> models,
			DeployContext context) throws SDKResourceNotFoundException, AuthorizationException{
		
		Set<String> subPkgs = new HashSet<>();
		String rootFolder = ContentPackageUtil.getCmpRootPkgName(context
				.getSchemaName());

		for (Model model : models) {
			if (!model.getPackageName().equalsIgnoreCase(rootFolder)) {
				subPkgs.add(model.getPackageName());
				
				int offset = model.getPackageName().indexOf(rootFolder);
				String subFolderName = model.getPackageName().substring(offset
						+ rootFolder.length() + 1);
				// The dot is escaped because split takes a regular expression.
				String[] tokens = subFolderName.split("\\.");
				
				// also collect every intermediate parent folder
				String folderTemplate = rootFolder;
				// Stops before the last token, whose package was already added: for root "R" and
				// package "R.a.b.c" this adds "R.a" and then "R.a.b".
				for(int i = 0; i < tokens.length - 1; i ++){
					String parentFolder = folderTemplate + "." + tokens[i]; 
			
					subPkgs.add(parentFolder);
					folderTemplate = parentFolder;
				}
				
			}
		}

		
		
		String contentPath = context.getContextParam("MODLE_PACKAGE_PATH",
				String.class);
		// HashSet iteration order is unspecified, so a child package may be handled before its
		// parent.
		for(String subFolder: subPkgs){
			SDKModelPackage subPkg = new SDKModelPackage(context, subFolder, false);
			
			int offset = subFolder.indexOf(rootFolder);
			// Removes the root prefix and its trailing dot to get the relative name used as the
			// description key.
			String subFolderName = subFolder.substring(offset
					+ rootFolder.length() + 1);
			String desc = ContentPackageUtil.getPackageDesc(contentPath,
					subFolderName, context.getConfig().getLanguage());
			subPkg.saveOrUpdate(desc);
		}
	}
}
