/*
 * Creates the company root package through the SDK when it is missing, using a name derived from
 * the schema. It grants privileges whether the package was new or already present. The grant gives
 * _SYS_REPO SELECT with grant option on the schema over the super connection. If the permission
 * manager allows execution privileges, it also calls GRANT_DESIGN_TIME_PRIVILEGE so the tenant DB
 * user gets design-time rights on the root package.
 */
package com.sap.businessone.model.renew.handler.b1ah;

import com.sap.businessone.jdbc.JDBCUtil;
import com.sap.businessone.log.Log;
import com.sap.businessone.log.LogFactory;
import com.sap.businessone.model.renew.context.DeployContext;
import com.sap.businessone.model.renew.handler.SDKModelCreator;
import com.sap.businessone.model.renew.sdk.SDKModelPackage;
import com.sap.businessone.model.renew.util.ContentPackageUtil;
import com.sap.businessone.tenant.DBCredential;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class B1AHSDKModelCreator extends SDKModelCreator {
	private static final Log logger = LogFactory.getLogger(B1AHSDKModelCreator.class);

	/*
	 * Create company root package
	 */
	@Override
	protected void createRootPkg(DeployContext context) throws Throwable {
		String rootPkgName = ContentPackageUtil.getCmpRootPkgName(context.getSchemaName());
		SDKModelPackage rootPackage = new SDKModelPackage(context, rootPkgName, true);
		if (rootPackage.exists()) {
			logger.info(String.format("Root package [%s] is already exists", rootPkgName));
			// An existing package still gets the grant, so reruns leave the grants issued.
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
		// The connection is obtained before the try, so it is closed in finally only if
		// getSuperConnection succeeded.
		Connection conn = context.getSuperConnection();
		PreparedStatement ps = null;
		CallableStatement call = null;

		try {
			ps = conn.prepareStatement(grantScript);
			ps.execute();

			DBCredential credential = context.getTenantCredential();
			String dbUser = credential.getDBUser();
			// The SELECT grant has already run at this point, even when the design-time grant is
			// skipped.
			if (context.getPermissionManager().isExecutionPrivilegeAppliable()) {
				String designTimePrivilege = "call GRANT_DESIGN_TIME_PRIVILEGE(?,?)";
				call = conn.prepareCall(designTimePrivilege);
				call.setString(1, dbUser);
				call.setString(2, rootPkgName);
				call.execute();
			}
		} catch (SQLException e) {
			// SQLException reaches the caller as is, after the finally block has closed the
			// statements and the connection.
			throw e;
		} finally {
			JDBCUtil.close(call);
			JDBCUtil.close(conn, ps);
		}
	}

}
