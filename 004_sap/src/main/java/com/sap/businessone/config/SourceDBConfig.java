/*
 * Keeps a table of source database servers in the COMMON schema, one row per server with a numeric
 * ID, name, port, server type, user and password. Table creation and dropping and adding a server
 * each run under one static lock; the other reads and writes use a fresh JDBCTemplate per call,
 * with callbacks that turn each ResultSet row into a String map keyed by the SRCDB_CONFIG_COLUMN
 * names. The single-value getters all go through a getSrvInfo overload and treat an empty map as
 * no match. Deleting a server first asks CompanyConfig whether any companies still refer to its
 * ID. Two static helpers split a "name:port" string.
 */
package com.sap.businessone.config;

import com.sap.businessone.dbutil.DBUtility;
import com.sap.businessone.dbutil.HanaDBUtility;
import com.sap.businessone.jdbc.DataReceivedCallback;
import com.sap.businessone.jdbc.JDBCTemplate;
import com.sap.businessone.log.Log;
import com.sap.businessone.log.LogFactory;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SourceDBConfig {
	public static final String SCHEMA_NAME = "COMMON";
	public static final String TABLE_NAME = "SRCDB_CONFIG";
	private static final Log logger = LogFactory.getLogger(SourceDBConfig.class);
	/**
	 * The constant names serve both as the ResultSet column labels and as the keys of the maps
	 * that getSrvInfo returns, so renaming a constant changes both.
	 */
	public enum SRCDB_CONFIG_COLUMN {ID,NAME,PORT,TYPE,USER,PASSWD};
	/**
	 * Stored in the TYPE column as name() and read back with valueOf, so stored text that matches
	 * no constant makes valueOf throw IllegalArgumentException.
	 */
	public enum ServerType {MSSQL2008,MSSQL2012,MSSQL2014,MSSQL2016,MSSQL2017,MSSQL2019,HANADB};
	/**
	 * Static, so every instance shares it; only createTable, dropTable and addSrcDB hold it.
	 */
	private static final Object lockObj = new Object();
	
	private DBUtility utility = new HanaDBUtility();
	
	// Quotes a value as an SQL string literal, doubling embedded single quotes
	private String singleQuotaString(String inputString) {
		// String.valueOf turns a null argument into the text null, so null yields the literal
		// 'null' rather than SQL NULL; for example O'Brien becomes 'O''Brien'.
		return "'" + String.valueOf(inputString).replace("'", "''") + "'";
	}	

	public boolean createTable() {
		synchronized(lockObj) {
			// The DDL script is read from this classpath resource.
			return utility.createDBObject(SCHEMA_NAME, "/com/sap/businessone/config/create_source_db_table.sql");
		}
	}

	public boolean isTableExists() {
		return utility.isTableExists(SCHEMA_NAME, TABLE_NAME);
	}

	public boolean dropTable() {
		synchronized(lockObj) {
			return utility.dropTable(SCHEMA_NAME, TABLE_NAME);
		}
	}

	public boolean addSrcDB(String srvName, int port, ServerType srvType, String dbUser, String dbPasswd) {
		boolean bRet = false;
		synchronized(lockObj) {
			JDBCTemplate jdbcTemplate = new JDBCTemplate();
			// The new ID is the largest existing ID plus one, or 1 on an empty table because
			// ifnull maps the empty max to 0; IDs 1, 2 and 5 give 6. Without a GROUP BY the
			// aggregate SELECT yields exactly one row even when the table is empty, and the lock
			// keeps concurrent calls in this class from reading the same max.
			StringBuilder sqlBuilder = new StringBuilder("insert into "+SCHEMA_NAME + "." + TABLE_NAME +
					" select ifnull(max(\"ID\"), 0) + 1"+", ").append(singleQuotaString(srvName)).append(",").append(port)
					.append(",").append(singleQuotaString(srvType.name())).
					append(",").append(singleQuotaString(dbUser)).append(",").append(singleQuotaString(dbPasswd)).append(" from "+ SCHEMA_NAME + "." + TABLE_NAME);
			logger.info("Adding sql server " + srvName + ":" + port + " to table " + SCHEMA_NAME + "." + TABLE_NAME);
			int rows = jdbcTemplate.executeSQL(sqlBuilder.toString()); 
			        								
			// Exactly one inserted row counts as success; any other count returns false.
			if ( rows != 1) {
				logger.error("Failed to add sql server information to table " + SCHEMA_NAME + "." + TABLE_NAME);
			} else {
				bRet = true;
			}
		}
		return bRet;		
	}

	public boolean delSrcDB(String srvName, int port) {
		boolean bRet = false;
		// This can throw IllegalArgumentException when srvName has no backslash and is null or
		// empty, or port is not positive (see getSrvInfo(String, int)).
		int id = getSrvID(srvName, port);
		// getSrvID returns 0 when no row matches, and IDs from addSrcDB start at 1, so a value of
		// 0 or less means not found.
		if (id <= 0) {
			logger.error("Failed to delete sql server according to specified server name:"+srvName);
		} else { 
			bRet = delSrcDB(id);
		}
		return bRet;
	}
	
	public boolean delSrcDB(int id) {
		//check if there are any companies of the source server to be deleted still there
		boolean bRet = false;
		CompanyConfig compConfig = new CompanyConfig();
		List<Integer> compIDList = compConfig.getCompanyIDByServer(id);
		// A null or empty list lets the delete go ahead; any company still tied to the ID blocks
		// it.
		if (compIDList != null && compIDList.size() > 0) {
			logger.error("Failed to delete server #" + id + " , Please delete related companies of this server first");
		} else {
		    JDBCTemplate jdbcTemplate = new JDBCTemplate();
			String sql = "delete from "+SCHEMA_NAME + "." + TABLE_NAME +"  where ID=?";
			Object[] paramaters = {id};
			int rows = jdbcTemplate.executePreparedSQL(sql, paramaters);
			// An ID with no row deletes zero rows and so returns false.
			if ( rows != 1) {
				logger.error("Failed to delete sql server "+id+" to table " + SCHEMA_NAME + "." + TABLE_NAME);
			} else {
				bRet = true;
			}
		}

		return bRet;
	}

	public int getServerCount() {
		List<Integer> list = getServerIDList();
		// -1 separates a null list from an empty table, which gives 0.
		if (list == null) {
			return -1;
		} else {
			return list.size();
		}
	}

	public List<Integer> getServerIDList() {
		JDBCTemplate template = new JDBCTemplate();
		// No ORDER BY, so the ID order is whatever the database returns.
		List<Integer> idList = template.executeQuery(
				"SELECT ID FROM " + SCHEMA_NAME + "." + TABLE_NAME,
				new DataReceivedCallback<List<Integer>>() {
					@Override
					public List<Integer> received(ResultSet rs)throws SQLException {
						List<Integer> idList = new ArrayList<Integer>();
						while (rs.next()) {
							idList.add(rs.getInt(SRCDB_CONFIG_COLUMN.ID.name()));
						}
						return idList;
					}
				});
		return idList;
	}

	public Map<String, String> getSrvInfo(int ID) {
		JDBCTemplate jdbcTemplate = new JDBCTemplate();
		String sql = "select ID, NAME, PORT, TYPE, USER, PASSWD from "+SCHEMA_NAME + "." + TABLE_NAME +"  where ID=?";
		Object[] parameters = {ID};
		// Only the first row is read; no match yields an empty map rather than null, and ID and
		// PORT are stored as decimal strings.
		Map<String, String> srvInfo = jdbcTemplate.executePreparedQuery(sql, parameters, new DataReceivedCallback<Map<String, String>>(){
			@Override
			public Map<String, String> received(ResultSet rs) throws SQLException {
				Map<String, String> retMap = new HashMap<String, String>();
				if (rs.next()) {
					int id = rs.getInt(SRCDB_CONFIG_COLUMN.ID.name());
					String name = rs.getString(SRCDB_CONFIG_COLUMN.NAME.name());
					int port = rs.getInt(SRCDB_CONFIG_COLUMN.PORT.name());
					String type = rs.getString(SRCDB_CONFIG_COLUMN.TYPE.name());
					String user = rs.getString(SRCDB_CONFIG_COLUMN.USER.name());
					String password = rs.getString(SRCDB_CONFIG_COLUMN.PASSWD.name());
					retMap.put(SRCDB_CONFIG_COLUMN.ID.name(), String.valueOf(id));
					retMap.put(SRCDB_CONFIG_COLUMN.NAME.name(), name);
					retMap.put(SRCDB_CONFIG_COLUMN.PORT.name(), String.valueOf(port));
					retMap.put(SRCDB_CONFIG_COLUMN.TYPE.name(), type);
					retMap.put(SRCDB_CONFIG_COLUMN.USER.name(), user);
					retMap.put(SRCDB_CONFIG_COLUMN.PASSWD.name(), password);
				}
				return retMap;
				}			
		});		
		// The result is logged here but still returned unchanged, including an empty map.
		if (srvInfo == null || srvInfo.size() == 0) {
			logger.error("Failed to retrieve sql server "+ID+" to table " + SCHEMA_NAME + "." + TABLE_NAME);
		}
		return srvInfo;		
	}	
	
	public List<Map<String,String>> getSrvInfo() {
		JDBCTemplate jdbcTemplate = new JDBCTemplate();
		String sql = "select ID, NAME, PORT, TYPE, USER, PASSWD from "+SCHEMA_NAME + "." + TABLE_NAME;
		// Each row becomes its own map with the same keys as the single-row overloads; an empty
		// table gives an empty list.
		List<Map<String, String>> resultList = jdbcTemplate.executeQuery(sql,  
				new DataReceivedCallback<List<Map<String, String>>>() {
                     @Override
                     public List<Map<String, String>> received(ResultSet rs) throws SQLException {
                    	List<Map<String, String>> srvInfoList = new ArrayList<Map<String, String>>();
         				while (rs.next()) {
         					Map<String, String> srvInfo = new HashMap<String, String>();
         					int id = rs.getInt(SRCDB_CONFIG_COLUMN.ID.name());
         					String name = rs.getString(SRCDB_CONFIG_COLUMN.NAME.name());
        					int port = rs.getInt(SRCDB_CONFIG_COLUMN.PORT.name());
        					String type = rs.getString(SRCDB_CONFIG_COLUMN.TYPE.name());
        					String user = rs.getString(SRCDB_CONFIG_COLUMN.USER.name());
        					String password = rs.getString(SRCDB_CONFIG_COLUMN.PASSWD.name());
        					srvInfo.put(SRCDB_CONFIG_COLUMN.ID.name(), String.valueOf(id));
        					srvInfo.put(SRCDB_CONFIG_COLUMN.NAME.name(), name);
        					srvInfo.put(SRCDB_CONFIG_COLUMN.PORT.name(), String.valueOf(port));
        					srvInfo.put(SRCDB_CONFIG_COLUMN.TYPE.name(), type);
        					srvInfo.put(SRCDB_CONFIG_COLUMN.USER.name(), user);
        					srvInfo.put(SRCDB_CONFIG_COLUMN.PASSWD.name(), password);
         					srvInfoList.add(srvInfo);
         				}
         				return srvInfoList;
                    }
				});
		return resultList;
	}
	
	public Map<String,String> getSrvInfo(String instanceName) {
		// A name without a backslash is rejected, and a null name throws NullPointerException from
		// indexOf. The lookup then matches NAME alone, with no port condition.
		if (instanceName.indexOf("\\") < 0){
			throw new IllegalArgumentException("Illegal instance name");
		}
		
		JDBCTemplate jdbcTemplate = new JDBCTemplate();
		String sql = "select ID, NAME, PORT, TYPE, USER, PASSWD from "+SCHEMA_NAME + "." + TABLE_NAME +"  where NAME=?";
		Object[] parameters = {instanceName};
		Map<String, String> srvInfo = jdbcTemplate.executePreparedQuery(sql, parameters, new DataReceivedCallback<Map<String, String>>(){
			@Override
			public Map<String, String> received(ResultSet rs) throws SQLException {
				Map<String, String> retMap = new HashMap<String, String>();
				// If several rows share the name, only the first one the database returns is used.
				if (rs.next()) {
					int id = rs.getInt(SRCDB_CONFIG_COLUMN.ID.name());
					String name = rs.getString(SRCDB_CONFIG_COLUMN.NAME.name());
					int port = rs.getInt(SRCDB_CONFIG_COLUMN.PORT.name());
					String type = rs.getString(SRCDB_CONFIG_COLUMN.TYPE.name());
					String user = rs.getString(SRCDB_CONFIG_COLUMN.USER.name());
					String password = rs.getString(SRCDB_CONFIG_COLUMN.PASSWD.name());
					retMap.put(SRCDB_CONFIG_COLUMN.ID.name(), String.valueOf(id));
					retMap.put(SRCDB_CONFIG_COLUMN.NAME.name(), name);
					retMap.put(SRCDB_CONFIG_COLUMN.PORT.name(), String.valueOf(port));
					retMap.put(SRCDB_CONFIG_COLUMN.TYPE.name(), type);
					retMap.put(SRCDB_CONFIG_COLUMN.USER.name(), user);
					retMap.put(SRCDB_CONFIG_COLUMN.PASSWD.name(), password);
				}
				return retMap;
				}			
		});		
		if ( srvInfo.size() == 0) {
			logger.error("Failed to delete sql server " + instanceName + " from table "
					+ SCHEMA_NAME + "." + TABLE_NAME);
		}
		return srvInfo;			
	}
	
	public Map<String,String> getSrvInfo(String srvName, int port) {
		// A backslash in the name routes the call to the name-only lookup and ignores port.
		// Otherwise a non-empty name and a positive port are required; ("db01", 0) throws
		// IllegalArgumentException.
		if (srvName != null && srvName.indexOf("\\") >= 0) {
			return getSrvInfo(srvName);
		} else if (srvName != null && !srvName.equals("") && port > 0){
			JDBCTemplate jdbcTemplate = new JDBCTemplate();
			String sql = "select ID, NAME, PORT, TYPE, USER, PASSWD from "+SCHEMA_NAME + "." + TABLE_NAME +"  where NAME=? and PORT=?";
			Object[] parameters = {srvName, port};
			Map<String, String> srvInfo = jdbcTemplate.executePreparedQuery(sql, parameters, new DataReceivedCallback<Map<String, String>>(){
				@Override
				public Map<String, String> received(ResultSet rs) throws SQLException {
					Map<String, String> retMap = new HashMap<String, String>();
					if (rs.next()) {
						int id = rs.getInt(SRCDB_CONFIG_COLUMN.ID.name());
						String name = rs.getString(SRCDB_CONFIG_COLUMN.NAME.name());
						// This local port hides the method parameter, so the map holds the port
						// stored in the row.
						int port = rs.getInt(SRCDB_CONFIG_COLUMN.PORT.name());
						String type = rs.getString(SRCDB_CONFIG_COLUMN.TYPE.name());
						String user = rs.getString(SRCDB_CONFIG_COLUMN.USER.name());
						String password = rs.getString(SRCDB_CONFIG_COLUMN.PASSWD.name());
						retMap.put(SRCDB_CONFIG_COLUMN.ID.name(), String.valueOf(id));
						retMap.put(SRCDB_CONFIG_COLUMN.NAME.name(), name);
						retMap.put(SRCDB_CONFIG_COLUMN.PORT.name(), String.valueOf(port));
						retMap.put(SRCDB_CONFIG_COLUMN.TYPE.name(), type);
						retMap.put(SRCDB_CONFIG_COLUMN.USER.name(), user);
						retMap.put(SRCDB_CONFIG_COLUMN.PASSWD.name(), password);
					}
					return retMap;
					}			
			});		
			if ( srvInfo.size() == 0) {
				logger.error("Failed to delete sql server " + srvName + " to table " + SCHEMA_NAME + "." + TABLE_NAME);
			}
			return srvInfo;
		} else {
			String errMsg = String.format("Server Name %s or Port %d is invalid for the function getSrvInfo", srvName, port);
			throw new IllegalArgumentException(errMsg);
		}
	}	
	
	public String getSrvName(int ID) {
		String srvName = null;
		Map<String,String> srvInfo = getSrvInfo(ID);
		// Null when no row has this ID.
		if ( srvInfo.size() != 0 ) {
			srvName = srvInfo.get(SRCDB_CONFIG_COLUMN.NAME.name());
		}
		return srvName;
	}

	public int getSrvID(String srvName, int port) {
		int id = 0;
		Map<String,String> srvInfo = getSrvInfo(srvName, port);
		// 0 is returned when nothing matches, which delSrcDB(String, int) treats as not found.
		if (srvInfo.size() != 0) {
			// The ID was stored as a decimal string by the callback, so it parses back to the same
			// int.
			id = Integer.valueOf(srvInfo.get(SRCDB_CONFIG_COLUMN.ID.name()));
		}
		return id;
	}
	
	public int getSrvPort(int ID) {
		// -1 is the not-found value here, unlike getSrvID's 0.
		int port = -1;
		Map<String,String> srvInfo = getSrvInfo(ID);
		if (srvInfo.size() != 0) {
			port = Integer.valueOf(srvInfo.get(SRCDB_CONFIG_COLUMN.PORT.name()));
		}
		return port;
	}
	
	public ServerType getSrvType(String srvName, int port) {
		ServerType type = null;
		Map<String,String> srvInfo = getSrvInfo(srvName, port);
		if ( srvInfo.size() != 0 ) {
			// Null when nothing matches; stored text that names no ServerType constant throws
			// IllegalArgumentException.
			type = ServerType.valueOf(srvInfo.get(SRCDB_CONFIG_COLUMN.TYPE.name()));
		}
		return type;
	}
	
	public ServerType getSrvType(int ID) {
		ServerType type = null;
		Map<String,String> srvInfo = getSrvInfo(ID);
		if ( srvInfo.size() != 0 ) {
			// Same conversion as the name-and-port overload, but the lookup is by ID.
			type = ServerType.valueOf(srvInfo.get(SRCDB_CONFIG_COLUMN.TYPE.name()));
		}
		return type;
	}	
	
	public String getUser(String srvName, int port) {
		String user = null;
		Map<String,String> srvInfo = getSrvInfo(srvName, port);
		// Null when nothing matches, in both this and the ID overload.
		if ( srvInfo.size() != 0 ) {
			user = srvInfo.get(SRCDB_CONFIG_COLUMN.USER.name());
		}
		return user;
	}
	
	public String getUser(int ID) {
		String user = null;
		Map<String,String> srvInfo = getSrvInfo(ID);
		if ( srvInfo.size() != 0 ) {
			user = srvInfo.get(SRCDB_CONFIG_COLUMN.USER.name());
		}
		return user;
	}
	
	public boolean updateUserPassword(int ID, String user, String password) {
		boolean bRet = false;
		JDBCTemplate template = new JDBCTemplate();
		// The update matches on ID only, so an ID with no row updates zero rows and returns false.
		String sql = "UPDATE "+SCHEMA_NAME + "." + TABLE_NAME +" SET USER=? , PASSWD=? WHERE ID=?";
		Object[] parameters = {user, password, ID};			
		// User and password are passed as bound parameters here, not quoted into the SQL text as
		// in addSrcDB.
		int rows = template.executePreparedSQL(sql, parameters); 
		if(rows != 1){
			logger.error("Failed to update the SQLServer user and password");
		} else {
			bRet = true;
		}
		return bRet;
	}
	
	public String getPasswd(String srvName, int port) {
		String password = null;
		Map<String,String> srvInfo = getSrvInfo(srvName, port);
		if ( srvInfo.size() != 0 ) {
			// Returns the PASSWD column as stored, or null when no row matches.
			password = srvInfo.get(SRCDB_CONFIG_COLUMN.PASSWD.name());
		}
		return password;
	}
	
	public String getPasswd(int ID) {
		String password = null;
		Map<String,String> srvInfo = getSrvInfo(ID);
		if ( srvInfo.size() != 0 ) {
			password = srvInfo.get(SRCDB_CONFIG_COLUMN.PASSWD.name());
		}
		return password;
	}	
	
	//The method is used to parse the full qualified server name to get the server name
	public static String getServerName(String fullQualifiedName) {
		// The greedy first group makes the split fall at the last colon followed by digits:
		// "host:1433" gives "host" and "a:b:1433" gives "a:b". Because find() is used,
		// "host:1433x" also gives "host"; a string with no colon and digits is returned whole.
		Pattern pattern = Pattern.compile("(.*)(:)(\\d+)");
		Matcher matcher = pattern.matcher(fullQualifiedName);
		boolean found = matcher.find();
		String shortServerName = null;
		if(found) {
			shortServerName = matcher.group(1);
		} else {
			shortServerName = fullQualifiedName;
		}
		return shortServerName;
	}
	
	//The method is used to parse the full qualified server name to get the port
	public static int getServerPort(String fullQualifiedName) {
		Pattern pattern = Pattern.compile("(.*)(:)(\\d+)");
		Matcher matcher = pattern.matcher(fullQualifiedName);
		boolean found = matcher.find();
		int port = -1;
		if(found) {
			// Uses the same pattern as getServerName, so "host:1433" gives 1433. A digit run too
			// large for an int, such as "h:99999999999", makes Integer.valueOf throw
			// NumberFormatException.
			port = Integer.valueOf(matcher.group(3));
		} else {
			// -1 is returned when no colon followed by digits is found.
			port = -1;
		}
		return port;
	}
}
