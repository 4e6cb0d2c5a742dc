/*
 * Keeps the system-authored Crystal report rows in a target database in step with a
 * country-specific report package: RDOC holds the report documents, OCMN their menu entries and
 * CDPM their permissions. materializeB1Table loads the package and reads the stored reports as
 * HanaReportIdentity keys (menu name plus decoded report name). Matching stored rows are updated
 * in place under their existing DocCode, and stored reports absent from the package are deleted
 * through a stored procedure. Package reports with no match are then inserted under a fresh RCRI
 * code, each with a menu row and permissions. The SQL templates are static, built once on first
 * use and shared by all instances.
 */
package com.sap.businessone.cr.deployment;

import com.sap.businessone.content.ContentCategory;
import com.sap.businessone.content.ContentDeployerUtil;
import com.sap.businessone.content.ContentException;
import com.sap.businessone.cr.deployment.object.CRPackage;
import com.sap.businessone.cr.deployment.object.Report;
import com.sap.businessone.cr.deployment.object.ReportDetail;
import com.sap.businessone.cr.deployment.object.ReportItem;
import com.sap.businessone.cr.deployment.object.ReportMenuPath;
import com.sap.businessone.dbutil.DBUtility;
import com.sap.businessone.dbutil.SQLServerDBUtility;
import com.sap.businessone.jdbc.DataReceivedCallback;
import com.sap.businessone.jdbc.JDBCTemplate;
import com.sap.businessone.jdbc.JDBCUtil;
import com.sap.businessone.log.Log;
import com.sap.businessone.log.LogFactory;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;

import org.apache.commons.codec.binary.Base64;

/*
 * Description: Deployer used to deploy all inbuilt CR reports for HANA
 * 
 */
public class HybridCRDeployer extends AbstractCRDeployer {

    public HybridCRDeployer(String targetHanaSchema) {
        super(targetHanaSchema);
    }

    /**
     * Deletes every system-authored category 'C' IMCE report together with its menus and
     * permissions in one transaction. Menu and permission rows must go first because both deletes
     * find their rows by joining to RDOC; deleting RDOC first would leave them with nothing to
     * match. Any SQL failure rolls all three back and is rethrown as a ContentException.
     */
    @Override
    public void clearB1Table() throws ContentException {
        Connection conn = null;
        Statement delStmt = null;
        try {
        	conn = getSrcDBConnection(targetSchema);
        	conn.setAutoCommit(false);
        	delStmt = conn.createStatement();
            delStmt.execute(delMenuSQL);
            delStmt.execute(delPERMSQL);
            delStmt.execute(delRDocSQL);
            conn.commit();
        } catch (SQLException e) {
            JDBCUtil.rollback(conn);
            logger.error("Failed to delete menu, permissions and reprots from source database");
            throw new ContentException(ContentCategory.CR, e);
        } finally {
            JDBCUtil.close(conn, delStmt);
        }
    }
    
    /**
     * Deletes each report in clearSet by passing its DocCode to the delete stored procedure, then
     * commits on the caller's connection. An empty set still commits whatever the connection has
     * pending. The procedure is created from its bundled .sql resource if the target schema lacks
     * it.
     */
    private void clearReport(Connection conn, Set<HanaReportIdentity>clearSet) throws SQLException{
    	CallableStatement callStmt = null;
    	
    	// The class lock makes the check-then-create step happen once, even when several deployers
    	// run at the same time.
    	synchronized (HybridCRDeployer.class) {
            DBUtility utility = new SQLServerDBUtility();
            if (!utility.isSPExists(targetSchema, DEL_CR_SP)) {
                String sqlFilePath = "/com/sap/businessone/cr/deployment/"+DEL_CR_SP+".sql";
                logger.info(sqlFilePath);
                utility.createDBObject(targetSchema, sqlFilePath);
            }
        }
    	
    	try{
	    	callStmt = conn.prepareCall("{call "+DEL_CR_SP+"(?)}");
	    	Iterator<HanaReportIdentity> iter = clearSet.iterator();
	    	while(iter.hasNext()){
	    		callStmt.clearParameters();
	    		callStmt.setString(1, iter.next().code);
	    		callStmt.executeUpdate();
	    	}
	    	conn.commit();
    	}
    	finally{
    		JDBCUtil.close(callStmt);
    	}
    }

