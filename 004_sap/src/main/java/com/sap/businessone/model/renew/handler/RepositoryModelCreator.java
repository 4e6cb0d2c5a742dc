/*
 * Imports package models into the repository. A subclass first creates the company root package.
 * Then one sub-package is saved, with a localized description, for each distinct package named by
 * the models. Finally all models in IMPORT_MODEL_SCOPE are imported. Descriptions come from the
 * extracted content at MODLE_PACKAGE_PATH.
 */
package com.sap.businessone.model.renew.handler;

import com.sap.businessone.model.renew.context.DeployContext;
import com.sap.businessone.model.renew.sdk.IModelManager;
import com.sap.businessone.model.renew.sdk.Model;
import com.sap.businessone.model.renew.sdk.RepositoryModelManager;
import com.sap.businessone.model.renew.sdk.RepositoryModelPackage;
import com.sap.businessone.model.renew.util.ContentPackageUtil;
import com.sap.ndb.studio.sdk.base.exceptions.InvalidInputException;
import com.sap.ndb.studio.sdk.repository.IRepository;
import com.sap.ndb.studio.sdk.repository.RepositoryFactory;
import com.sap.ndb.studio.sdk.repository.exception.AuthorizationException;
import com.sap.ndb.studio.sdk.repository.exception.FolderDoesNotExistException;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class RepositoryModelCreator implements IHandler{

	@Override
	public boolean handle(DeployContext context) throws Throwable {
		createRootPkg(context);
		List<Model> models = context.getContextParam("IMPORT_MODEL_SCOPE", List.class);
		createSubFolders(models, context);
		IModelManager modelManager = new RepositoryModelManager(context);
		modelManager.importAll(models);
		return true;
	}

	@Override
	public boolean precheck(DeployContext context)
			throws AuthorizationException, InvalidInputException,
			FolderDoesNotExistException {
		return true;
	}

	/**
	 * Runs first in handle, before any sub-package is saved.
	 */
	protected abstract void createRootPkg (DeployContext context) throws Throwable;
	
	private void createSubFolders(List<Model> models,
			DeployContext context) throws AuthorizationException, InvalidInputException, FolderDoesNotExistException {
		
		// A set, so a package shared by many models is saved once.
		Set<String> subPkgs = new HashSet<>();
		String rootFolder = ContentPackageUtil.getCmpRootPkgName(context
				.getSchemaName());

		// filter the subfolder name list, ignoring root folder itself
		for (Model model : models) {
			// Only the packages that models name directly are collected; intermediate parent
			// packages are not added here.
			if (!model.getPackageName().equalsIgnoreCase(rootFolder)) {
				subPkgs.add(model.getPackageName());
			}
		}
		
		String contentPath = context.getContextParam("MODLE_PACKAGE_PATH",
				String.class);
		IRepository repository = RepositoryFactory.getRepository(context
				.getTenantRepositoryInput());

		// If no repository is returned, no sub-packages are saved, yet handle still imports the
		// models.
		if (repository != null) {
			// Refreshes the folder tree so the saves below work against the repository's current
			// state.
			repository.getRootFolder().refresh(true);
			for (String subFolder : subPkgs) {
				RepositoryModelPackage subPkg = new RepositoryModelPackage(
						subFolder, repository);

				// Strips the root prefix and the dot after it: for root "R" and package
				// "R.sales.orders", subFolderName is "sales.orders", the key used to look up the
				// description.
				int offset = subFolder.indexOf(rootFolder);
				String subFolderName = subFolder.substring(offset
						+ rootFolder.length() + 1);
				String desc = ContentPackageUtil.getPackageDesc(contentPath,
						subFolderName, context.getConfig().getLanguage());
				subPkg.setDesc(desc);
				subPkg.save();
			}
		}
	}
}
