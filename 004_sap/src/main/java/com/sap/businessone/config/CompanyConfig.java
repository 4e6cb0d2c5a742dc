package com.sap.businessone.config;

import com.sap.businessone.dataconnection.DataSourceManager;
import com.sap.businessone.dbutil.DBUtility;
import com.sap.businessone.dbutil.HanaDBUtility;
import com.sap.businessone.jdbc.DataReceivedCallback;
import com.sap.businessone.jdbc.JDBCTemplate;
import com.sap.businessone.jdbc.JDBCUtil;
import com.sap.businessone.log.Log;
import com.sap.businessone.log.LogFactory;
import com.sap.businessone.util.StringUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CompanyConfig {
	private static final Log logger=LogFactory.getLogger(CompanyConfig.class);
	private final String SCHEMA_NAME="COMMON";
	private final String TABLE_NAME="COMP_CONFIG";
	private DBUtility utility = new HanaDBUtility();
	/**
	 * Each constant's name() is both the column label read from result sets and the key of the
	 * returned maps. Renaming a constant changes both. The default values are used only when
	 * addCompany inserts a new row.
	 */
	public enum COMP_CONFIG_COLUMN{
		ID("0"),
		SID("0"),
		SCHEMANAME(""),
		COMPANYNAME(""),
		STATUS(CompanyStatus.NOT_STARTED.name()),
		SN_VERSION("0"),
		REPCONFIG("INTERVAL:1000:0"),
		REPSTATUS("s"),
		ALERT("N");
		String defaultValue;
		COMP_CONFIG_COLUMN(String value){
			this.defaultValue=value;
		}
		 String getDefaultValue(){
			return this.defaultValue;
		}
	}
	/**
	 * Create COMP_CONFIG table in schema COMMON
	 */
	public boolean createTable(){
		return utility.createDBObject(SCHEMA_NAME, "/com/sap/businessone/config/create_company_config_table.sql");
	}

	/**
	 * The return value indicates result of finding table COMMON.COMP_CONFIG from HANA
	 */
	public boolean isTableExists(){
		return utility.isTableExists(SCHEMA_NAME, TABLE_NAME);
	}
	
	/**
	 * Drop COMMON.COMP_CONFIG table 
	 */
	public boolean dropTable(){
		return utility.dropTable(SCHEMA_NAME, TABLE_NAME);
	}
	
	private String checkTargetSchemaName(String companyName){
		JDBCTemplate template=new JDBCTemplate();
		String sql="SELECT SCHEMANAME FROM " +
			SCHEMA_NAME +
			"." +
			TABLE_NAME +
			" WHERE SCHEMANAME like ?";
		// LIKE with a trailing % also matches longer names that are not candidates (ACMEX for
		// ACME). Those extra matches only enlarge the set, and the free-candidate rule above still
		// holds.
		Object[] parameters={companyName+"%"};
		logger.info(String.format("SQL Statement: [%s], CompanyName: [%s]", sql, companyName));
		String schemaName=null;
		Set<String > schemaNameSet=null;
		schemaNameSet=template.executePreparedQuery(sql, parameters, new DataReceivedCallback<Set<String >>() {
			@Override
			public Set<String> received(ResultSet rs) throws SQLException {
				Set<String> resultSet=new HashSet<String>();
				while(rs.next()){
					resultSet.add(rs.getString(1));
				}
				logger.info("Schema Name Set: "+resultSet);
				return resultSet;
			}
		});
		// No row starts with the company name, so the bare name is free.
		if(schemaNameSet==null||schemaNameSet.size()==0){
			schemaName=companyName;
		}else{
			// Candidates are tried in order: the bare company name, then the name with 1, 2, 3 and
			// so on appended. For example, with {"ACME","ACME1"} found, the loop rejects ACME and
			// ACME1, leaves i at 2 and the name ACME2 is chosen below.
			int i=0;
			for(i=0;i<schemaNameSet.size();i++){
				if(i==0){
					schemaName=companyName;
				}else{
					schemaName=companyName+i;
				}
				if(!schemaNameSet.contains(schemaName)){
					logger.info(String.format("schema name [%s] is not used in the HANA, it will be used as target schema name for company[%s]",
							schemaName, companyName));
					break;
				}else{
					logger.info(String.format("schema name [%s] is already used in the HANA, skip to the next one", schemaName));
				}
			}
			// If the loop runs out, every candidate from the bare name up to suffix size-1 is
			// taken. Together they fill the whole set, so the name with suffix size cannot be in
			// it. There are size+1 candidates and size used names, so some candidate is always
			// free.
			if(i==schemaNameSet.size()){
				schemaName=companyName+schemaNameSet.size();
				logger.info(String.format("schema name [%s] is not used in the HANA, it will be used as target schema name for company [%s]",
						schemaName, companyName));
			}
		}
		return schemaName;
	}

	/**
	 * Double single quotes so the value can be placed inside a SQL string literal
	 */
	private static String escapeSqlLiteral(String value){
		return value==null?null:value.replace("'", "''");
	}
	
	/**
	 * Add a new company to configuration database
	 * @param sid: Server ID from configuration database
	 * @param companyName: Company name
	 * @return schema name, or null if the server can't be found or the insert fails
	 */
	public String addCompany(int sid,String companyName){
		Connection conn=null;
		// Delegates with no connection given, so the JDBCTemplate is built from a null connection.
		return addCompany(sid, companyName,conn);
	}
	
	public String addCompany(int sid,String companyName,Connection conn){
		JDBCTemplate template=new JDBCTemplate(conn);
		String schemaName=null;
		SourceDBConfig srvConfig=new SourceDBConfig();
		Map<String,String > srvInfo=srvConfig.getSrvInfo(sid);
		// No write happens for an unknown server ID; null is returned instead of a schema name.
		if(srvInfo==null||srvInfo.size()==0){
			logger.error("Can't find server inforamtion accordiong to specified id #"+sid);
			return null;
		}
		schemaName=checkTargetSchemaName(companyName);

		//company name may contain "'" character, so quotes are escaped before formatting the statement
		String sqlTemplate="INSERT INTO "
				+"COMMON.COMP_CONFIG "
				+"SELECT "
				+"ifnull(MAX(ID), 0) + 1, "
				+"%d, '%s', '%s', '%s', '%s', '%s', '%s', '%s' "
				+"FROM COMMON.COMP_CONFIG";
		// The schema and company names are formatted into the literal, not bound, so their quotes
		// are doubled first. The remaining values are the enum defaults, so a new company starts
		// in NOT_STARTED with alert "N".
		String sql = String.format(sqlTemplate, sid, escapeSqlLiteral(schemaName), escapeSqlLiteral(companyName),
				COMP_CONFIG_COLUMN.STATUS.getDefaultValue(),
				COMP_CONFIG_COLUMN.SN_VERSION.getDefaultValue(),
				COMP_CONFIG_COLUMN.REPCONFIG.getDefaultValue(),
				COMP_CONFIG_COLUMN.REPSTATUS.getDefaultValue(),
				COMP_CONFIG_COLUMN.ALERT.getDefaultValue());
		int affectedRows=template.executeSQL(sql);
		// A failed insert is logged and null is returned instead of the chosen schema name.
		if(affectedRows==1){
			return schemaName;
		}else{
			logger.error("Failed to add company "+companyName);
		}
		return null;
	}
	
	
	
	public void insertOrUpdateCompanyWithScopeFromServer(String serverName, int port, String companyName, String scopeXml, boolean isRuntime) throws UnsupportedEncodingException{
		SourceDBConfig srcDBConfig = new SourceDBConfig();
		int sid = srcDBConfig.getSrvID(serverName, port);
		// Server IDs below 1 are treated as not found.
		if( sid < 1 ){
            logger.error("Source server information can't be found for company " + companyName);
            return;
		}
		insertOrUpdateCompanyWithScope(sid, companyName, scopeXml, isRuntime);
	}

	/**
	 * Store the replication scope configuration of a company. A company not yet configured for the
	 * server is added first (see addCompany); false if that fails.
	 */
	public boolean insertOrUpdateCompanyWithScope(int srvId, String companyName,String scopeXml,boolean isRuntime) throws UnsupportedEncodingException{
		Map<String ,String> companyInfo=getCompanyInfoByServerAndCompName(srvId, companyName);
		if(companyInfo.isEmpty() && addCompany(srvId, companyName)==null){
			return false;
		}
		return updateCompanyWithScope(srvId, companyName, scopeXml, isRuntime);
	}
	private int getMaxId(){
		JDBCTemplate template=new JDBCTemplate();
		String sqlTemplate="SELECT MAX(ID) FROM " + SCHEMA_NAME
				+ "." + TABLE_NAME;
		int maxId=template.executeQuery(sqlTemplate, new DataReceivedCallback<Integer>() {
			@Override
			public Integer received(ResultSet rs) throws SQLException {
				// getInt returns 0 for SQL NULL, so an empty table gives 0 here.
				Integer maxId=new Integer(0);
				if(rs.next()){
					maxId=new Integer(rs.getInt(1));
				}
				return maxId;
			}
		});
		return maxId;
	}
	public boolean updateCompanyWithScope(int serverId, String companyName,
			String scopeXml,boolean isRuntime) {
		JDBCTemplate template = new JDBCTemplate();
		SourceDBConfig srvConfig = new SourceDBConfig();
		Map<String, String> srvInfo = srvConfig.getSrvInfo(serverId);
		// An unknown server ID returns false before any update.
		if (srvInfo == null || srvInfo.size() == 0) {
			logger.error("Can't find server inforamtion accordiong to specified id #"
					+ serverId);
			return false;
		}
		String sqlTemplate = "";
		// isRuntime selects REP_SCOPE_LAST_CONF, otherwise REP_SCOPE_CONF. getReplicationScopeConf
		// reads from the same pair.
		if(isRuntime){
			sqlTemplate="UPDATE COMMON.COMP_CONFIG SET REP_SCOPE_LAST_CONF=? WHERE SID=? AND COMPANYNAME = ?";
		}else{
			sqlTemplate="UPDATE COMMON.COMP_CONFIG SET REP_SCOPE_CONF=? WHERE SID=? AND COMPANYNAME = ?";
		}
		Object[] parameters = { scopeXml, serverId, companyName };
		int effectedRow = template.executePreparedSQL(sqlTemplate, parameters);
		// Only -1 is treated as failure. Zero rows updated, for example an unknown company, still
		// returns true.
		if (effectedRow == -1){
			return false;
		}
		return true;
	}

	/**
	 * Count the companies configured for the given server
	 * @param sid Server ID
	 * @return number of companies
	 */
	public int companyNumberByDB(int sid){
		JDBCTemplate template=new JDBCTemplate();
		String sql="SELECT COUNT(*) FROM "+SCHEMA_NAME+"."+TABLE_NAME+" WHERE SID=?";
		Object[] parameters={sid};
		int companyNumber=template.executePreparedQuery(sql, parameters, new DataReceivedCallback<Integer>() {
			@Override
			public Integer received(ResultSet rs) throws SQLException {
				int count=0;
				// COUNT(*) always yields one row. The 0 default applies only if none comes back.
				if(rs.next()){
					count=rs.getInt(1);
				}
				return count;
			}
		});
		return companyNumber;
	}
	
	/**
	 * 
	 * Delete customer by the given id,if there is no customer in the source DB, 
	 * delete the source DB at the same time
	 * @param compID
	 * @return
	 */
	public boolean delCompany(int compID){
		// IDs start at 1 (see addCompany), so zero and negative IDs are rejected without a query.
		if(compID<=0){
			return false;
		}
		// The server ID is read before the delete because the row is gone afterwards. It is needed
		// to decide whether the server entry should go too.
		int sid=Integer.valueOf(getCompanyInfoByID(compID).get(COMP_CONFIG_COLUMN.SID.name()));
		JDBCTemplate template=new JDBCTemplate();
		String sql="DELETE FROM "+SCHEMA_NAME+"."+TABLE_NAME+" WHERE ID=?";
		int affectedRow=template.executeSQL(sql, new Object[]{compID});
		if(affectedRow==1){
			logger.info("Company #"+compID+" is deleted from COMP_CONFIG");
			// The source DB entry is removed only when this delete left the server with no
			// companies.
			if(0==companyNumberByDB(sid)){
				SourceDBConfig sourceDBConfig=new SourceDBConfig();
				boolean dbDeleted=sourceDBConfig.delSrcDB(sid);
				if(dbDeleted){
					logger.info("Succeeded to delete #"+sid+" from SRCDB_CONFIG");
				}
			}
			return true;
		}else{
			logger.error("Failed to delete company accord to ID "+compID);
		}
		return false;
	}
	
	/**
	 * Delete a company accord to the given schema name
	 * @param schemaName
	 * @return
	 */
	public boolean delCompanyBySchema(String schemaName){
		String compIDValue=getCompanyInfoBySchema(schemaName).get(COMP_CONFIG_COLUMN.ID.name());
		// A schema with no row yields no ID, which maps to -1 and is rejected below.
		int compID=compIDValue==null?-1:Integer.valueOf(compIDValue);
		if(compID<1){
			logger.error("No information can be found for schema "+schemaName);
			return false;
		}
		return delCompany(compID);
	}
	/**
	 * Retrieve company information from COMMON.COMP_CONFIG table accord to 
	 * the given sql statement, the return value of callback is a Map variable
	 * @param sql
	 * @param parameters
	 * @return
	 */
	private Map<String ,String>  getCompanyInfo(String sql,Object[] parameters){
		JDBCTemplate template=new JDBCTemplate();
		Map<String ,String> resMap=template.executePreparedQuery(sql, parameters, new DataReceivedCallback<Map<String ,String> >() {
			@Override
			public Map<String ,String> received(ResultSet rs) throws SQLException {
				Map<String ,String> resMap=new HashMap<String ,String>();
				if(rs.next()){
					int id=rs.getInt(COMP_CONFIG_COLUMN.ID.name());
					int sid=rs.getInt(COMP_CONFIG_COLUMN.SID.name());
					String schema=rs.getString(COMP_CONFIG_COLUMN.SCHEMANAME.name());
					String companyName=rs.getString(COMP_CONFIG_COLUMN.COMPANYNAME.name());
					String status=rs.getString(COMP_CONFIG_COLUMN.STATUS.name());
					String sn_version=rs.getString(COMP_CONFIG_COLUMN.SN_VERSION.name());
					String repConfig=rs.getString(COMP_CONFIG_COLUMN.REPCONFIG.name());
					String repStatus=rs.getString(COMP_CONFIG_COLUMN.REPSTATUS.name());
					resMap.put(COMP_CONFIG_COLUMN.ID.name(), String.valueOf(id));
					resMap.put(COMP_CONFIG_COLUMN.SID.name(), String.valueOf(sid));
					resMap.put(COMP_CONFIG_COLUMN.SCHEMANAME.name(),schema);
					resMap.put(COMP_CONFIG_COLUMN.COMPANYNAME.name(), companyName);
					resMap.put(COMP_CONFIG_COLUMN.STATUS.name(), status);
					resMap.put(COMP_CONFIG_COLUMN.SN_VERSION.name(), sn_version);
					resMap.put(COMP_CONFIG_COLUMN.REPCONFIG.name(), repConfig);
					resMap.put(COMP_CONFIG_COLUMN.REPSTATUS.name(), repStatus);
				}
				return resMap;
			}
		});
		return resMap;
	}

	
	/**
	 * Read the replication scope configuration of a company
	 * @param sid Server ID
	 * @param companyName Company name
	 * @param isRuntime true for the last runtime configuration, false for the saved one
	 * @return scope configuration, or null if none is found
	 */
	public String getReplicationScopeConf(int sid,String companyName,boolean isRuntime){
		JDBCTemplate template=new JDBCTemplate();
		String sql;
		if(isRuntime){
			sql="SELECT REP_SCOPE_LAST_CONF FROM COMMON.COMP_CONFIG WHERE SID = ? AND COMPANYNAME = ?";
		}else{
			sql="SELECT REP_SCOPE_CONF FROM COMMON.COMP_CONFIG WHERE SID = ? AND COMPANYNAME = ?";
		}
		Map<Integer,Object> parameters=new HashMap<Integer,Object>();
		parameters.put(1, sid);
		parameters.put(2, companyName);
		String repScopeConf=template.executePreparedQuery(sql, parameters, new DataReceivedCallback<String>() {
			@Override
			public String received(ResultSet rs) throws SQLException {
				String scopeConf=null;
				if(rs.next()){
					try {
						scopeConf=StringUtil.ClobToString(rs.getNClob(1));
					} catch (IOException e) {
						logger.error(e.getMessage());
					}
				}
				return scopeConf;
			}
		});
		return repScopeConf;
	}

	/**
	 * Return company information found from COMMON.COMP_CONFIG table accord to the given <em>schema</em>
	 * @param schema Schema Name
	 * @return A map contains company configuration information
	 */
	public Map<String ,String>  getCompanyInfoBySchema(String schema){
		String sql="SELECT "
				+"ID, SID, SCHEMANAME, COMPANYNAME, STATUS, SN_VERSION, REPCONFIG, REPSTATUS "
				+"FROM "
				+SCHEMA_NAME+"."+TABLE_NAME
				+" WHERE SCHEMANAME=?";
		Object[] parameters={schema};
		return getCompanyInfo(sql,parameters);
	}
	
	/**
	 * Return company information found from COMMON.COMP_CONFIG table accord to 
	 * the given company ID
	 * @param compID company ID
	 * @return A map contains company configuration information
	 */
	public Map<String ,String>  getCompanyInfoByID(int compID){
		String sql="SELECT ID, SID, SCHEMANAME, COMPANYNAME, STATUS, SN_VERSION, REPCONFIG, REPSTATUS, " 
				+ "REP_SCOPE_CONF, REP_SCOPE_LAST_CONF FROM "+SCHEMA_NAME+"."+
				TABLE_NAME+" WHERE ID = ?";
		Object[] parameters={compID};
		return getCompanyInfo(sql, parameters);
	}

	/**
	 * Return company information found from COMMON.COMP_CONFIG table accord to 
	 * the given server ID and company name
	 * @param sid Server ID
	 * @param companyName Company name
	 * @return A map contains company configuration information
	 */
	public Map<String ,String>  getCompanyInfoByServerAndCompName(int sid,String companyName){
		String sql="SELECT ID, SID, SCHEMANAME, COMPANYNAME, STATUS, SN_VERSION, REPCONFIG, REPSTATUS "
				+"FROM " + SCHEMA_NAME + "." + TABLE_NAME + " WHERE SID = ? AND COMPANYNAME = ?";
		Object[] parameters={sid,companyName};
		return getCompanyInfo(sql, parameters);
	}
	
	/**
	 * Retrieve companies' ID from COMMON.COMP_CONFIG table accord to 
	 * the given server id
	 * @param sid SID from SRCDB_CONFIG table
	 * @return A list of companies' IDs
	 */
	public List<Integer > getCompanyIDByServer(int sid){
		JDBCTemplate tempalte=new JDBCTemplate();
		String sql="SELECT ID FROM "+SCHEMA_NAME+"."+TABLE_NAME+" WHERE SID=?";
		Object[] parameters={sid};
		List<Integer > compIDList=tempalte.executePreparedQuery(sql, parameters, new DataReceivedCallback<List<Integer>>() {
			@Override
			public List<Integer> received(ResultSet rs) throws SQLException {
				List<Integer > compIDList=new ArrayList<Integer >();
				while(rs.next()){
					compIDList.add(rs.getInt(COMP_CONFIG_COLUMN.ID.name()));
				}
				return compIDList;
			}
		});
		return compIDList;
	}
	
	/**
	 * Retrieve all company names from specified server
	 * @param sid
	 * @return
	 */
	public List<String > getCompanyNamesByServer(int sid){
		JDBCTemplate tempalte=new JDBCTemplate();
		String sql="SELECT COMPANYNAME FROM COMMON.COMP_CONFIG WHERE SID=?";
		Object[] parameters={sid};
		List<String > retList=tempalte.executePreparedQuery(sql, parameters, new DataReceivedCallback<List<String>>() {
			@Override
			public List<String> received(ResultSet rs) throws SQLException {
				List<String > compNameList=new ArrayList<String >();
				while(rs.next()){
					compNameList.add(rs.getString(COMP_CONFIG_COLUMN.COMPANYNAME.name()));
				}
				return compNameList;
			}
		});
		return retList;
	}

	/**
	 * Obtain schema name according to the given company ID
	 * @param compID company ID
	 * @return schema name
	 */
	public String getSchemaName(int compID){
		Map<String ,String> compInfo=getCompanyInfoByID(compID);
		// Returns null when no row has this ID.
		return compInfo.get(COMP_CONFIG_COLUMN.SCHEMANAME.name());
	}
	
	/**
	 * Get company's name according to the given schema name
	 * @param schema Schema name
	 * @return Company Name
	 */
	public String getCompanyName(String schema){
		Map<String ,String> compInfo=getCompanyInfoBySchema(schema);
		String companyName=null;
		// Returns null when no company uses this schema.
		if(compInfo!=null&&compInfo.size()>0){
			companyName=compInfo.get(COMP_CONFIG_COLUMN.COMPANYNAME.name());
		}
		return companyName;
	}
	
	/**
	 * Obtain all schema names from COMP_CONFIG table
	 * @return List of schema names
	 */
	public List<String > getSchemaList(){
		List<String > schemaNames=null;
		String sql="SELECT SCHEMANAME FROM "+SCHEMA_NAME+"."+TABLE_NAME;
		JDBCTemplate template=new JDBCTemplate();
		schemaNames=template.executeQuery(sql, new DataReceivedCallback<List<String >>() {
			@Override
			public List<String> received(ResultSet rs) throws SQLException {
				List<String > schemaList=new ArrayList<String >();
				while(rs.next()){
					String schema=rs.getString(COMP_CONFIG_COLUMN.SCHEMANAME.name());
					schemaList.add(schema);
				}
				return schemaList;
			}
		});
		return schemaNames;
	}
	
	/**
	 * Obtain all schema names for specified server
	 * @param sid
	 * @return
	 */
	public List<String > getSchemaList(int sid){
		List<String > schemaNames=null;
		String sql="SELECT SCHEMANAME FROM "+SCHEMA_NAME+"."+TABLE_NAME+" WHERE SID=?";
		JDBCTemplate template=new JDBCTemplate();
		Object[] paramters={sid};
		schemaNames=template.executePreparedQuery(sql, paramters, new DataReceivedCallback<List<String >>() {
			@Override
			public List<String> received(ResultSet rs) throws SQLException {
				List<String > schemaList=new ArrayList<String >();
				while(rs.next()){
					String schema=rs.getString(COMP_CONFIG_COLUMN.SCHEMANAME.name());
					schemaList.add(schema);
				}
				return schemaList;
			}
		});
		return schemaNames;
	}
	/**
	 * Obtain status of a company
	 * @param compID company ID
	 * @return company status
	 */
	public CompanyStatus getStatus(int compID){
		Map<String ,String> retMap=getCompanyInfoByID(compID);
		String status=null;
		CompanyStatus compStatus=CompanyStatus.UNKNOWN;
		// A missing row gives UNKNOWN. A stored status that matches no CompanyStatus constant
		// makes valueOf throw IllegalArgumentException.
		if((status=retMap.get(COMP_CONFIG_COLUMN.STATUS.name()))!=null){
			compStatus=CompanyStatus.valueOf(status);
		}
		return compStatus;
	}
	public CompanyStatus getStatus(String schemaName){
		Map<String ,String> retMap=getCompanyInfoBySchema(schemaName);
		CompanyStatus compStatus=CompanyStatus.UNKNOWN;
		// An empty map means no company uses this schema.
		if(retMap==null||retMap.size()==0){
			return compStatus;
		}else{
			String status=retMap.get(COMP_CONFIG_COLUMN.STATUS.name());
			return CompanyStatus.valueOf(status);
		}
	}
	/**
	 * Set status for a company
	 * @param compIden company identifier,in which companyName and server Id are required
	 * @param status company status
	 * @return Return true if status is updated successfully, otherwise false
	 */
	public boolean setStatus(CompanyIdentifier compIden, CompanyStatus status){
		// UNKNOWN is refused because getStatus returns it to mean "no row". Storing it would make
		// a company look absent.
		if(compIden==null||compIden.isEmpty()||status==CompanyStatus.UNKNOWN){
			throw new IllegalArgumentException(String.format("CompanyIdentifier %s or company status %s is incorrect for function setStatus", compIden, status));
		}
		JDBCTemplate jdbcTemplate=new JDBCTemplate();
		String sql="UPDATE COMMON.COMP_CONFIG SET STATUS=? WHERE COMPANYNAME=? AND SID=?";
		Object[] parameters={status.name(),compIden.getCompanyName(),compIden.getServerId()};
		int rows=jdbcTemplate.executePreparedSQL(sql, parameters);
		// Success means exactly one row changed. Zero rows, or more than one row for the same
		// server and name, returns false.
		if(rows!=1){
			logger.error("Failed to update status to "+status.name()+" for "+compIden);
			return false;
		}
		return true;
	}
	/**
	 * Set status for the company stored in the given schema
	 * @param schemaName
	 * @param status
	 * @return Return true if status is updated successfully, otherwise false
	 */
	public boolean setStatus(String schemaName, CompanyStatus status) throws IllegalArgumentException{
		// Null arguments and UNKNOWN are rejected, for the same reason as the identifier variant.
		if(schemaName==null||status==null||status==CompanyStatus.UNKNOWN){
			throw new IllegalArgumentException(String.format("schema name %s or company status %s is incorrect for function setStatusBySchema", schemaName, status));
		}
		String sql=null;
		JDBCTemplate jdbcTemplate=new JDBCTemplate();
		sql="UPDATE COMMON.COMP_CONFIG SET STATUS=? WHERE SCHEMANAME=? ";
		Object[] parameters={status.name(),schemaName};
		int rows=jdbcTemplate.executePreparedSQL(sql, parameters);
		// Success means exactly one row changed for this schema name.
		if(rows!=1){
			logger.error("Failed to update status to "+status.name()+" for schema "+schemaName);
			return false;
		}
		return true;
	}
	
	
	/**
	 * Obtain server ID for the given schema name
	 * @param schemaName schema name
	 * @return Server ID(SID from SRCDB_CONFIG), or -1 if not found
	 */
	public int getSIDBySchema(String schemaName){
		int sid=-1;
		Map<String ,String> resMap=getCompanyInfoBySchema(schemaName);
		// Returns -1 when no company uses this schema.
		if(resMap!=null&&resMap.size()>0){
			sid=Integer.valueOf(resMap.get(COMP_CONFIG_COLUMN.SID.name()));
		}
		return sid;
	}
	/**
	 * Obtain SN version for the specified <em>schema</em>
	 * @param schema
	 * @return
	 */
	public String getSNVersion(String schema){
		Map<String ,String> resMap=getCompanyInfoBySchema(schema);
		// An unknown schema gives an empty map, so this returns null.
		return resMap.get(COMP_CONFIG_COLUMN.SN_VERSION.name());
	}
	public boolean setSNVersion(String schemaName, String sn_version){
		// Both arguments are required. A null value is rejected rather than written as SQL NULL.
		if(schemaName==null||sn_version==null){
			throw new IllegalArgumentException(String.format("schema name %s, sn_version %s is incorrect for function setSNVersion", schemaName, sn_version));
		}
		String sql=null;
		JDBCTemplate jdbcTemplate=new JDBCTemplate();
		sql="UPDATE COMMON.COMP_CONFIG SET SN_VERSION=? WHERE SCHEMANAME=? ";
		Object[] parameters={sn_version,schemaName};
		int rows=jdbcTemplate.executePreparedSQL(sql, parameters);
		// Success means exactly one row changed for this schema name.
		if(rows!=1){
			logger.error("Failed to update SN_VERSION to "+sn_version+" for schema "+schemaName);
			return false;
		}
		return true;
	}
	public String getReplicationConfiguration(String schema) throws SQLException{
		Map<String ,String> resMap=getCompanyInfoBySchema(schema);
		// Returns null for an unknown schema.
		return resMap.get(COMP_CONFIG_COLUMN.REPCONFIG.name());
	}
	
	/**
	 * Set replication configuration for a company
	 * @param schemaName
	 * @param repConfig
	 */
	public boolean setReplicationConfiguration(String schemaName, String repConfig) throws IllegalArgumentException{
		// Both arguments are required. Null is rejected before any update.
		if(schemaName==null || repConfig==null){
			throw new IllegalArgumentException("schema name , repConfig is incorrect for function setReplicationConfiguration");
		}
		String sql=null;
		JDBCTemplate jdbcTemplate=new JDBCTemplate();
		sql="UPDATE COMMON.COMP_CONFIG SET REPCONFIG=? WHERE SCHEMANAME=? ";
		Object[] parameters={repConfig,schemaName};
		int rows=jdbcTemplate.executePreparedSQL(sql, parameters);
		// Success means exactly one row changed for this schema name.
		if(rows!=1){
			logger.error("Failed to update repConfig to "+repConfig+" for schema "+schemaName);
			return false;
		}
		return true;
	}
	/**
	 * Obtain replication status for a company 
	 * @param schemaName
	 * @return replication status, or null if no information is available
	 */
	public String getReplicationStatus(String schemaName){
		Map<String ,String> resMap=getCompanyInfoBySchema(schemaName);
		// An unknown schema gives an empty map, not null. The lookup below then returns null as
		// well.
		if(resMap==null){
			return null;
		}
		return resMap.get(COMP_CONFIG_COLUMN.REPSTATUS.name());
	}
	/**
	 * Set replication status for a company
	 * @param schemaName
	 * @param repStatus
	 */
	public boolean setReplicationStatus(String schemaName, String repStatus){
		// Both arguments are required. Null is rejected before any update.
		if(schemaName==null||repStatus==null){
			throw new IllegalArgumentException("schema name , repStatus is incorrect for function setReplicationStatus");
		}
		String sql=null;
		JDBCTemplate jdbcTemplate=new JDBCTemplate();
		sql="UPDATE COMMON.COMP_CONFIG SET REPSTATUS=? WHERE SCHEMANAME=? ";
		Object[] parameters={repStatus,schemaName};
		int rows=jdbcTemplate.executePreparedSQL(sql, parameters);
		// Success means exactly one row changed for this schema name.
		if(rows!=1){
			logger.error("Failed to update replication status to "+repStatus+" for schema "+schemaName);
			return false;
		}
		return true;
	}
	/**
	 * update alert status to false
	 * @param schemaName
	 */
	public void clearAlert(String schemaName){
		updateAlert(schemaName, false);
	}
	/**
	 * Update alert status for a company
	 * @param schemaName
	 * @param hasAlert
	 */
	private void updateAlert(String schemaName, boolean hasAlert){
		logger.info("update alert as "+hasAlert+" for schema: "+schemaName);
		String sql="UPDATE COMMON.COMP_CONFIG SET ALERT =? WHERE SCHEMANAME=? ";
		JDBCTemplate jdbcTemplate=new JDBCTemplate();
		// "Y" and "N" are the only values written, matching hasAlert and the ALERT default "N".
		String alertStatus=hasAlert?"Y":"N";
		Object[] parameters={alertStatus,schemaName};
		int rows=jdbcTemplate.executePreparedSQL(sql, parameters);
		// A failure is only logged; callers get no result.
		if(rows!=1){
			logger.error("Failed to update alert to "+hasAlert+" for schema "+schemaName);
			return;
		}
	}
	/**
	 * Set alert flag for a company
	 * @param schemaName
	 */
	public void setAlert(String schemaName){
		updateAlert(schemaName, true);
	}
	/**
	 * Judge if an alert is existed for a company
	 * @param schemaName
	 * @return
	 */
	public boolean hasAlert(String schemaName){
		String sql="SELECT ALERT FROM COMMON.COMP_CONFIG WHERE SCHEMANAME=? ";
		Boolean hasAlert=null;
		JDBCTemplate jdbcTemplate=new JDBCTemplate();
		Object[] paramters={schemaName};
		hasAlert=jdbcTemplate.executePreparedQuery(sql, paramters, new DataReceivedCallback<Boolean>() {
			@Override
			public Boolean received(ResultSet rs) throws SQLException {
				if(rs.next()){
					String alert=rs.getString(COMP_CONFIG_COLUMN.ALERT.name());
					// Only "Y" counts as an alert. Any other value, NULL or a missing row gives
					// false.
					if("Y".equals(alert)){
						return new Boolean(true);
					}else{
						return new Boolean(false);
					}
				}else{
					return new Boolean(false);
				}
			}
		});
		// A null result from the template is also read as no alert.
		return hasAlert!=null?hasAlert.booleanValue():false;
	}
	public boolean hasAlert(int srvId,String companyName){
		String sql="SELECT ALERT FROM COMMON.COMP_CONFIG WHERE SID=? AND COMPANYNAME=?";
		Boolean hasAlert=null;
		JDBCTemplate jdbcTemplate=new JDBCTemplate();
		Object[] paramters={srvId,companyName};
		hasAlert=jdbcTemplate.executePreparedQuery(sql, paramters, new DataReceivedCallback<Boolean>() {
			@Override
			public Boolean received(ResultSet rs) throws SQLException {
				if(rs.next()){
					String alert=rs.getString(COMP_CONFIG_COLUMN.ALERT.name());
					if("Y".equals(alert)){
						return new Boolean(true);
					}else{
						return new Boolean(false);
					}
				}else{
					return new Boolean(false);
				}
			}
		});
		// Same rules as the schema variant: only "Y" is true, and a null result is false.
		return hasAlert!=null?hasAlert.booleanValue():false;
	}
	/**
	 * Set alert flag for a company
	 * @param srvId
	 * @param companyName
	 */
	public void setAlert(int srvId,String companyName){
		updateAlert(srvId,companyName,true);
	}
	/**
	 * Clear alert flag for a company
	 * @param srvId
	 * @param companyName
	 */
	public void clearAlert(int srvId,String companyName){
		updateAlert(srvId,companyName,false);
	}
	
	/**
	 * Update alert status for a company
	 * @param srvId
	 * @param companyName
	 * @param hasAlert
	 */
	private void updateAlert(int srvId,String companyName,boolean hasAlert){
		logger.info("update alert as "+hasAlert+" for [server ID="+srvId+", compnayName="+companyName+"]");
		String sql="UPDATE COMMON.COMP_CONFIG SET ALERT =? WHERE SID=? AND COMPANYNAME=? ";
		JDBCTemplate jdbcTemplate=new JDBCTemplate();
		// Uses the same "Y" and "N" values as the schema-based variant.
		String alertStatus=hasAlert?"Y":"N";
		Object[] parameters={alertStatus,srvId,companyName};
		int rows=jdbcTemplate.executePreparedSQL(sql, parameters);
		// The update must hit exactly one row. Otherwise it is only logged.
		if(rows!=1){
			logger.error("Failed to update alert to "+hasAlert+" for SID: "+srvId+" and companyName: "+companyName);
			return;
		}
	}
	/**
	 * WARNING: ALL COMPANY CONFIGURATION RECORDS WILL BE DELETED
	 * @return number of deleted rows, -1 on failure
	 */
	public int clear(){
		String sql=null;
		JDBCTemplate jdbcTemplate=new JDBCTemplate();
		sql="DELETE FROM COMMON.COMP_CONFIG";
		int rows=jdbcTemplate.executeSQL(sql);
		// -1 signals failure. Otherwise the count of deleted rows is returned, which may be 0.
		if(rows==-1){
			logger.error("Failed to delete records from COMP_CONFIG");
		}
		return rows;
	}
	/**
	 * Remove all companies found from specified server
	 * @param sid
	 */
	public void clear(int sid){
		JDBCTemplate jdbcTemplate=new JDBCTemplate();
		Object[] parameters={sid};
		String sql = "DELETE FROM COMMON.COMP_CONFIG WHERE SID=?";
		int rows=jdbcTemplate.executePreparedSQL(sql, parameters);
		// The server entry is removed even when no companies were deleted. It is kept only when
		// the template reports a negative count.
		if(rows<0){
			logger.error("Failed to remove all companies for server #"+sid);
			return;
		}
		//remove source db information from SRCDB_CONFIG table
		SourceDBConfig sourceDBConfig=new SourceDBConfig();
		boolean dbDeleted=sourceDBConfig.delSrcDB(sid);
		if(dbDeleted){
			logger.info("Succeeded to delete #"+sid+" from SRCDB_CONFIG");
		}else{
			logger.error("Failed to delete #"+sid+" from SRCDB_CONFIG");
		}
	}
	
	/**
	 * Retrieve company display name from the OADM table
	 * of the given company schema
	 * @param schemaName
	 * @return
	 * @throws SQLException
	 */
	private String getCompanyDisplayNameBySchema(String schemaName) throws SQLException{
		Connection conn=null;
		PreparedStatement stmt=null;
		ResultSet rs=null;
		try{
			conn=DataSourceManager.getSQLServerConnection(schemaName);
			conn.setAutoCommit(true);
			String disNameTable="OADM";
			String sql="select \"CompnyName\" from "+"\""+disNameTable+"\"";
			stmt=conn.prepareStatement(sql);
			rs=stmt.executeQuery();
			if(rs.next()){
				return rs.getString(1);
			}
		} finally{
			JDBCUtil.close(conn, stmt, rs);
		}
		return null;
	}
	
	/**
	 * Map schema names to company display names for all companies with the given status
	 * @param status
	 * @return
	 * @throws SQLException
	 */
	public Map<String ,String >  getSchemaAndCompNameByStatus(CompanyStatus status) throws SQLException{
		return getSchemaAndCompNameByStatus(-1, status);
	}
	
	/**
	 * Map schema names to company display names for companies with the given status
	 * @param sid Server ID, ignored if not positive
	 * @param status
	 * @return
	 * @throws SQLException
	 */
	public Map<String,String> getSchemaAndCompNameByStatus(int sid,CompanyStatus status) throws SQLException{
		Connection conn=null;
		PreparedStatement stmt=null;
		ResultSet rs=null;
		try{
			Map<String,String> companyList=new HashMap<String,String>();
			List<String > schemaList=new ArrayList<String >();
			conn=DataSourceManager.getIMCEServerConnection("COMMON");
			conn.setAutoCommit(true);
			String sql="select \"SCHEMANAME\" from \"COMP_CONFIG\" where \"STATUS\" = ?";
			// A non-positive sid means all servers. Parameter 2 is bound only when the SID filter
			// is appended, so the two sid>0 checks must stay in step.
			if(sid>0){
				sql+=" AND SID=?";
			}
			stmt=conn.prepareStatement(sql);
			stmt.setString(1, status.toString());
			if(sid>0){
				stmt.setInt(2, sid);
			}
			rs = stmt.executeQuery();
			// All schema names are read before any display-name lookup. Each lookup opens its own
			// connection while this one is still held.
			while(rs.next()){
				schemaList.add(rs.getString(1));
			}
			for(String schema:schemaList){
				// A company whose schema cannot be read is logged and left out, so the others are
				// still returned.
				try {
					String displayName=getCompanyDisplayNameBySchema(schema);
					companyList.put(schema, displayName);
				} catch (SQLException e) {
					logger.warn(e.getMessage(), e);
				}
			}
			return companyList;
		} finally{
			JDBCUtil.close(conn, stmt, rs);
		}
	}
	
	public Map<String ,String > getSchemaAndCompNameByRepStatus(String repStatus) throws SQLException{
		Connection conn=null;
        PreparedStatement stmt=null;
        ResultSet rs=null;
        Map<String ,String > companyList=new HashMap<String ,String >();
        try{
                conn=DataSourceManager.getIMCEServerConnection("COMMON");
                conn.setAutoCommit(true);
                String sql="select \"SCHEMANAME\" from \"COMP_CONFIG\" where \"REPSTATUS\" = ?";
                stmt=conn.prepareStatement(sql);
                stmt.setString(1, repStatus);
                rs=stmt.executeQuery();
                while(rs.next()){
                  String schemaName=rs.getString(COMP_CONFIG_COLUMN.SCHEMANAME.name());
				  // Unlike the status variant, a failed display-name lookup here aborts the whole
				  // call and the exception is rethrown.
				  String displayName=getCompanyDisplayNameBySchema(schemaName);
                  companyList.put(schemaName, displayName);
                }
        }catch(SQLException e){
                logger.error(e);
                throw e;
        }finally{
                JDBCUtil.close(conn, stmt, rs);
        }
        return companyList;
	}
	
	/**
	 * Get all information for companies from configuration database
	 * @return A list of company's information
	 */
	public List<Map<String ,String>> getAllCompanyInfo(){
		String sql="select * from \"COMMON\".\"COMP_CONFIG\"";
		JDBCTemplate jdbcTemplate=new JDBCTemplate();
		// Reads every row in table order. ALERT and the scope columns are not copied into the
		// maps.
		List<Map<String ,String>> result=jdbcTemplate.executeQuery(sql, new DataReceivedCallback<List<Map<String ,String>>>() {
			@Override
			public List<Map<String, String>> received(ResultSet rs)
					throws SQLException {
				List<Map<String ,String>> allCompanyInfo=new ArrayList<Map<String ,String>>();
				while(rs.next()){
					Map<String ,String> comInfo=new HashMap<String ,String>();
					int id=rs.getInt(COMP_CONFIG_COLUMN.ID.name());
					int sid=rs.getInt(COMP_CONFIG_COLUMN.SID.name());
					String schema=rs.getString(COMP_CONFIG_COLUMN.SCHEMANAME.name());
					String companyName=rs.getString(COMP_CONFIG_COLUMN.COMPANYNAME.name());
					String status=rs.getString(COMP_CONFIG_COLUMN.STATUS.name());
					String sn_version=rs.getString(COMP_CONFIG_COLUMN.SN_VERSION.name());
					String repConfig=rs.getString(COMP_CONFIG_COLUMN.REPCONFIG.name());
					String repStatus=rs.getString(COMP_CONFIG_COLUMN.REPSTATUS.name());
					comInfo.put(COMP_CONFIG_COLUMN.ID.name(), String.valueOf(id));
					comInfo.put(COMP_CONFIG_COLUMN.SID.name(), String.valueOf(sid));
					comInfo.put(COMP_CONFIG_COLUMN.SCHEMANAME.name(),schema);
					comInfo.put(COMP_CONFIG_COLUMN.COMPANYNAME.name(), companyName);
					comInfo.put(COMP_CONFIG_COLUMN.STATUS.name(), status);
					comInfo.put(COMP_CONFIG_COLUMN.SN_VERSION.name(), sn_version);
					comInfo.put(COMP_CONFIG_COLUMN.REPCONFIG.name(), repConfig);
					comInfo.put(COMP_CONFIG_COLUMN.REPSTATUS.name(), repStatus);
					allCompanyInfo.add(comInfo);
				}
				return allCompanyInfo;
			}
		});
		return result;
	}
	
	/**
	 * Retrieve all company information for specified server
	 * @param srvId
	 * @return
	 */
	public List<Map<String ,String>> getAllCompanyInfo(int srvId){
		String sql="SELECT * FROM COMMON.COMP_CONFIG WHERE SID = ?";
		JDBCTemplate jdbcTemplate=new JDBCTemplate();
		Object[] parameters={srvId};
		// Same mapping as getAllCompanyInfo(), limited to one server.
		List<Map<String ,String>> result=jdbcTemplate.executePreparedQuery(sql, parameters, new DataReceivedCallback<List<Map<String ,String>>>() {
			@Override
			public List<Map<String, String>> received(ResultSet rs)
					throws SQLException {
				List<Map<String ,String>> allCompanyInfo=new ArrayList<Map<String ,String>>();
				while(rs.next()){
					Map<String ,String> comInfo=new HashMap<String ,String>();
					int id=rs.getInt(COMP_CONFIG_COLUMN.ID.name());
					int sid=rs.getInt(COMP_CONFIG_COLUMN.SID.name());
					String schema=rs.getString(COMP_CONFIG_COLUMN.SCHEMANAME.name());
					String companyName=rs.getString(COMP_CONFIG_COLUMN.COMPANYNAME.name());
					String status=rs.getString(COMP_CONFIG_COLUMN.STATUS.name());
					String sn_version=rs.getString(COMP_CONFIG_COLUMN.SN_VERSION.name());
					String repConfig=rs.getString(COMP_CONFIG_COLUMN.REPCONFIG.name());
					String repStatus=rs.getString(COMP_CONFIG_COLUMN.REPSTATUS.name());
					comInfo.put(COMP_CONFIG_COLUMN.ID.name(), String.valueOf(id));
					comInfo.put(COMP_CONFIG_COLUMN.SID.name(), String.valueOf(sid));
					comInfo.put(COMP_CONFIG_COLUMN.SCHEMANAME.name(),schema);
					comInfo.put(COMP_CONFIG_COLUMN.COMPANYNAME.name(), companyName);
					comInfo.put(COMP_CONFIG_COLUMN.STATUS.name(), status);
					comInfo.put(COMP_CONFIG_COLUMN.SN_VERSION.name(), sn_version);
					comInfo.put(COMP_CONFIG_COLUMN.REPCONFIG.name(), repConfig);
					comInfo.put(COMP_CONFIG_COLUMN.REPSTATUS.name(), repStatus);
					allCompanyInfo.add(comInfo);
				}
				return allCompanyInfo;
			}
		});
		return result;
	}
	
	/**
	 * Retrieve company statuses for all configured servers
	 * @return A map of schema name to company status
	 */
	public Map<String ,CompanyStatus> getAllCompanyStatus(){
		SourceDBConfig srcDBConfig=new SourceDBConfig();
		// No server list yields an empty map.
		List<Integer > sidList=srcDBConfig.getServerIDList();
		Map<String ,CompanyStatus> totalSchemaStatus=new HashMap<String ,CompanyStatus>();
		if(sidList!=null){
			for(Integer sid:sidList){
				Map<String ,CompanyStatus> retMap=getAllCompanyStatus(sid);
				// putAll overwrites earlier keys. A schema name found under two servers keeps the
				// status from the server listed last.
				totalSchemaStatus.putAll(retMap);
			}
		}
		return totalSchemaStatus;
	}

	/**
	 * Retrieve all company statuses for specified server
	 * @param sid Server ID
	 * @return
	 */
	public Map<String ,CompanyStatus> getAllCompanyStatus(int sid){
		JDBCTemplate template=new JDBCTemplate();
		String sql="SELECT SCHEMANAME, STATUS FROM COMMON.COMP_CONFIG WHERE SID=?";
		Object[] parameters={sid};
		Map<String ,CompanyStatus> retMap=null;
		retMap=template.executePreparedQuery(sql, parameters, new DataReceivedCallback<Map<String, CompanyStatus>>() {
			@Override
			public Map<String, CompanyStatus> received(ResultSet rs)
					throws SQLException {
				 Map<String ,CompanyStatus> schemaStatusMap=new HashMap<String ,CompanyStatus>();
				 while(rs.next()){
					 String schemaName=rs.getString(COMP_CONFIG_COLUMN.SCHEMANAME.name());
					 // valueOf throws for a status string that matches no CompanyStatus constant,
					 // and the whole call fails.
					 CompanyStatus compStatus=CompanyStatus.valueOf(rs.getString(COMP_CONFIG_COLUMN.STATUS.name()));
					 schemaStatusMap.put(schemaName, compStatus);
				 }
				 return schemaStatusMap;
			}
		});
		return retMap;
	}

	/**
	 * Find schema according to the given server ID and company name
	 * @param sid Server ID
	 * @param compName Company Name
	 * @return Schema name
	 */
	public String getSchemaName(int sid,String compName){
		JDBCTemplate template=new JDBCTemplate();
		String sql="SELECT SCHEMANAME FROM COMMON.COMP_CONFIG WHERE SID=? AND COMPANYNAME=?";
		Object[] parameters={sid,compName};
		return template.executePreparedQuery(sql, parameters, new DataReceivedCallback<String>() {
			@Override
			public String received(ResultSet rs) throws SQLException {
				// Only the first row is used. Returns null when the server has no company of that
				// name.
				if(rs.next()){
					return rs.getString(COMP_CONFIG_COLUMN.SCHEMANAME.name());
				}
				return null;
			}
		});
	}
}
