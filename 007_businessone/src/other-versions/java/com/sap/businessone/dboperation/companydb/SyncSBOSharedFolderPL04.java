/*
 * Points the company's document folders at one shared root. It makes sure the root ends with a
 * backslash and creates eleven fixed subfolders under it. It then writes those subfolder paths
 * into five OADP columns and six OADM columns, using the connection for the CompanyDB given to
 * setCompanyDB. Both updates share one commit. An SQLException is logged and rolled back and
 * returns false, and the statements and connection are closed in finally.
 */
package com.sap.businessone.dboperation.companydb;

import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.model.CompanyDB;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SyncSBOSharedFolderPL04 implements SyncSBOSharedFolder {

	private final Logger logger = LoggerFactory.getLogger(SyncSBOSharedFolderPL04.class);

	private CompanyDB companyDB;

	@Override
	public void setCompanyDB(CompanyDB companyDB) {
		this.companyDB = companyDB;
	}

	@Override
	public boolean syncSBOSharedFolderTo(String folderUri) {
		logger.info("syncSBOSharedFolderTo. folderUri=" + folderUri);
		if (folderUri == null || folderUri.isEmpty()) {
			throw new ODataServiceException(502);
		}

		// Adding the separator lets the paths below be built by plain concatenation; for example,
		// D:\B1 becomes D:\B1\ and then D:\B1\WordDocs\.
		if (!folderUri.endsWith("\\")) {
			folderUri = folderUri + "\\";
		}

		Connection conn = null;
		PreparedStatement ps1 = null;
		PreparedStatement ps2 = null;
		try {
			// Folders are created before any database work, and creation failures are ignored, so
			// the columns are updated even when a folder could not be made.
			File f = new File(folderUri);
			createSubFolder(f, "WordDocs\\");
			createSubFolder(f, "Bitmaps\\");
			createSubFolder(f, "Attachments\\");
			createSubFolder(f, "Gbi\\");
			createSubFolder(f, "Ext\\");
			createSubFolder(f, "Param\\");
			createSubFolder(f, "ExclDocs\\");
			createSubFolder(f, "XmlDocs\\");
			createSubFolder(f, "GtsOutBound\\");
			createSubFolder(f, "GtsInBound\\");
			createSubFolder(f, "Boleto\\");

			conn = CompanyDBOperationUtils.getDBConnection(companyDB);
			ps1 = conn.prepareStatement("UPDATE OADP SET WordPath=?, BitmapPath=?, AttachPath=?, GBIPath=?, ExtPath=?");
			ps1.setNString(1, folderUri + "WordDocs\\");
			ps1.setNString(2, folderUri + "Bitmaps\\");
			ps1.setNString(3, folderUri + "Attachments\\");
			ps1.setNString(4, folderUri + "Gbi\\");
			ps1.setNString(5, folderUri + "Ext\\");
			ps2 = conn.prepareStatement(
					"UPDATE OADM SET ParamPath=?, ExcelPath=?, XmlPath=?, GTSOutPath=?, GTSInPath=?, BoletoPath=?");
			ps2.setNString(1, folderUri + "Param\\");
			ps2.setNString(2, folderUri + "ExclDocs\\");
			ps2.setNString(3, folderUri + "XmlDocs\\");
			ps2.setNString(4, folderUri + "GtsOutBound\\");
			ps2.setNString(5, folderUri + "GtsInBound\\");
			ps2.setNString(6, folderUri + "Boleto\\");

			// With &&, the OADM update runs only if the OADP update changed a row; the commit runs
			// regardless.
			boolean result = (ps1.executeUpdate() > 0) && (ps2.executeUpdate() > 0);
			conn.commit();
			return result;
		} catch (SQLException e) {
			logger.error("sync SBOSharedFolder error: " + e);
			if (conn != null) {
				try {
					conn.rollback();
				} catch (SQLException e1) {
					;
				}
			}
		} finally {
			if (ps1 != null) {
				try {
					ps1.close();
				} catch (SQLException e) {
					;
				}
			}
			if (ps2 != null) {
				try {
					ps2.close();
				} catch (SQLException e) {
					;
				}
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					;
				}
			}
		}
		return false;
	}

	/**
	 * Creates the subfolder and any missing parents when it is absent; the mkdirs result is not
	 * checked and any exception is swallowed.
	 */
	private void createSubFolder(File f, String subfolder) {
		try {
			File subf = new File(f, subfolder);
			if (!subf.exists()) {
				subf.mkdirs();
			}
		} catch (Exception e) {
			;
		}
	}
}
