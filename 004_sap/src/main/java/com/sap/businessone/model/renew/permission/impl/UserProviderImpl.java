/*
 * Reads a tenant's users and stored model permissions over a tenant connection for the given
 * schema. The three user queries share one row-to-ModelUserInfo mapping that stamps each user with
 * the schema as company name, which PermissionWorker later uses as its schema.
 * getExistedModelPermission rebuilds saved per-view permissions for one document entry so they can
 * be reapplied. Every method logs an SQLException and returns null, and always closes its
 * connection, statement and result set.
 */
package com.sap.businessone.model.renew.permission.impl;

import com.sap.businessone.jdbc.JDBCUtil;
import com.sap.businessone.log.Log;
import com.sap.businessone.log.LogFactory;
import com.sap.businessone.model.renew.connection.ConnectionProvider;
import com.sap.businessone.model.renew.permission.B1UserProvider;
import com.sap.businessone.model.renew.permission.ModelPermission;
import com.sap.businessone.model.renew.permission.ModelUserInfo;
import com.sap.businessone.model.renew.permission.PermissionType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserProviderImpl implements B1UserProvider {

	private final static Log logger = LogFactory.getLogger(UserProviderImpl.class);

	private ConnectionProvider cp;

	private String schemaName;

	public UserProviderImpl(ConnectionProvider cp, String schemaName) {
		this.cp = cp;
		this.schemaName = schemaName;
	}

	@Override
	public ModelUserInfo getUserById(int userId) {
		// Returns null both when no row matches the id and when the query fails.
		String query = "SELECT USERID, USER_CODE, U_NAME,SUPERUSER FROM OUSR WHERE USERID=?";
		Connection conn = null;
		PreparedStatement pst = null;
		ResultSet rs = null;

		ModelUserInfo userInfo = null;
		try {
			conn = cp.getTenantConnection(schemaName);
			pst = conn.prepareStatement(query);
			pst.setInt(1, userId);

			rs = pst.executeQuery();
			if (rs.next()) {
				userInfo = new ModelUserInfo();
				int id = rs.getInt("USERID");
				String userCode = rs.getString("USER_CODE");
				String userName = rs.getString("U_NAME");
				// SUPERUSER counts as true for "Y" in any letter case; anything else is false.
				boolean isSuperUser = rs.getString("SUPERUSER").equalsIgnoreCase("Y");

				userInfo.setUserId(id);
				userInfo.setUserCode(userCode);
				userInfo.setUserName(userName);
				userInfo.setCompanyName(schemaName);
				userInfo.setSuperUser(isSuperUser);
			}
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
			return null;
		} finally {
			JDBCUtil.close(conn, pst, rs);
		}

		return userInfo;
	}

	@Override
	public List<ModelUserInfo> getCompanyUsers() {
		// No filter: every row in OUSR, super users included. An empty table yields an empty list,
		// not null.
		String query = "SELECT USERID, USER_CODE, U_NAME,SUPERUSER FROM OUSR";
		Connection conn = null;
		PreparedStatement pst = null;
		ResultSet rs = null;

		List<ModelUserInfo> users = new ArrayList<>();
		try {
			conn = cp.getTenantConnection(schemaName);
			pst = conn.prepareStatement(query);
			rs = pst.executeQuery();
			while (rs.next()) {
				ModelUserInfo userInfo = new ModelUserInfo();
				int id = rs.getInt("USERID");
				String userCode = rs.getString("USER_CODE");
				String userName = rs.getString("U_NAME");
				boolean isSuperUser = rs.getString("SUPERUSER").equalsIgnoreCase("Y");

				userInfo.setUserId(id);
				userInfo.setUserCode(userCode);
				userInfo.setUserName(userName);
				userInfo.setCompanyName(schemaName);
				userInfo.setSuperUser(isSuperUser);
				users.add(userInfo);
			}
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
			return null;
		} finally {
			JDBCUtil.close(conn, pst, rs);
		}

		return users;
	}

	@Override
	public List<ModelUserInfo> getSuperUsers() {
		// Same mapping as getCompanyUsers, restricted in SQL to rows whose SUPERUSER is 'Y'.
		String query = "SELECT USERID, USER_CODE, U_NAME,SUPERUSER FROM OUSR WHERE SUPERUSER='Y'";
		Connection conn = null;
		PreparedStatement pst = null;
		ResultSet rs = null;

		List<ModelUserInfo> users = new ArrayList<>();
		try {
			conn = cp.getTenantConnection(schemaName);
			pst = conn.prepareStatement(query);

			rs = pst.executeQuery();
			while (rs.next()) {
				ModelUserInfo userInfo = new ModelUserInfo();
				int id = rs.getInt("USERID");
				String userCode = rs.getString("USER_CODE");
				String userName = rs.getString("U_NAME");
				boolean isSuperUser = rs.getString("SUPERUSER").equalsIgnoreCase("Y");

				userInfo.setUserId(id);
				userInfo.setUserCode(userCode);
				userInfo.setUserName(userName);
				userInfo.setCompanyName(schemaName);
				userInfo.setSuperUser(isSuperUser);
				users.add(userInfo);
			}
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
			return null;
		} finally {
			JDBCUtil.close(conn, pst, rs);
		}

		return users;
	}

	@Override
	public Map<ModelUserInfo, List<ModelPermission>> getExistedModelPermission(String absEntry) {
		// Null here tells the permission service there is nothing to apply.
		if (absEntry == null || "".equals(absEntry)) {
			return null;
		}
		// Selects user permission rows whose CDPM ObjectKey names a view listed in HMM1 under the
		// given DocEntry. The subquery takes ObjectKey's text before the first comma as DocEntry
		// and the text after the second comma as the view name.
		String query = "SELECT ou.\"USERID\",ou.\"USER_CODE\",ou.\"U_NAME\",ou.\"SUPERUSER\",u.\"Permission\", p.\"ObjectKey\""
				+ " FROM USR3 u inner join CDPM p on u.\"PermId\"=TO_NVARCHAR(p.\"PermId\") AND p.\"ObjectType\"=1740000001 inner join OUSR ou on u.\"UserLink\"=ou.\"USERID\""
				+ " WHERE p.\"PermId\" in (SELECT P.\"PermId\"" +
				" FROM (SELECT \"PermId\",SUBSTR_AFTER(SUBSTR_AFTER(\"ObjectKey\",','),',') AS \"ViewName\", CAST(SUBSTR_BEFORE(\"ObjectKey\",',') AS INTEGER) AS \"DocEntry\" " +
				"FROM CDPM where \"ObjectType\"='1740000001') AS P" +
				" WHERE EXISTS (" +
				"SELECT \"LineNum\"" +
				" FROM HMM1 M" +
				" WHERE P.\"ViewName\"=M.\"ViewName\" AND M.\"DocEntry\"=p.\"DocEntry\" AND M.\"DocEntry\"=?))";

		Connection conn = null;
		PreparedStatement pst = null;
		ResultSet rs = null;
		Map<ModelUserInfo, List<ModelPermission>> userPermissions = new HashMap<>();
		try {
			conn = cp.getTenantConnection(schemaName);
			pst = conn.prepareStatement(query);
			// absEntry must be numeric; parseInt throws NumberFormatException, which is not caught
			// here and reaches the caller.
			pst.setInt(1, Integer.parseInt(absEntry));
			rs = pst.executeQuery();
			while (rs.next()) {
				String objectKey = rs.getString("ObjectKey");
				String[] keys = objectKey.split(",");
				// Rows whose ObjectKey does not split into exactly three comma-separated parts are
				// skipped.
				if (keys.length != 3) {
					continue;
				}

				int userId = rs.getInt("USERID");
				String userCode = rs.getString("USER_CODE");
				String userName = rs.getString("U_NAME");
				boolean isSuper = rs.getString("SUPERUSER").equalsIgnoreCase("Y");
				String permission = rs.getString("Permission");

				// F, R and N map to full, read-only and no permission; any other letter leaves a
				// null type on the permission.
				PermissionType type = PermissionType.valueOfStr(permission);
				// A new user object is built per row, so rows for the same user merge in the map
				// only through ModelUserInfo's equals and hashCode.
				ModelUserInfo userInfo = new ModelUserInfo();
				userInfo.setCompanyName(schemaName);
				userInfo.setUserId(userId);
				userInfo.setUserCode(userCode);
				userInfo.setUserName(userName);
				userInfo.setSuperUser(isSuper);

				ModelPermission perm = new ModelPermission();
				perm.setCompanyName(schemaName);
				perm.setPermission(type);
				perm.setUserInfo(userInfo);
				String viewName = keys[2];
				String[] tokens = viewName.split("/");
				// For ObjectKey "12,x,SALES/OrderView" the third part splits into module SALES and
				// view OrderView. With no slash, or more than one, the whole part becomes the view
				// name and the module stays unset.
				if (tokens.length == 2) {
					perm.setModuleName(tokens[0]);
					perm.setViewName(tokens[1]);
				}else{
					perm.setViewName(viewName);
				}
				// Appends to the user's list, creating it on first sight, so each user key maps to
				// all of its kept rows in result order.
				List<ModelPermission> modelPermissions = userPermissions.get(userInfo);
				if (modelPermissions == null) {
					modelPermissions = new ArrayList<>();
					modelPermissions.add(perm);
					userPermissions.put(userInfo, modelPermissions);
				} else {
					modelPermissions.add(perm);
				}
			}
			return userPermissions;
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
			return null;
		} finally {
			JDBCUtil.close(conn, pst, rs);
		}
	}
}