    /**
     * Order matters here: stored rows are matched and updated first, unmatched stored rows are
     * then deleted, and only then are new reports inserted. Because succeed is combined with &&,
     * once one update or insert returns false the later ones are skipped, though clearing still
     * runs. The false result is raised as a ContentException only after the connection is closed.
     */
    @Override
    public void materializeB1Table() throws ContentException {
        Connection conn = null;
        CRPackage crPackage = null;
        boolean succeed = true;
        
        try {
        	conn = getSrcDBConnection(targetSchema);
        	conn.setAutoCommit(false);
        	String country = ContentDeployerUtil.getCompanyCountryName(targetSchema);
			// A missing company country falls back to the US package so the deployment still
			// proceeds.
			if (country == null || country.length() == 0) {
				logger.error("Failed to retrive the country information from OADM table of source db");
				country = "US";
			}

			crPackage = new CRPackage(country);
            Map<String, ReportDetail> details = crPackage.getReportDetails();
            List<Report> reports = crPackage.getReports();
            Set<HanaReportIdentity> toBeClearReports = getExistingHANAReports(conn);
            List<Report> newAddedReports = new ArrayList<Report>();
            for (Report report : reports) {
                String reportCode = report.getId();
                ReportDetail detail = details.get(reportCode);
                String reportName = detail.getItemMap().get(ReportItem.DOCNAME);
                // DocName is stored Base64-encoded in the package, so it is decoded as UTF-8
                // before comparing with the plain names read from RDOC.
                String deCodedName = new String(Base64.decodeBase64(reportName), "utf-8");
             	String reportMenuName = report.getReportMenuPath().getMenu().getName();
             	HanaReportIdentity identity = new HanaReportIdentity(reportCode, deCodedName, reportMenuName);
             	
             	// contains works because equals and hashCode ignore code, so the package identity,
             	// which carries the package's report id, finds the stored row with its real
             	// DocCode.
             	if(toBeClearReports.contains(identity)){
     				//update the content of the stored row that matched, found by its DocCode
             		for (HanaReportIdentity existing : toBeClearReports)
             			if (existing.equals(identity))
             				identity.code = existing.code;
                	succeed = succeed && updateReport(conn, report, detail, identity.code);
                	// Removing the matched identity leaves in toBeClearReports only stored reports
                	// with no counterpart in the package, which are deleted next.
                	toBeClearReports.remove(identity);
                }
                else{
                	newAddedReports.add(report);
                }
            }
             
           // Clear other reports not in the package
          	clearReport(conn, toBeClearReports); 	
          
            // Insert the new added reports 
            for(Report report: newAddedReports){
            	String reportCode = report.getId();
            	ReportDetail detail = details.get(reportCode);
            	succeed = succeed && insertReport(conn, report, detail);
            }

            conn.commit();
        } catch (SQLException e) {
            JDBCUtil.rollback(conn);
            logger.error("Failed to retrieve the connection to source database");
            throw new ContentException(ContentCategory.CR, e);
        } catch (UnsupportedEncodingException e) {
            JDBCUtil.rollback(conn);
            logger.error("Failed to read file content");
            throw new ContentException(ContentCategory.CR, e);
        } finally {
            JDBCUtil.close(conn);
        }

        if (!succeed) {
            throw new ContentException(ContentCategory.CR, "Faild in to insert report");
        }
    }
    
    /**
     * Used to maintain a unique report key: name + report menu
     */
    class HanaReportIdentity{
    	/**
    	 * Holds the DocCode. It is deliberately left out of equality, so it can be overwritten
    	 * after a match without changing the set lookup.
    	 */
    	public String code;
    	public String reportName;
    	public String reportMenu;
    	
    	HanaReportIdentity(String docCode, String reportName, String reportMenu){
    		this.code = docCode;
    		this.reportName = reportName;
    		this.reportMenu = reportMenu;
    	}
    	
