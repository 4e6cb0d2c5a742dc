/*
 * Removes deployed SDK content according to the deploy scope. For company scope it calls the
 * COMMON.CLEAN_SEMANTIC_LAYER procedure on the company's root package through a super connection,
 * then marks every other package entry as REIMPORTED. For any other scope it deletes the models in
 * UNDEPLOY_MODEL_SCOPE through the SDK model manager. precheck rejects a package-scoped database
 * deployment whose package id is not an integer.
 */
package com.sap.businessone.model.renew.handler;

import com.sap.b1.common.utils.JdbcUtils;
import com.sap.businessone.log.Log;
import com.sap.businessone.log.LogFactory;
import com.sap.businessone.model.renew.config.DeployScope;
import com.sap.businessone.model.renew.config.OriginMedia;
import com.sap.businessone.model.renew.context.DeployContext;
import com.sap.businessone.model.renew.resource.B1ModelMetaDao;
import com.sap.businessone.model.renew.sdk.IModelManager;
import com.sap.businessone.model.renew.sdk.Model;
import com.sap.businessone.model.renew.sdk.SDKModelManager;
import com.sap.businessone.model.renew.util.ContentPackageUtil;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.util.List;

public class SDKModelRemover implements IHandler {
	private static final Log logger = LogFactory
			.getLogger(SDKModelRemover.class);

	@Override
	public boolean handle(DeployContext context) throws Throwable {

		DeployScope mode = context.getConfig().getDeployScope();
		if (mode == DeployScope.COMPANY) {
			return handleCompanyDelete(context);
		} else {
			return handlePackageDelete(context);
		}
	}

	@Override
	public boolean precheck(DeployContext context) throws Throwable {

		if (context.getConfig().getMedium() == OriginMedia.B1_DB
				&& context.getConfig().getDeployScope() == DeployScope.PACKAGE) {
			try {
				// Parsed only to validate it; the value is discarded.
				Integer.valueOf(context.getConfig().getPackageId());
			} catch (NumberFormatException e) {
				logger.error(String.format("[%s] is not a valid package id",
						context.getConfig().getPackageId()));
				return false;
			}
		}

		return true;
	}

	private boolean handleCompanyDelete(DeployContext context) throws Throwable {
		// clear semantic layer tables
		Connection conn = null;
		CallableStatement cs = null;
		try {
			conn = context.getSuperConnection();
			// The procedure name is formatted into the call text, while the root package name is
			// bound as its single parameter.
			String query = String.format("CALL \"COMMON\".%s(?)",
					"CLEAN_SEMANTIC_LAYER");
			logger.info(query);
			cs = conn.prepareCall(query);
			cs.setString(1,
					ContentPackageUtil.getCmpRootPkgName(context.getSchemaName()));
			cs.execute();
			// Runs after the procedure call; if it throws, the finally block still closes the
			// connection and statement.
			resetPartnerPackage(context);
		} finally {
			// Closes both resources even when execute throws.
			JdbcUtils.close(conn, cs);
		}

		return true;
	}

	private void resetPartnerPackage(DeployContext context) throws Throwable {
		// A null or empty list means there is nothing to reset.
		List<Integer> allPackageEntries = context.getB1ModelMetaDao().getPackageEntryList(null, false);
		if (allPackageEntries == null || allPackageEntries.size() == 0)
			return;
		// Passing an Integer object selects List.remove(Object), which drops the entry equal to
		// the current package id rather than the element at that index.
		allPackageEntries.remove(new Integer(context.getConfig().getPackageId()));

		for (Integer docEntry : allPackageEntries) {
			// Each remaining entry is set to REIMPORTED, one DAO call per entry.
			context.getB1ModelMetaDao().setDeployStatus(String.valueOf(docEntry), B1ModelMetaDao.PackageStatus.REIMPORTED);
		}
	}

	@SuppressWarnings("unchecked")
	private boolean handlePackageDelete(DeployContext context) throws Throwable {
		List<Model> deleteScope = context.getContextParam("UNDEPLOY_MODEL_SCOPE",
				List.class);
		IModelManager modelManager = new SDKModelManager(context);
		modelManager.delete(deleteScope);
		return true;
	}
}
