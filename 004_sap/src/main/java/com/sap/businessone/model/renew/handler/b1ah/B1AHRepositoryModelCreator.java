/*
 * Creates the company root package through the repository API, using the context's admin
 * repository input and the schema name as its description. It grants privileges whether the
 * package was new or already present. The grant gives _SYS_REPO SELECT with grant option on the
 * schema over the super connection. If the permission manager allows execution privileges, it also
 * calls GRANT_DESIGN_TIME_PRIVILEGE for the tenant DB user on the root package.
 */
package com.sap.businessone.model.renew.handler.b1ah;

import com.sap.businessone.jdbc.JDBCUtil;
import com.sap.businessone.log.Log;
import com.sap.businessone.log.LogFactory;
import com.sap.businessone.model.renew.context.DeployContext;
import com.sap.businessone.model.renew.handler.RepositoryModelCreator;
import com.sap.businessone.model.renew.sdk.RepositoryModelPackage;
import com.sap.businessone.model.renew.util.ContentPackageUtil;
import com.sap.businessone.tenant.DBCredential;
import com.sap.ndb.studio.sdk.base.exceptions.InvalidInputException;
import com.sap.ndb.studio.sdk.repository.exception.AuthorizationException;
import com.sap.ndb.studio.sdk.repository.exception.FolderDoesNotExistException;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class B1AHRepositoryModelCreator extends RepositoryModelCreator {
	private static final Log logger = LogFactory.getLogger(B1AHRepositoryModelCreator.class);

	/*
	 * Create company root package
	 */
	@Override
	protected void createRootPkg(DeployContext context) throws InvalidInputException, AuthorizationException,
			FolderDoesNotExistException, SQLException {
		String rootPkgName = ContentPackageUtil.getCmpRootPkgName(context.getSchemaName());
		RepositoryModelPackage rootPackage = new RepositoryModelPackage(rootPkgName, context.getAdminRepositoryInput());
		// The description is set before the existence check, so it is already in place if create()
		// runs.
		rootPackage.setDesc(context.getSchemaName());
		if (rootPackage.isExist()) {
			logger.info(String.format("Root package [%s] is already exists", rootPkgName));
			// Both branches end in the same grant, so running this again on an existing package
			// issues the grants again.
			grantPrivilege(rootPkgName, context);
		} else {
			logger.info(String.format("Root package [%s] does not exist, create it", rootPkgName));
			rootPackage.create();

			grantPrivilege(rootPkgName, context);
		}
	}

	private void grantPrivilege(String rootPkgName, DeployContext context) throws SQLException {
		String grantScript = String.format("GRANT SELECT ON SCHEMA \"%s\" TO _SYS_REPO WITH GRANT OPTION",
				context.getSchemaName());
		// The connection is taken outside the try, so a failure to get it closes nothing. After
		// that, the finally block always closes it.
		Connection conn = context.getSuperConnection();
		PreparedStatement ps = null;
		CallableStatement call = null;

		try {
			ps = conn.prepareStatement(grantScript);
			ps.execute();

			DBCredential credential = context.getTenantCredential();
			String dbUser = credential.getDBUser();
			// The tenant DB user is read before this check but used only when the design-time
			// grant applies.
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
			// The callable stays null when the design-time grant is skipped. The connection is
			// closed here together with the prepared statement, so it is not reused after this
			// method.
			JDBCUtil.close(call);
			JDBCUtil.close(conn, ps);
		}
	}

}