    	@Override
    	public boolean equals(Object obj){
    		if(obj == null || !(obj instanceof HanaReportIdentity))
    			return false;
    		
    		HanaReportIdentity other = (HanaReportIdentity)obj;
    		/**
    		 * Make the ReportIdentity Case Sensitive
    		 */
    		return this.reportMenu.equals(other.reportMenu) &&
    				this.reportName.equals(other.reportName);
    	}
    	@Override
		public int hashCode(){
    		int prime = 31;
    		int res = 0;
    		/** 
    		 * Case sensitive
    		 */
    		res = res * prime + this.reportMenu.hashCode();
    		res = res * prime + this.reportName.hashCode();
    		return res;
    	}
    }
    
    /**
     * Get the report identities for all the HANA reports
     * @param conn The connection to the target schema
     */
    public Set<HanaReportIdentity> getExistingHANAReports(Connection conn){
    	JDBCTemplate template = new JDBCTemplate(conn);
    	String sql = "SELECT r.DocCode, r.DocName, m.Name from RDOC r "
    			   + " INNER JOIN OCMN m "
    			   + " ON r.Category = 'C' AND r.IsIMCE = 'Y' AND r.Author = N'System' AND r.DocCode = m.ObjectKey";
    	// This empty set is replaced by whatever the query template returns.
    	Set<HanaReportIdentity> reportSet = new HashSet<HanaReportIdentity>();
    	
    	reportSet = template.executeQuery(sql, new DataReceivedCallback<Set<HanaReportIdentity>>(){
    		@Override
    		public Set<HanaReportIdentity> received(ResultSet rs)
    				throws SQLException {
    			Set<HanaReportIdentity> tempSet = new HashSet<HanaReportIdentity>();
    			while(rs.next()){
    				String code = rs.getString(1);
    				String reportName = rs.getString(2);
    				String menuName = rs.getString(3);
    				tempSet.add(new HanaReportIdentity(code, reportName, menuName));
    			}
    			return tempSet;
    		}
    	});
    	
    	logger.info("Existing HANA reports : "+reportSet);
    	return reportSet;
    }
    
    /**
     * Binds value to the placeholder according to the RDOC column type taken from ReportItem. For
     * every type, a null or empty value binds SQL NULL. The method returns false without binding
     * anything when the type is not one it recognises.
     */
    private boolean setValueForStatment(PreparedStatement ps, int paramterIndex, String columnType, String value, String debugStr) throws SQLException, ParseException{
    	// nvarchar, char and ntext bind as strings. An empty ntext value is bound as an NVARCHAR
    	// null, the same as nvarchar.
    	if ("nvarchar".equals(columnType) || "char".equals(columnType) || "ntext".equals(columnType)) {
    		if (value != null && !value.equals(""))
    			ps.setString(paramterIndex, value);
    		else if(columnType.equals("char"))
			  ps.setNull(paramterIndex, Types.CHAR);
    		else if(columnType.equals("nvarchar"))	
    		  ps.setNull(paramterIndex, Types.NVARCHAR);
    		else
    			ps.setNull(paramterIndex, Types.NVARCHAR);
    		
    		if(value != null)
    			debugStr = debugStr.replaceFirst("\\?", Matcher.quoteReplacement(columnType.equals("char")? ("'"+value+"'"):("N'"+value+"'")));
  		else
  			debugStr = debugStr.replaceFirst("\\?", "NULL");
  	    } else if ("smallint".equals(columnType) || "int".equals(columnType)) {
  	       // smallint and int values are parsed with Integer.parseInt, so a non-numeric text
  	       // throws NumberFormatException, which this method does not catch.
  	       if (value != null && !value.equals(""))
  		      ps.setInt(paramterIndex, Integer.parseInt(value));
  	       else
  	    	   ps.setNull(paramterIndex, Types.INTEGER);
  	       if(value != null && !value.equals(""))
  	    	   debugStr = debugStr.replaceFirst("\\?", Matcher.quoteReplacement(value));
  	       else
  	    	   debugStr = debugStr.replaceFirst("\\?", "NULL");
  	    } else if ("datetime".equals(columnType)) {
  		// Package dates are compact yyyyMMdd strings; for example "20120131" parses to 31 January
  		// 2012 at local midnight and is bound as that Timestamp. Text that does not parse raises
  		// ParseException to the caller.
  		if (value != null && !value.equals("")) {
  			SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
  			Date date = format.parse(value); 		
  			ps.setTimestamp(paramterIndex, new Timestamp(date.getTime()));
  		}
  		else
  			ps.setNull(paramterIndex, Types.TIMESTAMP);
  		if(value != null && !value.equals(""))
  			debugStr = debugStr.replaceFirst("\\?", Matcher.quoteReplacement("'"+value+"'"));
  		else
  			debugStr = debugStr.replaceFirst("\\?", "NULL");
  	    } else if ("image".equals(columnType)) {
  	    	// Image columns hold report files that the package carries as Base64, so the text is
  	    	// decoded and the raw bytes are streamed into the parameter.
  	    	if(value != null && !value.equals("")){
    	    	byte[] decodeBytes = Base64.decodeBase64(value);
    	    	
    	    	ByteArrayInputStream bis = new ByteArrayInputStream(decodeBytes);
    	    	ps.setBinaryStream(paramterIndex, bis);
  	    	}
  	    	else
  	    		ps.setNull(paramterIndex, Types.BINARY);
  	    	
  	    	if(value != null && !value.equals(""))
	    		debugStr = debugStr.replaceFirst("\\?", Matcher.quoteReplacement(value));
	    	else
	    		debugStr = debugStr.replaceFirst("\\?", "NULL");
  	    }
  	    else{
  	    	String errMsg = "Unexpected sql type! " + columnType;
  	        logger.error(errMsg);
  	        return false;
  	    }
    	
    	return true;
    }
    
