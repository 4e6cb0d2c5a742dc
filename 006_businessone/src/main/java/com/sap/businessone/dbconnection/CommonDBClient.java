package com.sap.businessone.dbconnection;

import com.sap.businessone.sld.model.CompanyDB;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

/**
 * Queries against the common database over one JDBC connection, which disconnect releases.
 */
public interface CommonDBClient {

	/**
	 * Extract SCAB record, which is a zip file, to the specified folder.
	 * @param folderFile the target folder where the extracted files are saved.
	 * @throws IOException 
	 */
	public abstract void doExtractFromCommonDB(File folderFile)
			throws SQLException, IOException;

	/**
	 * Build list of chart of account.
	 * 
	 * @param localization
	 *            Localization code
	 * @return Chart of account list 'code' + ',' + 'name'
	 */
	public abstract List<String> getChartOfAccountList(String localization)
			throws SQLException;

    /**
     * @return Localization list
     * @throws SQLException
     */
	public abstract List<String> getLocalizationList() throws SQLException;

	/**
	 * Refresh company list on common database.
	 */
	public abstract void refreshCompanyList() throws SQLException;

	/**
	 * @return The version of common database
	 */
    public abstract String retrieveCommonVersion() throws SQLException;

	/**
	 * In the generic implementation this returns -1 when SLIC has no row.
	 */
	public abstract int getRemainingDays() throws SQLException;

	/**
	 * After this call the client cannot be used again.
	 */
	public abstract void disconnect() throws SQLException;

	/**
	 * @return The company list
	 */
	public abstract List<CompanyDB> getCompanyList() throws SQLException;
}
