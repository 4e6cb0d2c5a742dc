package com.sap.businessone.dashboard.deployment;

import com.sap.businessone.config.SystemConfig;
import com.sap.businessone.content.ContentCategory;
import com.sap.businessone.content.ContentDeployer;
import com.sap.businessone.content.ContentDeployerUtil;
import com.sap.businessone.content.ContentException;
import com.sap.businessone.dataconnection.DataSourceManager;
import com.sap.businessone.jdbc.DataReceivedCallback;
import com.sap.businessone.jdbc.JDBCTemplate;
import com.sap.businessone.jdbc.JDBCUtil;
import com.sap.businessone.log.Log;
import com.sap.businessone.log.LogFactory;
import com.sap.businessone.util.FileUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Base for deploying one dashboard package (an OWPK row, by absEntry) into one company schema.
 * install() either uses the package bundled with B1A or extracts the one stored in OWPK.
 */
abstract class AbstractDashboardDeployer implements ContentDeployer {

	private static final Log logger = LogFactory.getLogger(AbstractDashboardDeployer.class.getSimpleName());
	
	
	protected String targetSchema;	// target company
	protected int absEntry;	// "OWPK"."AbsEntry", as well as the ID of the Dashboard Package in the sytem of B1 Branch
	
	AbstractDashboardDeployer(String targetSchema, int absEntry){
		this.targetSchema = targetSchema;
		this.absEntry = absEntry;
	}
	
	static private String getSourcePackageDir(){
		// <catalina.home>/content/Dashboard
		String tomcatPath = System.getProperty("catalina.home");
		return tomcatPath+ File.separator + "content" + File.separator + "Dashboard";
	}
	
	/**
	 * DAB package file path on local system(B1A web application)
	 * @param targetSchemaName
	 * @return
	 * @throws ContentException
	 */
	protected static String getSourcePackageName(String targetSchemaName) throws ContentException{
		String locale = ContentDeployerUtil.getCompanyCountryName(targetSchemaName);
		String packageDir = getSourcePackageDir();
		// The file name is the company country name in upper case plus ".zip", e.g. "de" gives
		// ".../content/Dashboard/DE.zip".
		String zipFilePath = packageDir + File.separator + locale.toUpperCase() + ".zip";
		logger.info(zipFilePath);
		
		return zipFilePath;
	}
	
	/**
	 * Install a Dashboard Package (DAB Package)
	 * 1. If the package code starts with "SAP", the B1A version package is used and the B1 tables are materialized.
	 * 2. Otherwise, the package is downloaded from the B1 server database and extracted.
	 */
	@Override
	public void install()throws ContentException{
		if(useB1APackage()){
			materializeB1Table();
		}else{
			downloadAndExtractPackage();
		}
	}
	
	@Override
	public boolean useB1APackage() throws ContentException{
		String code = getPackageCodeFromDB();
		// The prefix test is case-sensitive: "SAPX" matches, "sapx" does not.
		return code != null && code.startsWith("SAP");
	}
	
