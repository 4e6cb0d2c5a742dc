/*
 * Describes one dashboard package that has been unpacked on disk. The constructors fix the schema
 * and the package code, looking the code up in OWPK by AbsEntry when given a number, and then init
 * reads Info.xml from the package folder. From it they take the version and a list of dashboard
 * descriptions, each with the queries of its own category. The static helpers build the OWPK
 * lookup query, with column quoting chosen by SystemConfig, and compute the package folder path
 * that both constructors use.
 */
package com.sap.businessone.dashboard.deployment;

import com.sap.businessone.config.SystemConfig;
import com.sap.businessone.dashboard.DashboardManager;
import com.sap.businessone.dataconnection.DataSourceManager;
import com.sap.businessone.jdbc.DataReceivedCallback;
import com.sap.businessone.jdbc.JDBCTemplate;
import com.sap.businessone.jdbc.JDBCUtil;
import com.sap.businessone.log.Log;
import com.sap.businessone.log.LogFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class DashboardPackage {
	public final static String TABLENAME = "OWPK";
	
	private final static Log logger = LogFactory.getLogger(DashboardPackage.class.getSimpleName());
	
	private boolean initialized = false;
	
	private String targetSchema = null;
	
	/**
	 * Maps OWPK columns to their database names; getQuotedColumnName wraps the name in double
	 * quotes padded with spaces unless the system is hybrid, so PackageCode yields  "PackagCode"
	 * and the padding keeps it apart from the SQL words it is appended between.
	 */
	public enum Column{
		ABSEntry("AbsEntry"),
		PackageCode("PackagCode"),
		PackageNAME("PackagName");
		
		String dbColumnName;
		Column(String dbColumnName){
			this.dbColumnName = dbColumnName;
		}
		
		String getQuotedColumnName(){
			if(SystemConfig.isHybridSolution()){
				return dbColumnName;
			}else{
				return " \""+dbColumnName+"\" ";
			}
		}
	}
	

	private String packageCode;
	private String version;
	
	List<DashboardMetaInfo> dashboardMetaInfoList = new ArrayList<DashboardMetaInfo>();
	
	public DashboardPackage(String targetSchema, String packageCode) {
		this.targetSchema = targetSchema;
		this.packageCode = packageCode;
		init();
	}

	/**
	 * The code is resolved from OWPK first; if no row matches or the query fails, packageCode is
	 * null and the folder path checked by init ends in a segment named null.
	 */
	public DashboardPackage(String targetSchema, int absEntry) {
		this.targetSchema = targetSchema;
		this.packageCode = getPackageCode(targetSchema, absEntry);
		init();
	}
	

	/**
	 * initialized becomes true only when Info.xml exists, parses and carries the expected code;
	 * every failure path logs and returns with the flag still false, keeping whatever version and
	 * dashboards were read before the failure.
	 */
	private void init(){
		if(initialized){
			logger.info("The instance of OWPK has already been initialized: "+ toString());
			return;
		}
		
		// 1. target package path
		String dashboardPkgDestPath = getPacakgeDestDir(targetSchema, packageCode);
		
		// 2. Sanity Check
		File pkgDir  = new File(dashboardPkgDestPath);
		// Info.xml must be a regular file directly inside the package folder; a directory of that
		// name counts as missing.
		File infoXML = new File(pkgDir,"Info.xml");
		if(infoXML.exists()&&infoXML.isFile()){
			Reader reader;
			try {
				// The reader is opened outside the inner try so its finally closes it after both a
				// successful parse and a parse error.
				reader = new InputStreamReader(new FileInputStream(infoXML), "UTF-8");
				try{
					DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
					// Do not resolve external entities or DTDs
					dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
					dbFactory.setXIncludeAware(false);
					dbFactory.setExpandEntityReferences(false);
					DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
					InputSource is = new InputSource(reader); 
					is.setEncoding("UTF-8");
					Document doc = dBuilder.parse(is);
					doc.getDocumentElement().normalize();
					
					// Only the first Code, Version and UserQueryGroup elements are read; a Code
					// text that differs from the expected package code makes init stop before any
					// dashboards are loaded.
					Node packageCodeNode = doc.getElementsByTagName("Code").item(0);
					String localCode = packageCodeNode.getTextContent();
					if(!localCode.equals(packageCode)){
						logger.error("the code defined in the info.xml of local zip file is not expected");
						return;
					}
					
					Node versionNode = doc.getElementsByTagName("Version").item(0);
					this.version = versionNode.getTextContent();
					
					NodeList dashboardNodes = doc.getElementsByTagName("Dashboard");
					
					Node userQueryGrpNode = doc.getElementsByTagName("UserQueryGroup").item(0);
					// All queries of the UserQueryGroup are collected first and later handed out
					// to dashboards by their category attribute.
					NodeList totalQueryNodeList = ((Element)userQueryGrpNode).getElementsByTagName("Query");
					List<DashboardQuery> totalQueries = new ArrayList<DashboardQuery>();
					
					for(int j=0;j<totalQueryNodeList.getLength();++j){
						DashboardQuery query = new DashboardQuery();
						
						Element queryElement = (Element)totalQueryNodeList.item(j);
						query.setName(queryElement.getAttribute("name"));
						query.setSql(queryElement.getTextContent());
						query.setCategory(queryElement.getAttribute("category"));
						totalQueries.add(query);
					}
					/*
					 * Sort the queries; the per-dashboard lookup below relies on this order
					 */
					Collections.sort(totalQueries);
					logger.info(totalQueries);
					
					for(int i=0;i<dashboardNodes.getLength();++i){
						Element dashboardNode = (Element)dashboardNodes.item(i);
						DashboardMetaInfo dashboardMetaInfo = new DashboardMetaInfo();
						
						String code = dashboardNode.getAttribute("code");
						String name = dashboardNode.getAttribute("name");
						String note = dashboardNode.getAttribute("note");
						String status = dashboardNode.getAttribute("status");
						
						dashboardMetaInfo.setCode(code);
						dashboardMetaInfo.setName(name);
						dashboardMetaInfo.setNote(note);
						dashboardMetaInfo.setStatus( status.equalsIgnoreCase("I") ? DashboardMetaInfo.DashboardStatus.InActive : DashboardMetaInfo.DashboardStatus.Active );
						
						dashboardMetaInfoList.add(dashboardMetaInfo);
						
						// A dashboard owns the queries whose category equals
						// packageCode_code_QUERY, so package PK1 with dashboard D01 looks for
						// PK1_D01_QUERY.
						String category = this.packageCode+"_"+code+"_QUERY";
						
						// For sorted categories A, B, B, C and target B, the loop skips A,
						// attaches both B queries, then breaks at C without looking further.
						boolean found=false;
						for(DashboardQuery query : totalQueries){
							if(query.getCategory().equals(category)){
								dashboardMetaInfo.getQueryList().add(query);
								found=true;
							}else if(found){
								// 从这个查询在list中被确认被发现开始，如果当前的查询的分类有不同
								// 那么说明在后面将不会有类似的查询再出现，可以跳出本次循环了
								break;
							}
						}
					}
					logger.info(dashboardMetaInfoList);
					
				}finally{
					if(reader!=null){
						reader.close();
					}
				}
			} catch (ParserConfigurationException e) {
				// Parse and I/O failures are logged and swallowed, so the constructor still
				// returns normally and the instance simply stays uninitialized.
				logger.error(e.getMessage());
				e.printStackTrace();
				return;
			} catch (SAXException e) {
				logger.error(e.getMessage());
				e.printStackTrace();
				return;
			} catch (IOException e) {
				logger.error(e.getMessage());
				e.printStackTrace();
				return;
			}
			
		}else{
			logger.error("Info.xml is not existed at the specified path: "+infoXML.getAbsolutePath());
			return;
		}
		
		initialized = true;
	}
	
	public String getPacakgeCode() {
		return packageCode;
	}

	/**
	 * The setters only change fields; they do not reread Info.xml or rebuild the dashboard list.
	 */
	public void setPackageCode(String packageCode) {
		this.packageCode = packageCode;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}
	
	public List<DashboardMetaInfo> getDashboardMetaInfoList() {
		return dashboardMetaInfoList;
	}

	public void setDashboardMetaInfoList(
			List<DashboardMetaInfo> dashboardMetaInfoList) {
		this.dashboardMetaInfoList = dashboardMetaInfoList;
	}

	/**
	 * Builds base/SCHEMA/packageCode/ with a trailing separator, the base coming from the system
	 * property named by DashboardManager; schema sbodemo and code PK1 give base/SBODEMO/PK1/, and
	 * Locale.US keeps upper-casing independent of the default locale.
	 */
	static public String getPacakgeDestDir(String targetSchema, String packageCode){
		String schema = targetSchema.toUpperCase(Locale.US);
		String baseDir = System.getProperty(DashboardManager.getDashboardDirProp());
		return baseDir + File.separator + schema + File.separator + packageCode + File.separator;
	}

	/**
	 * Unlike the String variant, this throws IllegalArgumentException when the AbsEntry yields no
	 * package code, whether from a missing row or a query error.
	 */
	static public String getPackageDestDir(String targetSchema, int absEntry){
		String pkgCode = getPackageCode(targetSchema, absEntry);
		if(pkgCode == null){
			String errMsg = String.format("The target schema \"%s\" or absEntry \"%d\" is invalid", targetSchema, absEntry);
			throw new IllegalArgumentException(errMsg);
		}
		
		return getPacakgeDestDir(targetSchema, pkgCode);
	}
	
	/**
	 * Get the package code from database OWPK table via the absEntry provided
	 * The package code is the name of the folder which restore the zip file extracted
	 */
	static public String getPackageCode(String targetSchema, int absEntry){
		// Returns null when no OWPK row has this AbsEntry or when the query throws, since the
		// SQLException is only printed.
		String packageCode = null;
		Connection conn = null;
		
		StringBuilder sqlBuilder = new StringBuilder("SELECT ");
		sqlBuilder.append(Column.PackageCode.getQuotedColumnName());
		sqlBuilder.append(" FROM ").append(TABLENAME);
		sqlBuilder.append(" WHERE ").append(Column.ABSEntry.getQuotedColumnName()).append("=?");
		
		logger.info(sqlBuilder.toString());
		try {
			conn = DataSourceManager.getSrcDBConnection(targetSchema);
			JDBCTemplate jdbcTemplate = new JDBCTemplate(conn);
			Object[] parameters = new Object[]{absEntry};
			packageCode = jdbcTemplate.executePreparedQuery(sqlBuilder.toString(), parameters, new DataReceivedCallback<String>(){
				@Override
				public String received(ResultSet rs) throws SQLException {
					String code = null;
					if(rs.next()){
						code = rs.getString(Column.PackageCode.dbColumnName);
					}
					return code;
				}
				
			});
		} catch (SQLException e) {
			e.printStackTrace();
		}finally{
			JDBCUtil.close(conn); 
		}

		return packageCode;
	}	
}