    /**
     * Overwrites one stored report row, identified by its decoded DocName and stored DocCode, and
     * commits it on its own. The WHERE clause also requires IsIMCE 'Y' and Category 'C'. On
     * failure it rolls back, logs the error and returns false rather than throwing, which lets
     * materializeB1Table record the failure and continue.
     */
    private boolean updateReport(Connection conn, Report report, ReportDetail detail, String docCode){
       	PreparedStatement updateRptStmt = null;
        Map<ReportItem, String> valueMap = detail.getItemMap();
        // Builds the shared template once; createUpdateTemplate locks the same class monitor, so
        // calling it inside this block is reentrant.
        synchronized (HybridCRDeployer.class) {
            if (UPDATE_RDOC_TEMPLATE == null) {
            	createUpdateTemplate();
            }
        }
        
        String debugStr = new String(UPDATE_RDOC_TEMPLATE);
        try {
            int i = 0;
            // For example, with N ReportItem values the template has N-4 SET placeholders and 2
            // WHERE placeholders, so the counter i ends at N-4 and the last two bindings take
            // positions N-3 and N-2.
            updateRptStmt = conn.prepareStatement(UPDATE_RDOC_TEMPLATE);
            // Binding order must match createUpdateTemplate: the same enum order with the same
            // four items skipped. The SET values take the first parameters, then DocName and the
            // stored DocCode take the last two in the WHERE clause.
            for (ReportItem item : ReportItem.values()) {
            	if(item ==  ReportItem.DOCCODE || item == ReportItem.CATEGORY
            			|| item == ReportItem.DOCNAME || item == ReportItem.ISIMCE)
            		continue;
            	else{
            		String value = valueMap.get(item);
            		setValueForStatment(updateRptStmt, i+1, item.getDBType(), value, debugStr);
            		i+=1;
            	}
            }
            //Get the docName 
            String reportName = detail.getItemMap().get(ReportItem.DOCNAME);
            String deCodedName = new String(Base64.decodeBase64(reportName), "utf-8");
            // DocName and the stored DocCode are bound last because they fill the WHERE placeholders
            // after all SET values.
            setValueForStatment(updateRptStmt, i+1, ReportItem.DOCNAME.getDBType(), deCodedName, debugStr);
            setValueForStatment(updateRptStmt, i+2, ReportItem.DOCCODE.getDBType(), docCode, debugStr);
          
            logger.info(debugStr);
            updateRptStmt.executeUpdate();
            conn.commit();
        } catch (SQLException e) {
            // Each earlier report commits separately, so this rollback undoes only the current
            // report's pending work.
            JDBCUtil.rollback(conn);
            logger.error("Failed to insert report for " + report.getId());
            e.printStackTrace();
            return false;
        } catch (ParseException e) {
            JDBCUtil.rollback(conn);
            logger.error("Failed to parse the datetime value retrieved from xml");
            e.printStackTrace();
            return false;
        } catch (UnsupportedEncodingException e) {
            JDBCUtil.rollback(conn);
            logger.error("Failed to read file content");
            e.printStackTrace();
            return false;
        } finally {
            JDBCUtil.close(updateRptStmt);
        }

        return true;
    }

