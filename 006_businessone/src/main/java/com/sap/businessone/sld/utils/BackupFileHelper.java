/*
 * Builds backup file names from a database name and a timestamp suffix, and finds the database
 * name inside an exported backup folder.
 */
package com.sap.businessone.sld.utils;

import com.sap.businessone.sld.model.DBServerInstance;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackupFileHelper {
	private static final Logger logger = LoggerFactory.getLogger(BackupFileHelper.class);
	
	private static String SUFFIX_SEPARATOR = "_";
	private static String SUFFIX_SIMPLE_DATE_FMT = "yyyy-MM-dd-HH-mm-ss";
	private static String SUFFIX_EXTENSION = ".bak";
	
	/**
	 * For companyDBName DB1 and suffix S this gives DB1/DB1_S where File.separator is /, so each
	 * company's backups sit in a folder of its own name.
	 */
	public static String ComposeBackupRelativeFile(String companyDBName, String dbNameSuffix)
	{
		return companyDBName + File.separator + companyDBName + SUFFIX_SEPARATOR + dbNameSuffix;
	}
	
	public static String CreateDBNameSuffix(DBServerInstance dbInstance)
	{
		// The format has second precision, so two calls in the same second yield the same suffix.
		String dbNameSuffix = new SimpleDateFormat(SUFFIX_SIMPLE_DATE_FMT).format(new Date());
		
		// The suffix gets the .bak extension only when isHANAServerType() is false.
		if(!dbInstance.isHANAServerType()) {
			dbNameSuffix += SUFFIX_EXTENSION;
		}
		
		return dbNameSuffix;
	}
	
	public static String getHanaDbName(String backupFile) {
		File file = new File(backupFile);
		return getHanaDbName(file);
	}
	
	public static String getHanaDbName(File file) {
		String hanaDbName = "";
		try {
			// listFiles returns null when the path is not a readable directory, which leaves the
			// result as the empty string.
			File[] exportFolder = file.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return "export".equals(name);
				}
			});
			
			if (exportFolder != null && exportFolder.length > 0 && exportFolder[0].isDirectory()) {
				// File.list gives no guaranteed order, so when there are several entries the
				// chosen name may vary.
				String[] dbNames = exportFolder[0].list();
				// only the first DB name is used
				if (dbNames != null && dbNames.length > 0){
					hanaDbName = dbNames[0];
				}
			}
		} catch (Exception e) {
			logger.error(LogUtils.getCurMethod()
					+ "getting hana Db name failed::", e);
		}

		return hanaDbName;
	}
}
