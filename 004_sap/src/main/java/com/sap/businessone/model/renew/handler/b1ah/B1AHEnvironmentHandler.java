/*
 * Prepares the environment by making sure the company root package exists, creating it when
 * missing, and then granting privileges in both cases. grantPrivilege gives _SYS_REPO SELECT with
 * grant option on the schema over the super connection. When the permission manager says execution
 * privileges apply, it also calls GRANT_DESIGN_TIME_PRIVILEGE for the tenant DB user on the root
 * package.
 */
package com.sap.businessone.model.renew.handler.b1ah;

import com.sap.businessone.jdbc.JDBCUtil;
import com.sap.businessone.log.Log;
import com.sap.businessone.log.LogFactory;
import com.sap.businessone.model.renew.context.DeployContext;
import com.sap.businessone.model.renew.handler.EnvironmentHandler;
import com.sap.businessone.model.renew.sdk.SDKModelPackage;
import com.sap.businessone.model.renew.util.ContentPackageUtil;
import com.sap.businessone.tenant.DBCredential;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class B1AHEnvironmentHandler extends EnvironmentHandler {
	private static final Log logger = LogFactory.getLogger(B1AHEnvironmentHandler.class);

	/**
	 * Check existence of root package for company.
	 * 
	 * If it does not exist create one, then explicitly grant privilege.
	 */
	@Override
	protected void prepare(DeployContext context) throws Throwable {
		String rootPkgName = ContentPackageUtil.getCmpRootPkgName(context.getSchemaName());
		SDKModelPackage rootPackage = new SDKModelPackage(context, rootPkgName, true);
		if (rootPackage.exists()) {
			logger.info(String.format("Root package [%s] is already exists", rootPkgName));
			// Grants are reapplied even when the package already existed, so each prepare run ends
			// with the grants issued.
			grantPrivilege(rootPkgName, context);
		} else {
			logger.info(String.format("Root package [%s] does not exist, create it", rootPkgName));
			rootPackage.create(context.getSchemaName());
			grantPrivilege(rootPkgName, context);
		}
	}

	private void grantPrivilege(String rootPkgName, DeployContext context) throws SQLException {
		String grantScript = String.format("GRANT SELECT ON SCHEMA \"%s\" TO _SYS_REPO WITH GRANT OPTION",
				context.getSchemaName());
		// The connection is obtained before the try, so if getSuperConnection throws, nothing is
		// closed here. Once obtained, it is closed in the finally block with both statements.
		Connection conn = context.getSuperConnection();
		PreparedStatement ps = null;
		CallableStatement call = null;

		try {
			ps = conn.prepareStatement(grantScript);
			ps.execute();

			DBCredential credential = context.getTenantCredential();
			String dbUser = credential.getDBUser();
			// The schema grant above always runs first. The design-time grant is added only when
			// the permission manager reports that execution privileges apply.
			if (context.getPermissionManager().isExecutionPrivilegeAppliable()) {
				String designTimePrivilege = "call GRANT_DESIGN_TIME_PRIVILEGE(?,?)";
				call = conn.prepareCall(designTimePrivilege);
				call.setString(1, dbUser);
				call.setString(2, rootPkgName);
				call.execute();
			}
		} catch (SQLException e) {
			throw e;
		} finally {
			JDBCUtil.close(call);
			JDBCUtil.close(conn, ps);
		}
	}

}