    /**
     * Writes one package report as a new RDOC row, adds its OCMN menu row and grants permissions
     * through the stored procedure, all keyed by the same newly chosen DocCode. The three writes
     * commit together, and any SQL, date or encoding failure rolls all of them back and returns
     * false. Statements are closed in finally whether or not they were created.
     */
    public boolean insertReport(Connection conn, Report report, ReportDetail detail) {
        PreparedStatement insertRptStmt = null;
        PreparedStatement insertMenuStat = null;
        PreparedStatement insertPermStat = null;
        Map<ReportItem, String> valueMap = detail.getItemMap();
        String currentDocCode = null;
        synchronized (HybridCRDeployer.class) {
            if (INSERT_RDOC_TEMPLATE == null) {
                createInsertTemplate();
            }
        }

        String debugStr = new String(INSERT_RDOC_TEMPLATE);
        try {
        	int i = 0;
        	insertRptStmt = conn.prepareStatement(INSERT_RDOC_TEMPLATE);
            // Every ReportItem is bound in enum order, matching the column order
            // createInsertTemplate produced, so parameter i+1 always lines up with its column.
            for (ReportItem item : ReportItem.values()) {
                 if(item == ReportItem.DOCCODE){
                	// The DocCode is chosen while the statement is being bound, so it reflects
                	// every RCRI code committed by earlier inserts on this connection.
                	currentDocCode = nextValidRDocCode(conn);
                	setValueForStatment(insertRptStmt, i+1, item.getDBType(), currentDocCode, debugStr);
                 }
                 else if(item == ReportItem.DOCNAME){
                	String docName = valueMap.get(item);
                	String deCodedName = new String(Base64.decodeBase64(docName), "utf-8");
                 	setValueForStatment(insertRptStmt, i+1, item.getDBType(), deCodedName, debugStr);
                 }
                 else{
                    String value = valueMap.get(item);
                    setValueForStatment(insertRptStmt, i+1, item.getDBType(), value, debugStr);
                 }
                 i += 1;
                
            }
            
          logger.info(debugStr);
          insertRptStmt.executeUpdate();
          
          // The menu row and permissions reference the report by DocCode, so they are written
          // after the RDOC row exists in the same transaction.
          insertMenuStat = getInsertOCMNStatement(conn, report, currentDocCode);
          insertMenuStat.executeUpdate();
              
       	  insertPermStat = getInsertCDPMStmt(conn, report, currentDocCode);
       	  insertPermStat.execute();

          conn.commit();
        } catch (SQLException e) {
            JDBCUtil.rollback(conn);
            logger.error("Failed to insert report for " + report.getId());
            e.printStackTrace();
            return false;
        } catch (ParseException e) {
            JDBCUtil.rollback(conn);
            logger.error("Failed to parse the datetime value retrieved from xml");
            e.printStackTrace();
            return false;
        } catch (UnsupportedEncodingException e) {
            JDBCUtil.rollback(conn);
            logger.error("Failed to read file content");
            e.printStackTrace();
            return false;
        } finally {
            JDBCUtil.close(insertRptStmt);
            JDBCUtil.close(insertMenuStat);
            JDBCUtil.close(insertPermStat);
        }

        return true;
    }

