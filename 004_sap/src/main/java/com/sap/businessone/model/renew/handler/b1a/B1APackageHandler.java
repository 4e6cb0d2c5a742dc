/*
 * Handles the database content package step. For package id "1" it first uploads a SAP package
 * into the company, choosing the package version from the company version. If a SAP package
 * already exists, old model data is first cleared through a stored procedure. For any id it then
 * downloads and unzips the package through the inherited downloadAndUnzip. SQL and file-not-found
 * errors are rethrown as ModelException.
 */
package com.sap.businessone.model.renew.handler.b1a;

import com.sap.businessone.dbutil.DBUtility;
import com.sap.businessone.dbutil.SQLServerDBUtility;
import com.sap.businessone.jdbc.JDBCUtil;
import com.sap.businessone.log.Log;
import com.sap.businessone.log.LogFactory;
import com.sap.businessone.model.renew.context.DeployContext;
import com.sap.businessone.model.renew.exception.ModelException;
import com.sap.businessone.model.renew.handler.b1ah.B1AHContentPackageHandler;
import com.sap.businessone.model.renew.resource.B1ModelMetaDao;
import com.sap.businessone.model.renew.sdk.ContentPackageMetadata;
import com.sap.businessone.model.renew.sdk.PackageVersion;

import java.io.FileNotFoundException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

public class B1APackageHandler extends B1AHContentPackageHandler {
	/**
	 * Company version threshold for the package choice: a version below this value uploads 1.1.4,
	 * and a version at or above it uploads 2.0.0. For example, 901999 picks 1.1.4 and 902000 picks
	 * 2.0.0.
	 */
	public static final int CMP_VERSION_9_1_PL_10 = 902000;
	private static final Log logger = LogFactory.getLogger(B1APackageHandler.class);
	private static final String SBO_B1A_MODEL_UNINIT = "SBO_B1A_MODEL_UNINIT";

	@Override
	protected boolean handleDBPackage(DeployContext context) {
		String packageId = context.getConfig().getPackageId();
		logger.info("handle db package : " + packageId);

		try {
			// The id check ignores case, and only id "1" adds the SAP package upload ahead of the
			// download.
			if (packageId.equalsIgnoreCase("1")) {
				handleSAPPackage(context);
			}

			// Download and unzip content package from company
			downloadAndUnzip(context);

			// Success always returns true; failures come out as ModelException, never as false.
			return true;
		} catch (SQLException | FileNotFoundException e) {
			throw new ModelException(e, e.getMessage());
		}
	}

	private void handleSAPPackage(DeployContext context) throws SQLException, FileNotFoundException {
		int compVersion = context.getB1ModelMetaDao().getCompanyVersion();

		ContentPackageMetadata packageMetadata = null;
		if (compVersion < CMP_VERSION_9_1_PL_10) {
			packageMetadata = new ContentPackageMetadata(context.getSchemaName(), PackageVersion.VERSION_1_1_4);
		} else {
			packageMetadata = new ContentPackageMetadata(context.getSchemaName(), PackageVersion.VERSION_2_0_0);
		}

		uploadAndReplace(context, packageMetadata);
	}

	private void uploadAndReplace(DeployContext context, ContentPackageMetadata metadata)
			throws SQLException, FileNotFoundException {
		B1ModelMetaDao dao = context.getB1ModelMetaDao();
		// When a SAP package is already present, the old model data is removed before the new
		// package is uploaded, so the two sets of data do not mix.
		boolean isSAPPackageExist = dao.isSAPPackageExist();
		if (isSAPPackageExist) {
			// Delete old model and other uninitialized data
			cleanOldResourceInB1(context);
		}
		dao.uploadSAPPackage(metadata);
	}

	private void cleanOldResourceInB1(DeployContext context) throws SQLException {
		// The stored procedure is looked up with a SQLServerDBUtility. If it is absent, it is
		// created from the bundled SQL script, so the call below has something to run.
		DBUtility utility = new SQLServerDBUtility();
		String schemaName = context.getSchemaName();
		if (!utility.isSPExists(schemaName, SBO_B1A_MODEL_UNINIT)) {
			logger.info(String.format("Create the store procedure %s in company db [%s]", SBO_B1A_MODEL_UNINIT,
					schemaName));
			utility.createDBObject(schemaName, "/com/sap/businessone/model/deploy/" + SBO_B1A_MODEL_UNINIT + ".sql");
		}

		Connection conn = null;
		CallableStatement cs = null;
		try {
			conn = context.getConnectionProvider().getSourceConnection(schemaName);
			cs = conn.prepareCall("{call " + SBO_B1A_MODEL_UNINIT + "(?)} ");
			// The procedure takes one integer argument, which is passed as 1.
			cs.setInt(1, Integer.parseInt("1"));
			cs.execute();
			logger.info("Call SP SBO_B1A_MODEL_UNINIT to clean tables [OHMM, HMM1, HMM2, CDPM, OCMN, USR3]");
		} finally {
			// The source connection is closed along with the call. SQLException is not wrapped
			// here; handleDBPackage turns it into a ModelException.
			JDBCUtil.close(conn, cs);
		}
	}

}