	/**
	 * Extract package from B1 server database and save to the file system
	 * - Ensure the clean deployment folder before calling this method
	 * @throws ContentException 
	 */
	public synchronized void downloadAndExtractPackage() throws ContentException{
		/*
		 *  Retrieve Dashboard Package(Zip File) from B1 Server DB
		 */
		// 1. Get inputStream from B1 Server DB
		// 2. Create a temp zip file on B1 Server FS.
		// 3. Unzip
		
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sql = null;
		
		// Hybrid uses unquoted identifiers. Otherwise the mixed-case column names must be quoted
		// to keep their case.
		if(SystemConfig.isHybridSolution()){
			sql = "SELECT Content FROM OWPK WHERE ISIMDB = 'Y' AND AbsEntry=? ";
		}else{
			sql = "SELECT \"Content\" FROM OWPK WHERE ISIMDB = 'Y' AND \"AbsEntry\"=?";
		}
		
		try{
			conn = DataSourceManager.getSrcDBConnection(targetSchema);
			stmt = conn.prepareStatement(sql);
			stmt.setInt(1, absEntry);
			rs = stmt.executeQuery();
			
			// With no row or a null blob nothing is extracted and no error is raised, so the
			// destination folder is left as it was.
			if(rs.next()){
				Blob content = rs.getBlob(1);
				if(content!=null){
					InputStream blobIn = content.getBinaryStream();
					
					String tempDir = System.getProperty("java.io.tmpdir");
					// synchronized only locks this instance, so a random UUID keeps temp files of
					// other deployers from clashing in the shared temp dir.
					String zipFile = tempDir+File.separator+UUID.randomUUID().toString()+".zip";
					OutputStream fout = null;
					try{
						fout = new BufferedOutputStream(new FileOutputStream(zipFile));
						int len=0;
						byte[] buf = new byte[1024];
						while((len=blobIn.read(buf))!=-1){
							fout.write(buf,0,len);
						}
						fout.flush();
					}finally{
						// The stream is closed before unzip so every buffered byte is on disk.
						if(fout!=null) fout.close();
					}
					File tmpZipFile = new File(zipFile);
					// Resolving the destination reads OWPK again and throws an unchecked
					// IllegalArgumentException, not a ContentException, when no package code is
					// found.
					FileUtil.unzip(tmpZipFile, DashboardPackage.getPackageDestDir(targetSchema, absEntry));
					// If the temp file cannot be removed now, it is removed when the JVM exits.
					if(!tmpZipFile.delete()){
						tmpZipFile.deleteOnExit();
					}
				}
			}
		}catch(IOException e){
			logger.error("Failed to extract the zip file from B1 Database to B1 server file system");
			throw new ContentException(ContentCategory.DASHBOARD, e);
		}catch(SQLException e){
			logger.error("Failed to extract the zip file from B1 Database to B1 server file system");
			throw new ContentException(ContentCategory.DASHBOARD, e);
		}finally{
			JDBCUtil.close(conn, stmt, rs);
		}
	}

	/**
	 * Remove the extracted package folder of this package from the file system
	 */
	@Override
	public void unInstall(){
		// The folder path comes from the OWPK row, so uninstall needs that row to still exist, or
		// it throws IllegalArgumentException.
		File destExtractedPackages = new File(DashboardPackage.getPackageDestDir(targetSchema, absEntry));
		if(destExtractedPackages.exists()){
			FileUtil.deleteRecursive(destExtractedPackages, true);
		}
		
	}
	
	private String getPackageCodeFromDB(){
		Map<String,String> info = getPackageInfoFromDB();
		if(info!=null){
			// The key must match the "PackagCode" key written in the callback below.
			return info.get("PackagCode");
		}
		
		return null;
	}
	
	/**
	 * Returns an empty map when no row matches and null when the query fails (the error is only
	 * logged).
	 */
	private Map<String,String> getPackageInfoFromDB(){
		Connection conn = null;
		
		// Hybrid uses unquoted identifiers; otherwise they are quoted to keep their case.
		String sql = SystemConfig.isHybridSolution()
				? "SELECT  Author, Version, PackagCode FROM OWPK WHERE absEntry = ?"
				: "SELECT  \"Author\", \"Version\", \"PackagCode\" FROM OWPK WHERE \"AbsEntry\" = ?";
		try{
			conn = DataSourceManager.getSrcDBConnection(targetSchema);
			JDBCTemplate template = new JDBCTemplate(conn);
			Object[] paramters = {absEntry};
			Map<String, String> packInfo = template.executePreparedQuery(sql, paramters, new DataReceivedCallback<Map<String, String>>(){
				@Override
				public Map<String, String> received(ResultSet rs) throws SQLException {
					Map<String,String> info = new HashMap<String, String>();
					if(rs.next()){
						String author = rs.getString(1);
						String version = rs.getString(2);
						String code = rs.getString(3);
						
						info.put("Author", author);
						info.put("Version", version);
						info.put("PackagCode", code);
					}
					return info;
				}
				
			});
			
			return packInfo;
		}catch(SQLException e){
			logger.error(e.getMessage());
		}finally{
			JDBCUtil.close(conn);
		}
		
		return null;
	}
	

}