    /**
     * Lists every ReportItem column in enum order with one ? per column; for three items A, B and
     * C it gives INSERT INTO RDOC(A, B, C) VALUES(?, ?, ?). The result is cached in the static
     * field, so later calls return it unchanged.
     */
    public static synchronized String createInsertTemplate() {
        if (INSERT_RDOC_TEMPLATE == null) {
            INSERT_RDOC_TEMPLATE = "INSERT INTO RDOC(%s) VALUES(%s)";
            StringBuilder columnList = new StringBuilder();
            StringBuilder valuesList = new StringBuilder();
            for (ReportItem item : ReportItem.values()) {
                if (columnList.length() == 0) {
                    columnList.append(item.getDBColumnName());
                    valuesList.append("?");
                } else {
                    columnList.append(", ").append(item.getDBColumnName());
                    valuesList.append(", ?");
                }
            }

            INSERT_RDOC_TEMPLATE = String.format(INSERT_RDOC_TEMPLATE, columnList, valuesList);
            logger.info("Insert RDOC template statament: " + INSERT_RDOC_TEMPLATE);
        }

        return INSERT_RDOC_TEMPLATE;
    }
    
    /**
     * Builds the SET list from every ReportItem except DocName, DocCode, Category and IsIMCE,
     * which identify the row rather than change. For example, items A and B would give UPDATE RDOC
     * SET  A = ?, B = ? WHERE DocName = ? AND DocCode = ? and so on, with the key placeholders
     * last.
     */
    public static synchronized String createUpdateTemplate() {
    	if (UPDATE_RDOC_TEMPLATE == null){
    		UPDATE_RDOC_TEMPLATE = "UPDATE RDOC SET %s WHERE DocName = ? AND DocCode = ? AND IsIMCE='Y' AND Category='C'";
    		StringBuilder columnList = new StringBuilder();
    		for(ReportItem item: ReportItem.values()){
    			if(item == ReportItem.DOCNAME || item == ReportItem.DOCCODE || item == ReportItem.CATEGORY
            			|| item == ReportItem.ISIMCE)
            		continue;
            	else{
            		if (columnList.length() == 0){
            			columnList.append(" "+item.getDBColumnName()+" = ?");
            		} else {
                        columnList.append(", "+item.getDBColumnName()+" = ?");
                    }
            	}
    		}
    		
    		UPDATE_RDOC_TEMPLATE = String.format(UPDATE_RDOC_TEMPLATE, columnList);
    		logger.info("Update RDOC template statement: " + UPDATE_RDOC_TEMPLATE);
    	}
    	
    	return UPDATE_RDOC_TEMPLATE;
    	
    }

    /**
     * Returns an unexecuted call to the permission procedure, with report name, menu object type
     * and DocCode as its three arguments; the caller executes and closes it. The procedure is
     * created from its bundled script on first need, under the class lock.
     */
    private PreparedStatement getInsertCDPMStmt(Connection conn, Report report, String docCode) throws SQLException{
  	   synchronized (HybridCRDeployer.class) {
             DBUtility utility = new SQLServerDBUtility();
             if (!utility.isSPExists(targetSchema, SBO_B1A_CR_ADD_PERM)) {
                 String sqlFilePath = "/com/sap/businessone/cr/deployment/"+SBO_B1A_CR_ADD_PERM+".sql";
                 logger.info(sqlFilePath);
                 utility.createDBObject(targetSchema, sqlFilePath);
             }
         }
         
         CallableStatement callStmt = conn.prepareCall("{call "+SBO_B1A_CR_ADD_PERM+"(?,?,?)}");   
        
         callStmt.setString(1, report.getName());
         callStmt.setInt(2, report.getReportMenuPath().getMenu().getObjectType());
         callStmt.setString(3, docCode);
         
         return callStmt;
    }
    
