/*
 * Runs the grant statements for one user over a super-user connection, after resolving that user's
 * database user name through the connection provider. Each public method returns success early
 * under the Instance_Level strategy, then returns false if the user has no company-user data
 * source. apply executes generated permission scripts, and applyModelPrivileges calls a
 * model-execution grant per eligible model in one transaction. applyDefaultPrivileges calls a
 * design-time grant on the company root package.
 */
package com.sap.businessone.model.renew.permission.impl;

import com.sap.businessone.jdbc.JDBCUtil;
import com.sap.businessone.licenseProxy.service.DBCredentialStrategy;
import com.sap.businessone.licenseProxy.service.DataSource;
import com.sap.businessone.log.Log;
import com.sap.businessone.log.LogFactory;
import com.sap.businessone.model.renew.connection.ConnectionProvider;
import com.sap.businessone.model.renew.permission.ModelPermission;
import com.sap.businessone.model.renew.permission.ModelUserInfo;
import com.sap.businessone.model.renew.sdk.Model;
import com.sap.businessone.model.renew.sdk.ModelType;
import com.sap.businessone.model.renew.util.ContentPackageUtil;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

public class PermissionWorker {

	private static final Log logger = LogFactory.getLogger(PermissionWorker.class);

	private ModelUserInfo userInfo;

	private ConnectionProvider cp;

	private String schemaName;

	public PermissionWorker(ConnectionProvider cp, ModelUserInfo userInfo) {
		this.cp = cp;
		this.userInfo = userInfo;
		// The user's company name serves as the schema for strategy and data-source lookups.
		this.schemaName = userInfo.getCompanyName();
	}

	public boolean apply(List<ModelPermission> permissions) {
		if (!isExecutionPrivilegeAppliable()) {
			return true;
		}
		boolean result = true;
		Connection conn = null;
		try {
			// Null when the user code has no company-user data source; this is reported as
			// failure, not skipped.
			DataSource ds = cp.getTenantCmpUserDataSource(schemaName, userInfo.getUserCode());
			if (ds == null) {
				return false;
			}

			conn = cp.getSuperConnection();
			conn.setAutoCommit(false);
			for (ModelPermission permission : permissions) {
				String queryTemplate = permission.generatePermScript();
				// The generated template is completed with String.format, with the database user
				// name as its only argument.
				String script = String.format(queryTemplate, ds.getUserName());
				// execute catches its own SQLException, so a failing script only turns result
				// false; later scripts still run and the commit still happens.
				result &= execute(conn, script);
			}
			conn.commit();
		} catch (SQLException e) {
			if (null != conn) {
				try {
					conn.rollback();
				} catch (SQLException e1) {
					logger.error(e.getMessage(), e1);
				}
			}
			logger.error(e.getMessage(), e);
			return false;
		} finally {
			JDBCUtil.close(conn);
		}

		return result;
	}

	public boolean applyModelPrivileges(List<Model> models) {
		if (models == null || models.size() == 0) {
			return true;
		}

		if (!isExecutionPrivilegeAppliable()) {
			return true;
		}

		Connection conn = null;
		try {
			DataSource ds = cp.getTenantCmpUserDataSource(schemaName, userInfo.getUserCode());
			if (ds == null) {
				return false;
			}

			final String dbUserName = ds.getUserName();
			conn = cp.getSuperConnection();
			conn.setAutoCommit(false);
			long start = System.currentTimeMillis();
			String authorizeSql = "call GRANT_MODEL_EXECUTION_TIME(?,?,?)";
			CallableStatement stmt = conn.prepareCall(authorizeSql);
			for (final Model model : models) {
				// Super users are granted every model; other users get only procedure models and
				// the two models named below.
				if (userInfo.isSuperUser()) {
					// The one CallableStatement is reused, and all three parameters are set again
					// before every call.
					stmt.setString(1, dbUserName);
					stmt.setString(2, model.getPackageName());
					stmt.setString(3, model.getModelName());
					stmt.executeUpdate();
				} else if (model.getModelType().equals(ModelType.Procedure) 
						|| model.getModelName().equals("SALES_INSTALLMENT") 
						|| model.getModelName().equals("FinancialPeriod")){
					stmt.setString(1, dbUserName);
					stmt.setString(2, model.getPackageName());
					stmt.setString(3, model.getModelName());
					stmt.executeUpdate();
				}

			}
			stmt.close();
			// All grants commit together; an SQLException on any model rolls back the earlier ones
			// and returns false.
			conn.commit();
			long end = System.currentTimeMillis();
			logger.info("applyModelPrivileges for user " + userInfo.getUserCode() + " took :" + (end - start) + "ms");
			return true;
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
			if (null != conn) {
				try {
					conn.rollback();
				} catch (SQLException e1) {
					logger.error(e.getMessage(), e);
					return false;
				}
			}
			return false;
		} finally {
			JDBCUtil.close(conn);
		}
	}

	public boolean applyDefaultPrivileges() {
		if (!isExecutionPrivilegeAppliable()) {
			return true;
		}

		CallableStatement call = null;
		Connection conn = null;
		try {

			DataSource ds = cp.getTenantCmpUserDataSource(schemaName, userInfo.getUserCode());
			if (ds == null) {
				return false;
			}
			final String dbUserName = ds.getUserName();
			// Auto-commit is left as the connection provides it and no explicit commit follows,
			// unlike the other two methods.
			conn = cp.getSuperConnection();
			long start = System.currentTimeMillis();
			String designTimePrivilege = "call GRANT_DESIGN_TIME_PRIVILEGE(?,?)";
			call = conn.prepareCall(designTimePrivilege);
			call.setString(1, dbUserName);
			// The package passed is the company root package derived from the user's company name,
			// not a per-model package.
			call.setString(2, ContentPackageUtil.getCmpRootPkgName(userInfo.getCompanyName()));
			call.execute();
			long end = System.currentTimeMillis();
			logger.info("applyDefaultPrivileges for user " + userInfo.getUserCode() + " took :" + (end - start) + "ms");
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
			return false;
		} finally {
			JDBCUtil.close(call);
			JDBCUtil.close(conn);
		}

		return true;
	}

	/**
	 * Failures are logged and reported as false rather than thrown, so the caller keeps going
	 * through the remaining scripts.
	 */
	private boolean execute(Connection conn, String script) {
		PreparedStatement pst = null;
		try {
			pst = conn.prepareStatement(script);
			pst.execute();
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
			return false;
		} finally {
			JDBCUtil.close(pst);
		}
		return true;
	}

	private boolean isExecutionPrivilegeAppliable() {
		// Read again on every call instead of cached.
		return cp.getTenantCredentialStategy(schemaName) != DBCredentialStrategy.Instance_Level;
	}

}
