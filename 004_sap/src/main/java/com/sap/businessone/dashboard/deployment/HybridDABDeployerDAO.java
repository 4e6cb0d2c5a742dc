/*
 * Writes dashboard package content through stored procedures. init drops and recreates five
 * procedures from SQL scripts on the classpath, and the insert methods fill caller-prepared
 * statements for categories, dashboards, permissions, user queries and dashboard-query links. Each
 * insert clears earlier parameters first, so one statement can be reused for many rows, and logs
 * what it wrote. New dashboard entries and permission IDs come back through registered OUT
 * parameters.
 */
package com.sap.businessone.dashboard.deployment;

import com.sap.businessone.dbutil.DBUtility;
import com.sap.businessone.dbutil.SQLServerDBUtility;
import com.sap.businessone.log.Log;
import com.sap.businessone.log.LogFactory;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

public class HybridDABDeployerDAO {
	private static final Log logger = LogFactory.getLogger(HybridDABDeployerDAO.class);
	
	static final String OBJECT_CODE_OWPK = "1210000008";	
	static final String OBJECT_CODE_OQCN = "134";
	static final String OBJECT_CODE_OUQR = "160";
	static final String OBJECT_CODE_ODAB = "1210000007";

	public static final String SBO_B1A_DAB_ADD_PERM = "SBO_B1A_DAB_ADD_PERM";
	public static final String SBO_B1A_DAB_ADD_DAB 	= "SBO_B1A_DAB_ADD_DAB";
	public static final String SBO_B1A_DAB_ADD_QCN 	= "SBO_B1A_DAB_ADD_QCN";
	public static final String SBO_B1A_DAB_ADD_UQR 	= "SBO_B1A_DAB_ADD_UQR";
	public static final String SBO_B1A_DAB_UNINIT	= "SBO_B1A_DAB_UNINIT";
	
	/**
	 * init walks this array in order, so each procedure is created after the ones listed before
	 * it.
	 */
	protected static final String[] SP_NAMES = {SBO_B1A_DAB_ADD_PERM, SBO_B1A_DAB_ADD_DAB, SBO_B1A_DAB_ADD_QCN, SBO_B1A_DAB_ADD_UQR, SBO_B1A_DAB_UNINIT}; 

	/**
	 * Synchronized on the class so two callers cannot drop and recreate the same procedures at
	 * once; each name maps to a .sql script of the same name in this package, and an existing
	 * procedure is dropped first so the script's definition replaces it.
	 */
	public static synchronized void init(String targetHanaSchema){
		DBUtility dbUtility = new SQLServerDBUtility();
		for(String spName : SP_NAMES){
			boolean existed = dbUtility.isSPExists(targetHanaSchema, spName);
			String sqlFilePath = "/com/sap/businessone/dashboard/deployment/"+spName+".sql";
			if(existed){
				dbUtility.dropSP(targetHanaSchema, spName);
			}
			dbUtility.createDBObject(targetHanaSchema, sqlFilePath);
		}
	}
	
	/**
	 * Inputs in order are the category name, a permission mask of twenty N characters, source flag
	 * N and user sign 1, so the statement must take exactly these four parameters.
	 */
	public static void insertOQCN(CallableStatement insertCateogryStat, String catName) throws SQLException{
		final String PERM_MASK = "NNNNNNNNNNNNNNNNNNNN";
		final int USER_SIGN = 1;
		int ret=0;
		
		insertCateogryStat.clearParameters();
		insertCateogryStat.setString(1, catName);
		insertCateogryStat.setString(2, PERM_MASK);
		insertCateogryStat.setString(3, "N");
		insertCateogryStat.setInt(4, USER_SIGN);
		ret = insertCateogryStat.executeUpdate();
		
		String msg = String.format("Insert OQCN with category name [%s], permission Mask [%s], Source [%s], User Sign[%d], affectedRows [%d]"
				, catName, PERM_MASK, "N", USER_SIGN, ret);
		logger.info(msg);
	}

	/**
	 * Parameter 6 is registered as an INTEGER OUT value before execution and read afterwards as
	 * the new dashboard entry, which is returned; the update count is only logged.
	 */
	public static int insertODAB(CallableStatement insertDashboardStat, int packEntry, String code, String name, String note, String internalStatus) throws SQLException{
		int ret=0;
		
		insertDashboardStat.clearParameters();
		insertDashboardStat.setInt(1, packEntry);
		insertDashboardStat.setString(2, code);
		insertDashboardStat.setString(3, name);
		insertDashboardStat.setString(4, note);
		insertDashboardStat.setString(5, internalStatus);
		
		insertDashboardStat.registerOutParameter(6, Types.INTEGER);
		
		ret = insertDashboardStat.executeUpdate();

		int newDashboardEntry = insertDashboardStat.getInt(6);
		String msg = String.format("Insert ODAB with packEntry [%d], code [%s], name [%s], note[%s], status[%s], afftectedRows[%d]"
				, packEntry, code, name, note, internalStatus, ret);
		logger.info(msg);
		return newDashboardEntry;
	}
	
	/**
	 * Object type 1210000007 equals the numeric value of OBJECT_CODE_ODAB; the permission ID read
	 * from OUT parameter 4 after execute is returned.
	 */
	public static int insertCDPM(CallableStatement insertCDPMStat, String name, int objectKey) throws SQLException{
		final int OBJECT_TYPE = 1210000007;
		insertCDPMStat.clearParameters();
		insertCDPMStat.setString(1, name);
		insertCDPMStat.setInt(2, OBJECT_TYPE);
		insertCDPMStat.setInt(3, objectKey);
		insertCDPMStat.registerOutParameter(4, Types.INTEGER);
		insertCDPMStat.execute();

		int newPermID = insertCDPMStat.getInt(4);
		String msg = String.format("Insert CDPM with name [%s], objectType [%d], objectKey[%d], permID[%d]"
				, name , OBJECT_TYPE, objectKey, newPermID);
		logger.info(msg);

		return newPermID;
	}
	
	/**
	 * OUT parameter 4 is read into catID but only logged; the method returns nothing.
	 */
	public static void insertOUQR(CallableStatement insertQueryStat, String category, String queryName, String querySQL) throws SQLException{
		int ret=0;
		int catID=0;
		
		insertQueryStat.clearParameters();
		insertQueryStat.setString(1, category);
		insertQueryStat.setString(2, queryName);
		insertQueryStat.setString(3, querySQL);
		insertQueryStat.registerOutParameter(4, Types.INTEGER);
		
		ret = insertQueryStat.executeUpdate();
		catID = insertQueryStat.getInt(4);
		String msg = String.format("Insert OUQR with category [%s], catID [%d], queryName [%s], query [%s], Afftected Rows [%d]"
				, category, catID, queryName, querySQL, ret);
		logger.info(msg);
	}
	
	/**
	 * Plain prepared statement with four inputs; unlike the callable inserts it has no OUT value
	 * and only logs the affected row count.
	 */
	public static void insertDAB1(PreparedStatement insertDAB1Stat, int absEntry, String code, String queryName, String category) throws SQLException{
		int ret=0;
		
		insertDAB1Stat.clearParameters();
		insertDAB1Stat.setInt(1, absEntry);
		insertDAB1Stat.setString(2, code);
		insertDAB1Stat.setString(3, queryName);
		insertDAB1Stat.setString(4, category);
		
		ret = insertDAB1Stat.executeUpdate();
		String msg = String.format("Insert DAB1 with dashboard code %s, query name %s, category %s, afftected rows[%d]", code, queryName, category, ret);
		logger.info(msg);
	}

}