    /**
     * Prepares the OCMN insert for the report's menu entry, with the new DocCode as ObjectKey. The
     * caller executes and closes the statement.
     */
    private PreparedStatement getInsertOCMNStatement(Connection conn, Report report, String docCode) throws SQLException {
        PreparedStatement ps = null;
        ps = conn.prepareStatement(inserOCMN);
        ReportMenuPath.ReportMenu menu = report.getReportMenuPath().getMenu();
		// A random UUID with its hyphens stripped gives a 32-character hex string, used both as
		// the row GUID and as its MenuUID.
		String guid = UUID.randomUUID().toString().replace("-", "");
		String name = menu.getName();
		String father = menu.getParent();
		String type = menu.getType();
		String subMenu = menu.getSubMenu();
		String menuID = guid;
		int objectType = menu.getObjectType();
		// A non-numeric sort order throws NumberFormatException here, which insertReport does not
		// catch.
		int sortOrder = Integer.parseInt(menu.getSortOrder());

	    ps.setString(1, guid);
	    ps.setString(2, name);
	    ps.setString(3, father);
	    ps.setString(4, type);
	    ps.setString(5, subMenu);
	    ps.setString(6, menuID);
	    ps.setInt(7, objectType);
	    ps.setString(8, docCode);
	    ps.setInt(9, sortOrder);
        
        return ps;
    }
    
    /**
     * Returns the lowest unused code of the form RCRI followed by four digits, filling gaps first.
     * For example, existing {RCRI0001, RCRI0003} gives RCRI0002, and {RCRI0001, RCRI0002} gives
     * RCRI0003. With no existing codes the loop does not run and the result is RCRI0001.
     */
    public String nextValidRDocCode(Connection conn) {
        JDBCTemplate jdbcTemplate = new JDBCTemplate(conn);
        String sql = "SELECT DocCode from RDOC R WHERE R.DocCode like 'RCRI%'";
        Set<String> docIDSet = null;
        
    	docIDSet = jdbcTemplate.executeQuery(sql, new DataReceivedCallback<Set<String>>(){
            @Override
            public Set<String> received(ResultSet rs) throws SQLException {
                Set<String> tempSet = new HashSet<String>();
                while (rs.next()) {
                	 tempSet.add(rs.getString(1));
                }
                return tempSet;
            }
        });
        
        if(docIDSet != null){
        	//Find the next available index
        	int nextID;
        	// Among k existing codes, at least one of the numbers 1 to k+1 is free. The loop tests
        	// 1 to k, and if all of them are taken it falls through to k+1.
        	for(nextID = 1; nextID <= docIDSet.size(); nextID++){
        		String nextDocID = String.format("RCRI%04d", nextID);
         		if(!docIDSet.contains(nextDocID))
         			return nextDocID;
         	}
        	return String.format("RCRI%04d", nextID);
        }
        	
        return "RCRI0001";
    }

    /**
     * Built lazily by createInsertTemplate and createUpdateTemplate, and shared by every instance
     * once set.
     */
    static String INSERT_RDOC_TEMPLATE = null;
    static String UPDATE_RDOC_TEMPLATE = null;
    private static final Log logger = LogFactory.getLogger(HybridCRDeployer.class.getSimpleName());
    /**
     * These deletes match only rows with IsIMCE 'Y', Author 'System' and Category 'C', so
     * user-created reports are left alone.
     */
    private static final String delRDocSQL = "DELETE FROM RDOC WHERE IsIMCE = 'Y' AND Author='System' AND Category='C';";
    private static final String delMenuSQL = "DELETE M from OCMN M inner join RDOC R ON M.ObjectKey = R.DocCode AND R.IsIMCE='Y' AND R.Author='System' AND R.Category='C';";
    private static final String delPERMSQL = "DELETE P from CDPM P inner join RDOC R ON P.ObjectKey = R.DocCode AND R.IsIMCE='Y' AND R.Author='System' AND R.Category='C';";
    private static final String DEL_CR_SP = "SBO_B1A_DEL_CR";
    public static final String SBO_B1A_CR_ADD_PERM = "SBO_B1A_CR_ADD_PERM";
    
    private static final String inserOCMN = "INSERT INTO OCMN(GUID, Name, Father, Type, SubMenu, MenuUID, ObjectType, ObjectKey,  SortOrder)"
			+ " VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?)";
   
    
}
