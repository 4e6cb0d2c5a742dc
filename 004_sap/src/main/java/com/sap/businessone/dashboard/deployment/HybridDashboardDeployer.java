/*
 * Redeploys a dashboard package into the target schema and carries user permissions over to the
 * new dashboard records. materializeB1Table first records each dashboard's current permission ID
 * and then runs the SBO_B1A_DAB_UNINIT procedure for this package entry. It then unzips the
 * package, writes the archive and its version into OWPK, and inserts category, dashboard,
 * permission, query and link rows for each dashboard. Finally clearUSR3 deletes USR3 rows for
 * dashboards that are gone and moves the rest to the new permission IDs. The targetSchema and
 * absEntry passed to the constructor pick the schema and the OWPK row that every statement works
 * on.
 */
package com.sap.businessone.dashboard.deployment;

import com.sap.businessone.content.ContentCategory;
import com.sap.businessone.content.ContentException;
import com.sap.businessone.dataconnection.DataSourceManager;
import com.sap.businessone.jdbc.JDBCTemplate;
import com.sap.businessone.jdbc.JDBCUtil;
import com.sap.businessone.log.Log;
import com.sap.businessone.log.LogFactory;
import com.sap.businessone.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HybridDashboardDeployer extends AbstractDashboardDeployer {
	private static final Log logger = LogFactory
			.getLogger(HybridDashboardDeployer.class);

	/**
	 * The four parameters are the package AbsEntry, the dashboard code, the query name and the
	 * category name; if any join finds no match, the INSERT ... SELECT adds zero rows instead of
	 * failing.
	 */
	private static final String INSERT_DAB1_TEMPLATE = "INSERT INTO DAB1(DsbEntry, QryCtgry, QryName)"
			+ " select d.AbsEntry, u.QCategory, u.QName from ODAB d "
			+ " INNER JOIN OWPK P on d.PackEntry = p.AbsEntry AND p.AbsEntry = ? AND d.DashbdCode=? "
			+ " INNER JOIN OUQR u on u.QName=? "
			+ " INNER JOIN OQCN c on u.QCategory = c.CategoryId and c.CatName=? ";

	/**
	 * Returns each permission of the package's dashboards, keyed as package code + '_' + dashboard
	 * code, the same key materializeB1Table builds for the new permissions so clearUSR3 can match
	 * old and new.
	 */
	private static final String RESERVE_PERM_TEMPLATE = "SELECT P.PermId, W.PackagCode + '_' + D.DashbdCode from CDPM P "
			+ " INNER JOIN ODAB D "
			+ " ON P.ObjectKey = D.AbsEntry AND P.ObjectType = N'1210000007' "
			+ " INNER JOIN OWPK W "
			+ " ON W.AbsEntry = ? AND D.PackEntry = W.AbsEntry";

	private static final String REMOVE_USR3_TEMPLATE = "DELETE FROM USR3 WHERE PermId = ?";
	private static final String UPDATE_USR3_TEMPLATE = "UPDATE USR3 SET PermId=? WHERE PermId = ?";

	public HybridDashboardDeployer(String targetSchema, int absEntry) {
		super(targetSchema, absEntry);
		// Sets up the static DAO with the schema before any of its insert helpers are called.
		HybridDABDeployerDAO.init(targetSchema);
	}

	@Override
	public void clearB1Table() throws ContentException {
		Connection conn = null;
		CallableStatement stmt = null;
		try {
			logger.info("Call the sp SBO_B1A_DAB_UNINIT to clear ODAB, DAB1, OQCN, OUQR...");
			conn = DataSourceManager.getSrcDBConnection(targetSchema);
			String sql = "{ call %s (?)}";
			sql = String.format(sql, "SBO_B1A_DAB_UNINIT");
			stmt = conn.prepareCall(sql);
			// The procedure's only argument is the package entry.
			stmt.setInt(1, absEntry);
			stmt.execute();
		} catch (SQLException e) {
			logger.error(e.getMessage());
			throw new ContentException(ContentCategory.DASHBOARD, e);
		} finally {
			JDBCUtil.close(conn, stmt);
		}
	}

	/**
	 * Streams the local package archive into OWPK.Content and stamps the given version and the
	 * current time. It uses the SQL Server connection rather than the source connection used
	 * elsewhere.
	 */
	private void updatePackageBinary(String updatedVersion)
			throws ContentException {
		String localPackage = getSourcePackageName(targetSchema);

		String sql = " UPDATE OWPK SET Content=?, Version=?, CreateDate=? WHERE (AbsEntry = "
				+ absEntry + ")";
		Connection conn = null;
		PreparedStatement stmt = null;

		FileInputStream fis = null;

		try {
			conn = DataSourceManager.getSQLServerConnection(targetSchema);
			stmt = conn.prepareStatement(sql);

			File localPackageFile = new File(localPackage);
			fis = new FileInputStream(localPackageFile);

			// The long-length overload streams the whole file without loading it into memory.
			stmt.setBinaryStream(1, fis, localPackageFile.length());
			stmt.setString(2, updatedVersion);
			stmt.setTimestamp(3, new Timestamp(Calendar.getInstance().getTimeInMillis()));

			stmt.executeUpdate();
		} catch (SQLException e) {
			logger.error(e.getMessage());
			throw new ContentException(ContentCategory.DASHBOARD, e);
		} catch (IOException e) {
			logger.error(e.getMessage());
			throw new ContentException(ContentCategory.DASHBOARD, e);
		} finally {
			JDBCUtil.close(conn, stmt);
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Builds the old-permission map used by clearUSR3. If two rows share a key, the later PermId
	 * overwrites the earlier one; with no dashboards the map is empty.
	 */
	private Map<String, Integer> getDashboardPermissions()
			throws ContentException {
		Connection conn = null;
		Map<String, Integer> perms = new HashMap<String, Integer>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = DataSourceManager.getSrcDBConnection(targetSchema);
			ps = conn
					.prepareStatement(RESERVE_PERM_TEMPLATE);
			ps.setInt(1, absEntry);

			rs = ps.executeQuery();

			while (rs.next()) {
				int permId = rs.getInt(1);
				String dashboardName = rs.getString(2);

				perms.put(dashboardName, permId);
			}
		} catch (SQLException e) {
			throw new ContentException(ContentCategory.DASHBOARD, e);
		} finally {
			JDBCUtil.close(conn, ps, rs);
		}

		return perms;
	}

	@Override
	public void materializeB1Table() throws ContentException {
		// Taken before clearB1Table runs, so it records the permission IDs as they were before the
		// reset.
		Map<String, Integer> originalPerms = getDashboardPermissions();
		Map<String, Integer> newPerms = new HashMap<String, Integer>();

		clearB1Table();

		String zipFile = getSourcePackageName(targetSchema);
		File tmpZipFile = new File(zipFile);
		try {
			// DashboardPackage is built afterwards from the same schema and entry, so extraction
			// must finish first.
			FileUtil.unzip(tmpZipFile,
					DashboardPackage.getPackageDestDir(targetSchema, absEntry));
		} catch (IOException e) {
			String errMsg = "Failed to extract the dashboard zip file to the path :"
					+ DashboardPackage.getPackageDestDir(targetSchema, absEntry);

			logger.error(errMsg);

			throw new ContentException(ContentCategory.DASHBOARD, e);
		}

		DashboardPackage dashboardPackage = new DashboardPackage(targetSchema,
				absEntry);

		String packageCode = dashboardPackage.getPacakgeCode();

		// update the entry with SQL server
		updatePackageBinary(dashboardPackage.getVersion());

		Connection conn = null;
		CallableStatement insertCateogryStat = null;
		CallableStatement insertDashboardStat = null;
		CallableStatement insertQueryStat = null;
		PreparedStatement insertDAB1Stat = null;
		CallableStatement insertCDPMStat = null;

		try {
			conn = DataSourceManager.getSrcDBConnection(targetSchema);
			// With auto-commit off, each dashboard's header rows and then its query rows commit as
			// separate groups.
			conn.setAutoCommit(false);
			
			insertCateogryStat = conn.prepareCall("{call "
					+ "SBO_B1A_DAB_ADD_QCN" + "(?, ?, ?, ?)}");
			insertDashboardStat = conn.prepareCall("{call "
					+ "SBO_B1A_DAB_ADD_DAB" + "(?, ?, ?, ?, ?, ?)}");
			insertQueryStat = conn.prepareCall("{call "
					+ "SBO_B1A_DAB_ADD_UQR" + "(?, ?, ?, ?)}");
									
			insertDAB1Stat = conn
					.prepareStatement(INSERT_DAB1_TEMPLATE);
			
			insertCDPMStat = conn.prepareCall("{call "
					+ "SBO_B1A_DAB_ADD_PERM" + "(?, ?, ?, ?)}");

			List<DashboardMetaInfo> dashboardMetaInfoList = dashboardPackage
					.getDashboardMetaInfoList();

			for (DashboardMetaInfo dashboardMetaInfo : dashboardMetaInfoList) {
				String code = dashboardMetaInfo.getCode();
				// For package code "PK" and dashboard code "D1" this gives "PK_D1_QUERY". The same
				// string names the OQCN category, tags the OUQR queries and is matched on CatName
				// in the DAB1 insert.
				String category = dashboardPackage.getPacakgeCode() + "_"
						+ code + "_QUERY";
				
				HybridDABDeployerDAO.insertOQCN(insertCateogryStat, category);

				String name = dashboardMetaInfo.getName();
				String note = dashboardMetaInfo.getNote();

				DashboardMetaInfo.DashboardStatus status = dashboardMetaInfo.getStatus();

				// The returned value is the new dashboard AbsEntry, which the permission row is
				// attached to.
				int newDashboardEntry = HybridDABDeployerDAO.insertODAB(insertDashboardStat, absEntry, code,
						name, note, status.getInternalStatus());
				
				int newPermID = HybridDABDeployerDAO.insertCDPM(insertCDPMStat, name, newDashboardEntry);
				
	    		// Same key format as RESERVE_PERM_TEMPLATE produces, so old and new permissions
	    		// for one dashboard share a key.
	    		String dashboardID = packageCode + "_" + code;
	    		
	    		newPerms.put(dashboardID, newPermID);

				// Commits the category, dashboard and permission rows before the query loop, so a
				// later failure cannot roll them back.
				conn.commit();
				
				List<DashboardQuery> queryList = dashboardMetaInfo
						.getQueryList();

				for (DashboardQuery query : queryList) {
					String queryName = query.getName();
					String querySQL = query.getSql();
					
					logger.info(String.format("[%s]=[%s]", queryName, querySQL));
										
					HybridDABDeployerDAO.insertOUQR(insertQueryStat, category, queryName, querySQL);

					// The DAB1 insert selects the query from OUQR, so it must follow insertOUQR
					// for the same name.
					HybridDABDeployerDAO.insertDAB1(insertDAB1Stat, absEntry, code, queryName, category);
				}
				conn.commit();
			}
			// Runs only after every dashboard is inserted, so newPerms is complete when obsolete
			// and retained permissions are worked out.
			clearUSR3(conn, originalPerms, newPerms);
			conn.commit();
		} catch (SQLException e) {
			// Undoes only work since the last commit; dashboards already committed stay in place.
			JDBCUtil.rollback(conn);
			throw new ContentException(ContentCategory.DASHBOARD, e);
		} finally {
			JDBCUtil.close(insertCateogryStat);
			JDBCUtil.close(insertDashboardStat);
			JDBCUtil.close(insertQueryStat);
			JDBCUtil.close(insertDAB1Stat);
			JDBCUtil.close(insertCDPMStat);
			JDBCUtil.close(conn);
		}
	}

	/**
	 * Deletes every USR3 row for one permission ID. It returns false only when the template
	 * reports -1, and the ID is bound as a string.
	 */
	private boolean clearObsoletePerm(Connection conn, int permID) {
		JDBCTemplate template = new JDBCTemplate(conn);

		Object[] parameters = { String.valueOf(permID) };
		int ret = template.executePreparedSQL(REMOVE_USR3_TEMPLATE, parameters);
		if (ret == -1) {
			logger.error(String.format(
					"Failed to call the statement [%s], Permission Id [%d]", REMOVE_USR3_TEMPLATE,
					permID));

			return false;
		}

		logger.info(String.format(
				"call the statement [%s], Permission Id [%d], [%d] rows are deleted", REMOVE_USR3_TEMPLATE,
				permID, ret));

		return true;
	}

	/**
	 * Moves USR3 rows from the old permission ID to the new one; equal IDs need no statement.
	 */
	private boolean updateRetainedPerm(Connection conn, int oldPerm, int newPerm) {
		if (oldPerm == newPerm) {
			logger.info(String.format(
					"Dashboard permission [%d] is not changed", oldPerm));

			return true;
		}

		JDBCTemplate template = new JDBCTemplate(conn);

		Object[] parameters = { String.valueOf(newPerm),
				String.valueOf(oldPerm) };
		int ret = template.executePreparedSQL(UPDATE_USR3_TEMPLATE, parameters);

		if (ret == -1) {
			logger.error(String.format(
					"Failed to call the statement [%s], New Permission[%d], Old Permission [%d]",
					UPDATE_USR3_TEMPLATE, newPerm, oldPerm));

			return false;
		}

		logger.info(String
				.format("call the statement [%s], New Permission[%d], Old Permission [%d], [%d] rows are updated",
						UPDATE_USR3_TEMPLATE, newPerm, oldPerm, ret));

		return true;
	}

	private void clearUSR3(Connection conn,
			Map<String, Integer> originalPerms, Map<String, Integer> newPermission) throws SQLException {

		Set<String> orgDABSet = originalPerms.keySet();
		Set<String> newDABSet = newPermission.keySet();

		// Copies are needed because removeAll and retainAll on the keySet views would remove
		// entries from the maps themselves.
		Set<String> obsoleteSet = new HashSet<String>(orgDABSet);
		Set<String> retainedSet = new HashSet<String>(orgDABSet);

		// Example: old keys {PK_A, PK_B} and new keys {PK_B, PK_C} give obsolete {PK_A}, whose
		// USR3 rows are deleted, and retained {PK_B}, which is remapped; PK_C had no old rows and
		// is left alone.
		obsoleteSet.removeAll(newDABSet);
		retainedSet.retainAll(newDABSet);

		Iterator<String> iter = obsoleteSet.iterator();
		while (iter.hasNext()) {
			String dabName = iter.next();
			// The key comes from originalPerms' own key set, so get returns a value and unboxing
			// does not meet null.
			int origPerm = originalPerms.get(dabName);
			clearObsoletePerm(conn, origPerm);
		}

		iter = retainedSet.iterator();
		while (iter.hasNext()) {
			String dabName = iter.next();
			int origPerm = originalPerms.get(dabName);
			// Every retained key is also in newPermission, because retainAll kept only shared
			// keys.
			int newPerm = newPermission.get(dabName);

			updateRetainedPerm(conn, origPerm, newPerm);
		}
	}
}
