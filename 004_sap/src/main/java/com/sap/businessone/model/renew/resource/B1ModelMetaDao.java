/*
 * Reads and writes content-package metadata: the OHMM header table, its HMM1 view lines and HMM2
 * version lines, and the company version in CINF. It works through connections that a
 * ConnectionProvider supplies for one schema. Every statement is written with %-delimited tokens
 * and passed through NativeQueryTransformer for the provider's source database type before it is
 * prepared. Each query method opens its own connection and closes it in a finally block. Packages
 * are addressed by DocEntry, mostly passed in as a string and parsed as an int. uploadSAPPackage
 * writes a new package as entry 1 (header, then view lines, then version lines), and
 * isSAPPackageExist checks for that same entry.
 */
package com.sap.businessone.model.renew.resource;

import com.sap.b1.common.utils.JdbcUtils;
import com.sap.businessone.jdbc.JDBCUtil;
import com.sap.businessone.log.Log;
import com.sap.businessone.log.LogFactory;
import com.sap.businessone.model.renew.config.ModelLanguage;
import com.sap.businessone.model.renew.connection.ConnectionProvider;
import com.sap.businessone.model.renew.sdk.ContentPackageMetadata;
import com.sap.businessone.model.renew.sdk.Model;
import com.sap.businessone.model.renew.sdk.ModelType;
import com.sap.businessone.model.renew.sdk.PackageVersion;
import com.sap.businessone.model.renew.util.ContentPackageUtil;
import com.sap.businessone.model.renew.util.NativeQueryTransformer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class B1ModelMetaDao {
	private static final Log logger = LogFactory.getLogger(B1ModelMetaDao.class);
	/**
	 * Supplies both the connection for schemaName and the database type used to translate every
	 * script; the dao keeps no other state between calls.
	 */
	private ConnectionProvider cp;
	private String schemaName;
	public B1ModelMetaDao(String schemaName, ConnectionProvider cp) {
		this.schemaName = schemaName;
		this.cp = cp;
	}

	/**
	 * Writes the status character of the given package; for example DEPLOYED is stored as the
	 * string "D". Only a null id is skipped; an empty or non-numeric id reaches Integer.parseInt
	 * and throws NumberFormatException rather than SQLException.
	 */
	public void setDeployStatus(String docEntry, PackageStatus status) throws SQLException {
		if(docEntry == null){
			return;
		}
		Connection conn = null;
		PreparedStatement ps = null;
		String script = "update %OHMM% set %Status%=? where %DocEntry%=?";
		script = NativeQueryTransformer.toNative(script, cp.getSourceDBType());
		logger.debug(script);
		
		try {
			conn = cp.getSourceConnection(schemaName);
			ps = conn.prepareStatement(script);
			ps.setString(1, String.valueOf(status.getIdentifier()));
			ps.setInt(2, Integer.parseInt(docEntry));
			ps.executeUpdate();
		}catch (SQLException e){
			throw new SQLException(e);
		}finally {
			JDBCUtil.close(conn, ps);
		}
	}
	
	/**
	 * Unlike setDeployStatus, an empty id is skipped as well as null. The language is stored by
	 * its code, the same value getCurrentModelLanguage later maps back with
	 * ModelLanguage.valueOfCode.
	 */
	public void setModelLanguage(String docEntry, ModelLanguage language) throws SQLException {
		if(docEntry == null || "".equalsIgnoreCase(docEntry)){
			return;
		}
		Connection conn = null;
		PreparedStatement ps = null;
		
		String query = "UPDATE %OHMM% set %Language%=? WHERE %DocEntry%=?";
		query = NativeQueryTransformer.toNative(query, cp.getSourceDBType());
		logger.debug(query);
		
		try {
			conn = cp.getSourceConnection(schemaName);
			ps = conn.prepareStatement(query);
			ps.setString(1, language.getCode());
			ps.setInt(2, Integer.parseInt(docEntry));
			ps.executeUpdate();
		}catch (SQLException e){
			throw new SQLException(e);
		}finally {
			JdbcUtils.close(conn, ps);
		}
		
	}
	
	/**
	 * Falls back to ModelLanguage.DEFAULT for a null or empty id and when no row matches;
	 * otherwise the stored code is mapped with ModelLanguage.valueOfCode.
	 */
	public ModelLanguage getCurrentModelLanguage(String docEntry) throws SQLException {
		if(docEntry == null || "".equalsIgnoreCase(docEntry)){
			return ModelLanguage.DEFAULT;
		}
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		ModelLanguage language = ModelLanguage.DEFAULT;
		
		String query = "SELECT %Language% FROM OHMM WHERE %DocEntry%=?";
		query = NativeQueryTransformer.toNative(query, cp.getSourceDBType());
		logger.debug(query);
		
		try {
			conn = cp.getSourceConnection(schemaName);
			ps = conn.prepareStatement(query);
			ps.setInt(1, Integer.parseInt(docEntry));
			rs = ps.executeQuery();
			if (rs.next()) {
				String langCode = rs.getString(1);
				language = ModelLanguage.valueOfCode(langCode);
			}
		}catch (SQLException e){
			throw new SQLException(e);
		}finally {
			JdbcUtils.close(conn, ps, rs);
		}
		
		return language;
	}
	
	/**
	 * Stamps the package with the current date and time of day: the date as java.sql.Date and the
	 * time as an int built from hours, minutes and seconds.
	 */
	public void updateDeployTime(String absEntry) throws SQLException {
		Connection conn = null;
		PreparedStatement ps = null;
		
		String script = "update %OHMM% set %DeployDate%=?, %DeployTime%=? where %DocEntry% = ?";
		script = NativeQueryTransformer.toNative(script, cp.getSourceDBType());
		logger.debug(script);
				
		try {
			conn = cp.getSourceConnection(schemaName);
			ps = conn.prepareStatement(script);
			
			Date date = new Date(System.currentTimeMillis());
			int hour = date.getHours();
			int min = date.getMinutes();
			int sec = date.getSeconds(); 
			// time stored as HHmmss
			String timeStr = String.format("%02d%02d%02d", hour, min, sec);
			// Zero-padding then parsing drops the leading zero; for example 09:05:07 becomes the
			// text "090507" and the stored value 90507.
			int timeValue = Integer.parseInt(timeStr);
			
			ps.setDate(1, new java.sql.Date(date.getTime()));
			ps.setInt(2, timeValue);
			ps.setInt(3, Integer.parseInt(absEntry));
			ps.executeUpdate();
		}catch (SQLException e){
			throw new SQLException(e);
		}finally {
			JDBCUtil.close(conn, ps);
		}
	}

	/**
	 * Copies the InfoFile blob of the package into a new file under java.io.tmpdir, named by a
	 * random UUID plus ".zip", and returns its path. It returns null when no row matches or the
	 * blob is null, and the file is left for the caller to handle.
	 */
	public String downloadContentPackage(String absEntry) throws SQLException, IOException{
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String script = "SELECT %InfoFile% FROM %OHMM% WHERE %DocEntry%=?";
		script = NativeQueryTransformer.toNative(script, cp.getSourceDBType());
		logger.debug(script);
		
		InputStream blobIn = null;
		BufferedOutputStream fout = null;
		String zipFileName = null;
		try {
			conn = cp.getSourceConnection(schemaName);
			stmt = conn.prepareStatement(script);
			stmt.setInt(1, Integer.parseInt(absEntry));
			rs = stmt.executeQuery();
			if(rs.next()){
				Blob content = rs.getBlob(1);
				if(content != null){
					blobIn = content.getBinaryStream();
					String tempDir = System.getProperty("java.io.tmpdir");
					zipFileName = tempDir + File.separator + UUID.randomUUID().toString() + ".zip";
					logger.info("Downloading the zip file to : " + zipFileName);
					fout = new BufferedOutputStream(new FileOutputStream(zipFileName));
					int len = 0;
					byte[] buf = new byte[1024];
					// Copies in 1024-byte chunks until read returns -1 at end of stream; flush
					// pushes the buffered tail to the file before it is closed.
					while((len = blobIn.read(buf)) != -1){
						fout.write(buf, 0, len);
					}
					fout.flush();
				}
			}
		} catch (SQLException e) {
			throw new SQLException(e);
		} catch (IOException e) {
			throw new IOException(e);
		}finally {
			// The output file is closed on its own so that a close failure is only logged and does
			// not replace the method's result or exception.
			JDBCUtil.close(conn, stmt, rs);
			if(fout != null){
				try {
					fout.close();
				} catch (IOException e) {
					logger.error(e.getMessage(), e);
				}
			}
		}
		return zipFileName;
	}
	
	
	/**
	 * Rebuilds Model objects from the HMM1 lines of one package, all with ModelLanguage.DEFAULT. A
	 * row is skipped when ModelType.valueOfAbbr does not know its type abbreviation or when
	 * Model.parseFromFullName returns null for its name.
	 */
	public List<Model> getModelsInB1(String docEntry) throws SQLException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String script = "SELECT %ViewType%, %ViewName% FROM HMM1 WHERE %DocEntry%=?";
		script = NativeQueryTransformer.toNative(script, cp.getSourceDBType());
		logger.debug(script);

		List<Model> models = new ArrayList<Model>();
		try {
			conn = cp.getSourceConnection(schemaName);
			stmt = conn.prepareStatement(script);
			stmt.setInt(1, Integer.parseInt(docEntry));
			rs = stmt.executeQuery();
			while (rs.next()) {
				String abbrViewType = rs.getString(1);
				String viewFullName = rs.getString(2);
				ModelType type = ModelType.valueOfAbbr(abbrViewType);
				logger.debug(String.format("Find View [%s] of type [%s]", viewFullName, type == null ? null : type.name()));
				String[] props = Model.parseFromFullName(viewFullName);
				if (type == null || props == null) {
					continue;
				}
				Model model = null;
				// One part is taken as a view name in the company's root package. Two parts are a
				// relative package and a view name, and the package is widened to its full name
				// for this schema. Any other length yields no model and the row is dropped.
				if (props.length == 1) {
					model = new Model(schemaName, ContentPackageUtil.getCmpRootPkgName(schemaName), props[0], type, ModelLanguage.DEFAULT);
				} else if (props.length == 2) {
					String packageName = ContentPackageUtil.toFullName(schemaName, props[0]);
					model = new Model(schemaName, packageName, props[1], type, ModelLanguage.DEFAULT);
				}

				if (model != null) {
					models.add(model);
				}
			}
		} catch (SQLException e) {
			throw new SQLException(e);
		} finally {
			JDBCUtil.close(conn, stmt, rs);
		}

		return models;
	}
	

	
	/**
	 * Appends view lines for the given models to package docEntry, numbering them after the
	 * current highest LineNum; a null or empty list does nothing.
	 */
	public void createMetaInB1(String docEntry, List<Model> models) throws SQLException {
		if (models == null || models.size() == 0) {
			return;
		}

		logger.debug(String.format("Current package id is [%s]", docEntry));
		int absEntry = Integer.parseInt(docEntry);
		String insertScript = "INSERT INTO HMM1 VALUES(?,?,?,?,?,?,?)";
		insertScript = NativeQueryTransformer.toNative(insertScript, cp.getSourceDBType());
		logger.debug(insertScript);
		
		String maxIdQuery = "select MAX(%LineNum%) from HMM1 where %DocEntry%=?";
		maxIdQuery = NativeQueryTransformer.toNative(maxIdQuery, cp.getSourceDBType());
		logger.debug(maxIdQuery);		

		Connection conn = null;
		PreparedStatement pst = null;
		ResultSet rs = null;
		try {
			conn = cp.getSourceConnection(schemaName);
			
			pst = conn.prepareStatement(maxIdQuery);
			pst.setInt(1, absEntry);
			
			rs = pst.executeQuery();
			
			int maxId = 0;
			
			if(rs.next()){
				maxId = rs.getInt(1);
			}
			
			pst = conn.prepareStatement(insertScript);
			// Values are bound in the same order as the columns named in INSERT_HMM1_NEW, with the
			// menu-enable flag fixed to "N". Unlike insertHMM1, ViewName is stored relative to the
			// schema via ContentPackageUtil.toRelativeName.
			for (Model model : models) {
				pst.setInt(1, absEntry);
				maxId++;
				pst.setInt(2, maxId);
				pst.setString(3, model.getModelType().getAbbrName());
				pst.setString(4, ContentPackageUtil.toRelativeName(schemaName, model.getFullName()));
				pst.setString(5, model.getMenu());
				pst.setString(6, "N");
				pst.setString(7, model.getIAEnable());
				pst.addBatch();
			}
			// All rows are sent in one batch after the loop, and a failure is rethrown as is.
			pst.executeBatch();
		} catch (SQLException e) {
			throw e;
		} finally {
			JDBCUtil.close(conn, pst, rs);
		}
	}

	/**
	 * Removes the view lines of package docEntry that match each model's type abbreviation and
	 * schema-relative name, the same key form createMetaInB1 writes. Line numbers of the remaining
	 * rows are left unchanged.
	 */
	public void deleteMetaFromB1(String docEntry, List<Model> models) throws SQLException {
		if (models == null || models.size() == 0) {
			return;
		}
		logger.debug(String.format("Current package id is [%s]", docEntry));
		int absEntry = Integer.parseInt(docEntry);

		String deleteScript = "DELETE FROM HMM1 WHERE %DocEntry%=? AND %ViewType%=? AND %ViewName%=?";
		deleteScript = NativeQueryTransformer.toNative(deleteScript, cp.getSourceDBType());
		logger.debug(deleteScript);

		Connection conn = null;
		PreparedStatement pst = null;
		try {
			conn = cp.getSourceConnection(schemaName);
			pst = conn.prepareStatement(deleteScript);
			for (Model model : models) {
				pst.setInt(1, absEntry);
				pst.setString(2, model.getModelType().getAbbrName());
				pst.setString(3, ContentPackageUtil.toRelativeName(schemaName, model.getFullName()));
				pst.addBatch();
			}
			pst.executeBatch();
		} catch (SQLException e) {
			throw e;
		} finally {
			JDBCUtil.close(conn, pst);
		}
	}

	/**
	 * The four package-list queries differ only in whether they filter on ModelAuth 'SAP' and on
	 * status; all order by deploy date, then deploy time, ascending by default in SQL.
	 */
	public final String SAP_PACKAGE_LIST = "select %DocEntry% from %OHMM% where %ModelAuth% = 'SAP' and %Status% = ? ORDER BY %DeployDate%, %DeployTime%";
	
	public final String SAP_ALL_PACKAGE_LIST = "select %DocEntry% from %OHMM% where %ModelAuth% = 'SAP' ORDER BY %DeployDate%, %DeployTime%";

	public final String ALL_PACKAGE_LIST="select %DocEntry% from %OHMM% ORDER BY %DeployDate%, %DeployTime%";

	public final String ALL_PACKAGE_LIST_WITH_STATUS="select %DocEntry% from %OHMM% where %Status%= ? ORDER BY %DeployDate%, %DeployTime%";

	/**
	 * Picks one of the four queries by SAPOnly and by whether status is null, so only the status
	 * variants have a parameter to bind. On SQLException the stack trace is printed and the
	 * entries read so far, possibly none, are returned instead of an error.
	 */
	public final List<Integer> getPackageEntryList(PackageStatus status, boolean SAPOnly){
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		List<Integer> entryList = new ArrayList<Integer>(); 
		try{
			conn = cp.getSourceConnection(schemaName);
			String sql = null;
			
			if(SAPOnly){
				if(status == null){
					sql = SAP_ALL_PACKAGE_LIST;
					sql = NativeQueryTransformer.toNative(sql, cp.getSourceDBType());
				}else{
					sql = SAP_PACKAGE_LIST;
					sql = NativeQueryTransformer.toNative(sql, cp.getSourceDBType());
				}
				
			}else{
				if(status == null){
					sql = ALL_PACKAGE_LIST;
					sql = NativeQueryTransformer.toNative(sql, cp.getSourceDBType());
				}else{
					sql = ALL_PACKAGE_LIST_WITH_STATUS;
					sql = NativeQueryTransformer.toNative(sql, cp.getSourceDBType());
				}
			}
			
			logger.info(sql);
			
			ps = conn.prepareStatement(sql);
			if (status != null) {
				ps.setString(1, String.valueOf(status.getIdentifier()));
			}
			
			rs = ps.executeQuery();
			while(rs.next()){
				entryList.add(rs.getInt(1));
			}
		}
		catch(SQLException e){
			e.printStackTrace();
		}finally{
			JDBCUtil.close(conn, ps, rs);
		}
		return entryList;
	}
	
	/**
	 * This query has no ModelAuth filter, so getPackageName returns the name of any package entry.
	 */
	public final String SAP_PACKAGE_NAME = "select %ModelName% from %OHMM% where %DocEntry% = ?";
	private static final String INSERT_OHMM = "INSERT INTO OHMM (%DocEntry%, %ModelAuth%, %ModelName%, %Status%, %ModelVer%, %InfoFile%, %ChangeBy%, %CreateDate%, %CreateTime%, [Desc]) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
	/**
	 * HMM1 has two insert forms, the older one without IAEnable and the newer one with it;
	 * insertHMM1 chooses between them by company version.
	 */
	private static final String INSERT_HMM1_OLD = "INSERT INTO HMM1(%DocEntry%, %LineNum%, %ViewType%, %ViewName%, %MenuDesc%, %MenuEnable%) VALUES(?,?,?,?,?,?)";
	private static final String INSERT_HMM1_NEW = "INSERT INTO HMM1(%DocEntry%, %LineNum%, %ViewType%, %ViewName%, %MenuDesc%, %MenuEnable%, %IAEnable%) VALUES(?,?,?,?,?,?,?)";
	private static final String INSERT_HMM2 = "INSERT INTO HMM2(%DocEntry%, %LineNum%, %VerType%, %Ver%)  VALUES(?,?,?,?)";
	
	/**
	 * Returns null when no row matches or when the query fails; a failure is logged.
	 */
	public String getPackageName(Integer absEntry) {
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		String modelName = null;
		try {
			conn = cp.getSourceConnection(schemaName);
			String sql = SAP_PACKAGE_NAME;
			sql = NativeQueryTransformer.toNative(sql, cp.getSourceDBType());
			ps = conn.prepareStatement(sql);
			ps.setInt(1, absEntry);
			rs = ps.executeQuery();
			if(rs.next()){
				modelName = rs.getString(1);
			}
		}catch(SQLException e){
			logger.error(e.getMessage(), e);
		}finally {
			JdbcUtils.close(conn, ps, rs);
		}
		return modelName;
	}
	
	/**
	 * Reads Version from the first row CINF returns; -1 means the table had no row. SQL failures
	 * propagate unwrapped once the resources are closed.
	 */
	public int getCompanyVersion() throws SQLException
	{
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		int companyVersion = -1;
		try {
			conn = cp.getSourceConnection(schemaName);
			String versionSql = "select %Version% from CINF";
			versionSql = NativeQueryTransformer.toNative(versionSql, cp.getSourceDBType());
			ps = conn.prepareStatement(versionSql);
			rs = ps.executeQuery();
			if(rs.next())
			{
				 companyVersion = rs.getInt(1);
			}
		} finally {
			JdbcUtils.close(conn, ps, rs);
		}
		return companyVersion;
	}
	
	/**
	 * Writes a new package in three steps in this order: the OHMM header, then its HMM1 view
	 * lines, then its HMM2 version lines, all under DocEntry 1. Each step obtains its own
	 * connection from the provider.
	 */
	public void uploadSAPPackage(ContentPackageMetadata packageMetadata) throws SQLException, FileNotFoundException 
	{
		insertOHMM(packageMetadata);
		insertHMM1(packageMetadata);
		insertHMM2(packageMetadata);
	}

	
	/**
	 * Inserts the header row with a fixed author, name, description and user, and status "I",
	 * which is the identifier of PackageStatus.IMPORTED. The package version is added, and the zip
	 * file is streamed into InfoFile with the file's length. A missing file raises
	 * FileNotFoundException before the insert runs.
	 */
	private void insertOHMM(ContentPackageMetadata packageMetadata) throws SQLException, FileNotFoundException {
		Connection conn=null;
		PackageVersion version = packageMetadata.getVersion();
		int entry = Integer.parseInt("1");
		File localZipFile = packageMetadata.getPackageFile();
		
		PreparedStatement ps = null;
		
        try {
     	    String author = "SAP";
            String modelName = "SAP HANA Model Package 1";
            String modelDesc = "SAP HANA model package for SAP Business One";
     	    String modelStatus = "I";
     	    String b1User = "SYSTEM";
     	    
			conn = cp.getSourceConnection(schemaName);
            String insertOHMM = INSERT_OHMM;
            insertOHMM = NativeQueryTransformer.toNative(insertOHMM, cp.getSourceDBType());
            
            logger.debug(insertOHMM);
            
            ps = conn.prepareStatement(insertOHMM);
            
            ps.setInt(1, entry);
            ps.setString(2, author);
            ps.setString(3, modelName);
            ps.setString(4, modelStatus);
            ps.setString(5, version.getPackageVersion());
            ps.setBinaryStream(6, new FileInputStream(localZipFile), localZipFile.length());
            ps.setString(7, b1User);
            // One timestamp feeds both columns so that date and time agree: CreateDate as text in
            // yyyy-MM-dd form and CreateTime as an HHmmss int, so 14:30:05 gives 143005.
            Date currentDate = Calendar.getInstance().getTime();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            String dateStr = dateFormat.format(currentDate);
            ps.setString(8,dateStr);
            SimpleDateFormat format = new SimpleDateFormat("HHmmss");
            String timeStr  = format.format(currentDate);
            int timeValue = Integer.parseInt(timeStr);
            ps.setInt(9, timeValue);
            ps.setString(10, modelDesc);
     	    ps.executeUpdate();
        }finally {
			JDBCUtil.close(conn, ps);
		}

	}
	
	/**
	 * Inserts one HMM1 line per model, numbered 1, 2, 3 and so on, storing each model's full name
	 * and a menu-enable flag of "N". The company version is read before the try, on a separate
	 * connection, to decide whether the IAEnable column is written.
	 */
	private void insertHMM1(ContentPackageMetadata packageMetadata) throws SQLException {
		Connection conn=null;
		PreparedStatement ps = null;
		String debugStr = null;
		
	    int entry = Integer.parseInt("1");
        String insertHMM1 = "";
        
        boolean isIAEnableSupported =  ContentPackageMetadata.isIAEnableSupported(getCompanyVersion());
        
        List<Model> modelList =packageMetadata.getModels();
        if(isIAEnableSupported){
        	insertHMM1 = INSERT_HMM1_NEW;
        }else{
        	insertHMM1 = INSERT_HMM1_OLD;
        }
        
        
        try {
            
            insertHMM1 = NativeQueryTransformer.toNative(insertHMM1, cp.getSourceDBType());
            conn = cp.getSourceConnection(schemaName);
            ps = conn.prepareStatement(insertHMM1);
            int i = 0;
            for(Model model : modelList){
           	     ps.clearParameters();
           	     ps.setInt(1, entry);
           	     i++;
           	     ps.setInt(2, i);
           	     ps.setString(3, model.getModelType().getAbbrName());
           	     ps.setString(4, model.getFullName());
                 // A null menu is bound as a typed NVARCHAR null instead of going through
                 // setString.
                 if(model.getMenu() != null)
                        ps.setString(5, model.getMenu());
                 else
                        ps.setNull(5, Types.NVARCHAR);
                 ps.setString(6, "N");
                if(isIAEnableSupported){
                    ps.setString(7,model.getIAEnable());
                }
           	     ps.executeUpdate();
           	     // The debug text is the SQL with its question marks replaced, in order, by the
           	     // bound values, and is used for logging only.
           	     debugStr = new String(insertHMM1);
           	     debugStr = debugStr.replaceFirst("\\?", String.valueOf(entry));
           	     debugStr = debugStr.replaceFirst("\\?", String.valueOf(i));
           	     debugStr = debugStr.replaceFirst("\\?", model.getModelType().getAbbrName());
           	     debugStr = debugStr.replaceFirst("\\?", model.getFullName());
           	     debugStr = debugStr.replaceFirst("\\?", model.getMenu() == null ? "NULL" : model.getMenu());
           	     debugStr = debugStr.replaceFirst("\\?", "N");
           	     logger.debug(debugStr);
            }
        }finally {
			JDBCUtil.close(conn, ps);
		}
	}
	
	/**
	 * Writes version lines for entry 1 using one counter across three groups: "B" for each
	 * supported B1 version, "H" for each supported HANA version, then one "A" line with the
	 * package version. With two B1 versions and one HANA version, the lines are 1 B, 2 B, 3 H and
	 * 4 A.
	 */
	private void insertHMM2(ContentPackageMetadata packageMetadata) throws SQLException {
		Connection conn = null;
		PreparedStatement ps = null;
		String debugStr = null;
		
		int entry = Integer.parseInt("1");
		PackageVersion version = packageMetadata.getVersion();
	    try {
			conn = cp.getSourceConnection(schemaName);
	        String insertHMM2 = INSERT_HMM2;
	        insertHMM2 = NativeQueryTransformer.toNative(insertHMM2, cp.getSourceDBType());
	        ps = conn.prepareStatement(insertHMM2);
	        int j = 0;
	        // B1 version support
	        Set<String> b1Versions = packageMetadata.getSupportedB1Ver();
	        // The iteration order of the returned Set decides the line numbers within each group.
	        for(String b1Version : b1Versions){
	     	    ps.clearParameters();
	     	    ps.setInt(1, entry);
	     	    j++;
	     	    ps.setInt(2, j);
	     	    ps.setString(3, "B");
	     	    ps.setString(4, b1Version);
	     	    ps.executeUpdate();
	     	    debugStr = new String(insertHMM2);
	     	    debugStr = debugStr.replaceFirst("\\?", String.valueOf(entry));
	     	    debugStr = debugStr.replaceFirst("\\?", String.valueOf(j));
	     	    debugStr = debugStr.replaceFirst("\\?", "B");
	     	    debugStr = debugStr.replaceFirst("\\?", b1Version);
	     	    logger.debug(debugStr);
	        }
      
		    // HANA version support
		    Set<String> hanaVersions = packageMetadata.getSupportedHanaVer();
		    for(String hanaVersion : hanaVersions){
	     	    ps.clearParameters();
	     	    ps.setInt(1, entry);
	     	    j++;
	     	    ps.setInt(2, j);
                ps.setString(3, "H");
                ps.setString(4, hanaVersion);
                ps.executeUpdate();
				debugStr = new String(insertHMM2);
				debugStr = debugStr.replaceFirst("\\?", String.valueOf(entry));
				debugStr = debugStr.replaceFirst("\\?", String.valueOf(j));
				debugStr = debugStr.replaceFirst("\\?", "H");
				debugStr = debugStr.replaceFirst("\\?", hanaVersion);
				logger.debug(debugStr);
		    }
      
		    // SAP package version
		    ps.clearParameters();
		    ps.setInt(1, entry);
		    j++;
		    ps.setInt(2, j);
            ps.setString(3, "A");
            ps.setString(4, version.getPackageVersion());
            ps.executeUpdate();
            debugStr = new String(insertHMM2);
            debugStr = debugStr.replaceFirst("\\?", String.valueOf(entry));
            debugStr = debugStr.replaceFirst("\\?", String.valueOf(j));
            debugStr = debugStr.replaceFirst("\\?", "A");
            debugStr = debugStr.replaceFirst("\\?", version.getPackageVersion());
            logger.debug(debugStr);
        }finally {
			JDBCUtil.close(conn, ps);
		}
	}
	
	/**
	 * Looks for the header that uploadSAPPackage writes, an OHMM row with ModelAuth 'SAP' and
	 * DocEntry 1, and returns true when the count is above zero.
	 */
	public boolean isSAPPackageExist() throws SQLException {
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try{
			conn = cp.getSourceConnection(schemaName);
			
			String checkSQL = "SELECT COUNT(1) FROM OHMM WHERE %ModelAuth%='SAP' AND %DocEntry%=?";
			checkSQL = NativeQueryTransformer.toNative(checkSQL, cp.getSourceDBType());
			logger.info(checkSQL);

			ps = conn.prepareStatement(checkSQL);
			ps.setInt(1, Integer.valueOf("1"));
			rs = ps.executeQuery();
			
			if(!rs.next()){
				return false;
			}
			
			return rs.getInt(1) > 0;
			
		}finally{
			JdbcUtils.close(conn, ps, rs);
		}
	}
	
	/**
	 * Each status is stored in OHMM.Status as a single character; getIdentifier gives that
	 * character and valueFromCode maps it back.
	 */
	public enum PackageStatus {
		DEPLOYING('C'), 
		DEPLOYED('D'), 
		IMPORTED('I'), 
		REIMPORTED('P'), 
		UNDEPLOYING('Q'), 
		REMOVED('R'),
		//Error status
		ERROR ('E');

		PackageStatus(char status) {
			this.status = status;
		}

		private char status;

		public char getIdentifier() {
			return status;
		}
		
		/**
		 * Any unrecognised code maps to ERROR, the same result as "E". A switch on a null String
		 * throws NullPointerException.
		 */
		public static PackageStatus valueFromCode(String code) {
			switch(code) {
				case "C":
					return DEPLOYING;
				case "D":
					return DEPLOYED;
				case "I":
					return IMPORTED;
				case "P":
					return REIMPORTED;
				case "Q":
					return UNDEPLOYING;
				case "R":
					return REMOVED;
				case "E":
					return ERROR;
				default:
					return ERROR;
			}
		}
	}

	/**
	 * Returns null when no OHMM row matches, ERROR when the query fails (after logging it), and
	 * otherwise the status decoded by valueFromCode. A non-numeric packageId throws
	 * NumberFormatException from Integer.valueOf.
	 */
	public PackageStatus getPackageStatus(String packageId){
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		PackageStatus status = null;
		try{
			conn = cp.getSourceConnection(schemaName);
			String checkSQL = "SELECT %Status% FROM OHMM WHERE %DocEntry%=?";
			checkSQL = NativeQueryTransformer.toNative(checkSQL, cp.getSourceDBType());
			logger.info(checkSQL);
			
			ps = conn.prepareStatement(checkSQL);
			ps.setInt(1, Integer.valueOf(packageId));
			rs = ps.executeQuery();
			
			if(rs.next()){
				String statusCode = rs.getString(1);
				status = PackageStatus.valueFromCode(statusCode);
			}
		}catch(SQLException e){
			logger.error(e.getMessage(), e);
			status = PackageStatus.ERROR;
		}finally{
			JdbcUtils.close(conn, ps, rs);
		}
		return status;
	}
}
