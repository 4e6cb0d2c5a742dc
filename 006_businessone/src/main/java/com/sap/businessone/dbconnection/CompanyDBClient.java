package com.sap.businessone.dbconnection;

import com.sap.businessone.dboperation.companydb.PreUpgradeResult;
import com.sap.businessone.sld.model.B1UserBinding;
import com.sap.businessone.sld.sharedFolder.SharedFolderDestination;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * Operations on one company database over its own JDBC connection.
 */
public interface CompanyDBClient {

	/**
	 * Get latest and same version PreUpgradeResult
	 * 
	 * @return PreUpgradeResult
	 * @throws SQLException
	 */
	public abstract PreUpgradeResult getLastPreUpgradeResult(String companyVersion,String version, boolean isUsePUGraData) throws SQLException;

	public abstract void disconnect() throws SQLException;

	public abstract String getLocation() throws SQLException;

	public abstract boolean setUsingCompanyLevelSignature() throws SQLException;

	public abstract String retrieveVersion() throws SQLException;

	public abstract boolean setB1iPassword(String b1iPassword) throws SQLException;

	public abstract boolean setB1iPasswordWithSalt(String hashedPassword, String salt) throws SQLException;

	public abstract boolean setCompanyName(String name) throws SQLException;

	public abstract boolean setCreateDate() throws SQLException;

	public abstract boolean syncLicenseTo(String otherDBName) throws SQLException;

	/**
	 * Synchronize Shared Folder setting from source folder to target folder.
	 * 
	 * @param sourceFolder
	 * @param targetFolder
	 */
	public abstract boolean syncSBOSharedFolderTo(SharedFolderDestination sourceFolder, SharedFolderDestination targetFolder)
			throws SQLException;

	/**
	 * Delete the user that is specified in a given company.
	 * @param b1UserName
	 * @throws SQLException
	 */
	public abstract boolean deleteUser(String b1UserName) throws SQLException;

	public abstract boolean isPowerUser(String b1UserName) throws SQLException;

	public abstract boolean isSuperUser(String b1UserName) throws SQLException;

	/**
	 * The trial period getter returns -1 on server error.
	 */
	public abstract boolean setTrialPeriod(int newTrialPeriod) throws SQLException;

	/**
	 * @return true if companyLevel = 0 and the following condition is true, otherwise false.
	 * If USER table is empty, or no companyDB="$", return true.
	 * If all companyDB for the users are "$", return true, otherwise, return false.
	 */
	public abstract boolean isTenantConsistent() throws SQLException;

	/**
	 * @return the trial period in the current database. -1 means server error.
	 * @throws SQLException
	 */
	public abstract int getTrialPeriod() throws SQLException;

	/**
	 * @return the remaining days of the trial.
	 * @throws SQLException 
	 */
	public abstract int getRemainingDays() throws SQLException;

	/**
	 * Writes that must succeed or fail together go between startTransaction and commitTransaction,
	 * or rollbackTransaction.
	 */
	public abstract void startTransaction() throws SQLException;

	public abstract void commitTransaction() throws SQLException;

	public abstract void rollbackTransaction() throws SQLException;

	/**
	 * Synchronize the given list of users to the current database.
	 * @param b1users
	 * @throws SQLException
	 */
	public abstract boolean syncUsersTo(List<B1UserBinding> b1users) throws SQLException;

	/**
	 * Retrieve user list of the current company.
	 * @return the user list
	 * @throws SQLException 
	 */
	public abstract List<B1UserBinding> retrieveUserList() throws SQLException;

	/**
	 * Looks up details for the given B1 user names, grouped by an outer string key.
	 */
	public abstract Map<String, Map<String, String>> getB1UserInfo(
			List<String> b1userNames) throws SQLException;

}
