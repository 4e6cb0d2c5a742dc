/*
 * Prepares the content package for a deployment run, choosing by the configured origin medium
 * between a zip file on disk and a database-held package that subclasses handle. For a zip, handle
 * unpacks it into a folder derived from the schema name, converts old-layout content, and
 * publishes that folder under the MODLE_PACKAGE_PATH context parameter that later handlers read.
 * precheck is meant to run first: it confirms the zip exists or, for a package-scoped database
 * deployment, turns the package id into an Integer stored as PACKAGE_ID.
 */
package com.sap.businessone.model.renew.handler;

import com.sap.businessone.log.Log;
import com.sap.businessone.log.LogFactory;
import com.sap.businessone.model.renew.config.DeployConfig;
import com.sap.businessone.model.renew.config.DeployScope;
import com.sap.businessone.model.renew.config.OriginMedia;
import com.sap.businessone.model.renew.context.DeployContext;
import com.sap.businessone.model.renew.util.ContentPackageUtil;
import com.sap.businessone.model.renew.util.FileUtility;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public abstract class PackageLookUpHandler implements IHandler {

	private static final Log logger = LogFactory
			.getLogger(PackageLookUpHandler.class);

	@Override
	public boolean handle(DeployContext context) throws Throwable {
		OriginMedia medium = context.getConfig().getMedium();
		// Any medium other than ZIP_PACKAGE is treated as a database package.
		if (medium == OriginMedia.ZIP_PACKAGE) {
			return handlePhysicalPackage(context);
		} else {
			return handleDBPackage(context);
		}
	}

	@Override
	public boolean precheck(DeployContext context) {
		DeployConfig config = context.getConfig();
		if (OriginMedia.ZIP_PACKAGE == config.getMedium()) {
			String packageAbsPath = config.getPackageAbsPath();
			return new File(packageAbsPath).exists();
		} else {
			DeployScope mode = config.getDeployScope();
			// Only package scope needs an id; every other scope passes with nothing stored in the
			// context.
			if (DeployScope.PACKAGE == mode) {
				String packageId = config.getPackageId();
				if (packageId == null || "".equals(packageId)) {
					return false;
				}
				try {
					// A non-numeric id such as "12a" fails here, so precheck returns false instead
					// of the run failing later.
					context.setContextParam("PACKAGE_ID",
							Integer.valueOf(packageId));
				} catch (NumberFormatException e) {
					logger.error(e.getMessage(), e);
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * Returns false when unpacking or restructuring throws, and in that case MODLE_PACKAGE_PATH is
	 * left unset.
	 */
	protected boolean handlePhysicalPackage(DeployContext context) {
		String packageAbsPath = context.getConfig().getPackageAbsPath();
		String destPath = ContentPackageUtil.getContentSchemaPath(context
				.getSchemaName());
		logger.info(String.format("Load content package from %s and unzip to %s", packageAbsPath, destPath));
		try {
			upzipContentPackage(packageAbsPath, destPath);
			// Runs after unzipping because it inspects the extracted files.
			uniformStructure(destPath);
		} catch (IOException | ParserConfigurationException | SAXException
				| URISyntaxException e) {
			logger.error(e.getMessage(), e);
			return false;
		}
		
		// Set only after both steps succeed, so readers of this parameter get a fully extracted
		// folder.
		context.setContextParam("MODLE_PACKAGE_PATH", destPath);
		return true;
	}

	/**
	 * Unzips the content package into the destination folder, replacing any
	 * existing folder there
	 */
	protected void upzipContentPackage(String packageAbsPath, String destPath)
			throws IOException {

		File destFolder = new File(destPath);
		if (destFolder.exists()) {
			logger.info(String.format(
					"Folder %s alreay exists, remove it", destPath));
			// Deleting first keeps files from a previous run from mixing with the new package.
			boolean del = FileUtility.deleteRecursive(destFolder, true);
			if(!del){
				throw new IOException("Failed to delete the folder: " 
						+ destFolder.getAbsolutePath());
			}
		}

		// mkdirs returns false when the folder cannot be created, which aborts with an IOException
		// before unzipping.
		boolean success = destFolder.mkdirs();

		if (success) {
			logger.info(String.format(
					"create the model directory %s successfully", destPath));
		} else {
			throw new IOException("not able to create the model directory "
					+ destPath);
		}

		logger.info("unzip the zipfile to " + destPath);

		File zipFile = new File(packageAbsPath);
		FileUtility.unzip(zipFile, destPath);
	}

	protected void uniformStructure(String contentPath)
			throws ParserConfigurationException, SAXException, IOException,
			URISyntaxException {
		
		if (ContentPackageUtil.isOldStructure(contentPath)) {
			ContentPackageUtil.switchToLangStructure(contentPath);
		}
	} 

	protected abstract boolean handleDBPackage(DeployContext context) ;
}
