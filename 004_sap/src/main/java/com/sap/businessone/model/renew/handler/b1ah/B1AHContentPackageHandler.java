/*
 * Content package step for the database source. It fetches the zipped package for the configured
 * id from the company through B1ModelMetaDao and unpacks it into a path built from the schema and
 * the id. It then makes the layout uniform and records that path in the context under
 * MODLE_PACKAGE_PATH. Subclasses call downloadAndUnzip after their own steps.
 */
package com.sap.businessone.model.renew.handler.b1ah;

import com.sap.businessone.log.Log;
import com.sap.businessone.log.LogFactory;
import com.sap.businessone.model.renew.context.DeployContext;
import com.sap.businessone.model.renew.exception.ModelException;
import com.sap.businessone.model.renew.handler.PackageLookUpHandler;
import com.sap.businessone.model.renew.resource.B1ModelMetaDao;
import com.sap.businessone.model.renew.util.ContentPackageUtil;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.sql.SQLException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class B1AHContentPackageHandler extends PackageLookUpHandler {
	private static final Log logger = LogFactory.getLogger(B1AHContentPackageHandler.class);

	@Override
	protected boolean handleDBPackage(DeployContext context) {
		// Download and unzip content package from company
		downloadAndUnzip(context);
		// Always returns true; a failure surfaces as a ModelException instead.
		return true;
	}

	/*
	 * Download and unzip content package from company
	 */
	protected void downloadAndUnzip(DeployContext context) {
		B1ModelMetaDao modelDao = context.getB1ModelMetaDao();

		String zipFile = null;
		try {
			zipFile = modelDao.downloadContentPackage(context.getConfig().getPackageId());

			String destPath = ContentPackageUtil.getContentPackagePath(context.getSchemaName(),
					context.getConfig().getPackageId());

			// A null from the download means nothing was fetched. This is logged and raised as an
			// error rather than skipped.
			if (zipFile == null) {
				String error = String.format("No Zip file for [%s] was downloaded from the company [%s]",
						context.getConfig().getPackageId(), context.getSchemaName());
				logger.error(error);
				throw new ModelException(error);
			}

			upzipContentPackage(zipFile, destPath);
			// uniformStructure is given destPath only after the unzip has filled it.
			uniformStructure(destPath);
			// The path is stored only after both steps succeed, so a failure leaves the parameter
			// unset by this call.
			context.setContextParam("MODLE_PACKAGE_PATH", destPath);
		} catch (SQLException | IOException | ParserConfigurationException | SAXException | URISyntaxException e) {
			logger.error(e.getMessage(), e);
			throw new ModelException(e, e.getMessage());
		} finally {
			// The downloaded zip is deleted whether or not the steps succeeded, and the result of
			// delete is ignored.
			if (zipFile != null) {
				File tmpZip = new File(zipFile);
				if (tmpZip.exists()) {
					tmpZip.delete();
				}
			}
		}
	}
}
