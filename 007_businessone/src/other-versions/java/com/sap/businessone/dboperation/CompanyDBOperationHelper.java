/*
 * Each method rejects a null CompanyDB, wraps it in a new CompanyDBProxy, fetches an operation
 * from queryInterface by string key, casts it and forwards the call. The helper keeps no state,
 * and every call builds its own proxy. Several methods reuse one key: TrialPeriodOperation serves
 * getTrialPeriod, setTrialPeriod, extendTrialPeriod and getRemainingDays, and SyncUsers serves
 * syncUsersTo, isSuperUser, isPowerUser and deleteUser. A null CompanyDB raises
 * ODataServiceException carrying HttpServletResponse.SC_BAD_GATEWAY, which is HTTP status 502. The
 * other arguments are not checked here and reach the operation as given.
 */
package com.sap.businessone.dboperation;

import com.sap.businessone.dboperation.companydb.CompanyDBProxy;
import com.sap.businessone.dboperation.companydb.GetLastPreUpgradeResult;
import com.sap.businessone.dboperation.companydb.GetLocation;
import com.sap.businessone.dboperation.companydb.MailerSetting;
import com.sap.businessone.dboperation.companydb.PreUpgradeResult;
import com.sap.businessone.dboperation.companydb.RetrieveVersion;
import com.sap.businessone.dboperation.companydb.SetB1iPassword;
import com.sap.businessone.dboperation.companydb.SetCompanyName;
import com.sap.businessone.dboperation.companydb.SetCreateDate;
import com.sap.businessone.dboperation.companydb.SyncLicense;
import com.sap.businessone.dboperation.companydb.SyncSBOSharedFolder;
import com.sap.businessone.dboperation.companydb.SyncUsers;
import com.sap.businessone.dboperation.companydb.TrialPeriodOperation;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.model.B1UserBinding;
import com.sap.businessone.sld.model.CompanyDB;
import com.sap.odataframework.annotation.Mock;

import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Service;

/**
 * Registered as a Spring bean under the explicit name CompanyDBOperationHelper.
 */
@Service(value = "CompanyDBOperationHelper")
@Mock
public class CompanyDBOperationHelper {

	public String retrieveCompanyDBVersion(CompanyDB companyDB) {
		if (companyDB == null)
			throw new ODataServiceException(HttpServletResponse.SC_BAD_GATEWAY);

		CompanyDBProxy company = new CompanyDBProxy(companyDB);
		// The key and the cast on the next line must name the same operation type, or the cast
		// throws ClassCastException.
		ExternalDBOperation operation = company.queryInterface("RetrieveVersion");
		return ((RetrieveVersion) operation).retrieveVersion();
	}

	public String getCompanyDBLocation(CompanyDB companyDB) {
		if (companyDB == null)
			throw new ODataServiceException(HttpServletResponse.SC_BAD_GATEWAY);

		CompanyDBProxy company = new CompanyDBProxy(companyDB);
		ExternalDBOperation operation = company.queryInterface("GetLocation");
		return ((GetLocation) operation).getLocation();
	}
	
	/**
	 * targetVersion and getBestResult go to the operation unchanged, and the operation decides
	 * which stored result it returns.
	 */
	public PreUpgradeResult getLastPreUpgradeResult(CompanyDB companyDB, String targetVersion, boolean getBestResult) {
		if (companyDB == null)
			throw new ODataServiceException(HttpServletResponse.SC_BAD_GATEWAY);

		CompanyDBProxy company = new CompanyDBProxy(companyDB);
		ExternalDBOperation operation = company.queryInterface("GetLastPreUpgradeResult");
		return ((GetLastPreUpgradeResult) operation).getLastPreUpgradeResult(targetVersion, getBestResult);
	}

	public boolean setCompanyName(CompanyDB companyDB, String companyName) {
		if (companyDB == null)
			throw new ODataServiceException(HttpServletResponse.SC_BAD_GATEWAY);

		CompanyDBProxy company = new CompanyDBProxy(companyDB);
		ExternalDBOperation operation = company.queryInterface("SetCompanyName");
		// Returns the operation's boolean as is, and that value is this method's only sign of
		// failure.
		return ((SetCompanyName) operation).setCompanyName(companyName);
	}
	
	public boolean setCreateDate(CompanyDB companyDB) {
		if (companyDB == null)
			throw new ODataServiceException(HttpServletResponse.SC_BAD_GATEWAY);

		CompanyDBProxy company = new CompanyDBProxy(companyDB);
		ExternalDBOperation operation = company.queryInterface("SetCreateDate");
		return ((SetCreateDate) operation).setCreateDate();
	}

	public int getTrialPeriod(CompanyDB companyDB) {
		if (companyDB == null)
			throw new ODataServiceException(HttpServletResponse.SC_BAD_GATEWAY);

		CompanyDBProxy company = new CompanyDBProxy(companyDB);
		// Several methods share this TrialPeriodOperation key, each calling a different method of
		// the same operation type.
		ExternalDBOperation operation = company.queryInterface("TrialPeriodOperation");
		return ((TrialPeriodOperation) operation).getTrialPeriod();
	}

	/**
	 * setTrialPeriod passes an absolute period, while extendTrialPeriod below passes an amount to
	 * extend by, and both go to the operation unchecked.
	 */
	public boolean setTrialPeriod(CompanyDB companyDB, int trialPeriod) {
		if (companyDB == null)
			throw new ODataServiceException(HttpServletResponse.SC_BAD_GATEWAY);

		CompanyDBProxy company = new CompanyDBProxy(companyDB);
		ExternalDBOperation operation = company.queryInterface("TrialPeriodOperation");
		return ((TrialPeriodOperation) operation).setTrialPeriod(trialPeriod);
	}

	public boolean extendTrialPeriod(CompanyDB companyDB, int extendTrialPeriod) {
		if (companyDB == null)
			throw new ODataServiceException(HttpServletResponse.SC_BAD_GATEWAY);

		CompanyDBProxy company = new CompanyDBProxy(companyDB);
		ExternalDBOperation operation = company.queryInterface("TrialPeriodOperation");
		return ((TrialPeriodOperation) operation).extendTrialPeriod(extendTrialPeriod);
	}

	/**
	 * Uses the same TrialPeriodOperation key as the trial-period getters and setters above.
	 */
	public int getRemainingDays(CompanyDB companyDB) {
		if (companyDB == null)
			throw new ODataServiceException(HttpServletResponse.SC_BAD_GATEWAY);

		CompanyDBProxy company = new CompanyDBProxy(companyDB);
		ExternalDBOperation operation = company.queryInterface("TrialPeriodOperation");
		return ((TrialPeriodOperation) operation).getRemainingDays();
	}

	/**
	 * The b1users list is not checked for null or emptiness here, so those cases are left to the
	 * SyncUsers operation.
	 */
	public boolean syncUsersTo(CompanyDB companyDB, List<B1UserBinding> b1users) {
		if (companyDB == null)
			throw new ODataServiceException(HttpServletResponse.SC_BAD_GATEWAY);

		CompanyDBProxy company = new CompanyDBProxy(companyDB);
		ExternalDBOperation operation = company.queryInterface("SyncUsers");
		return ((SyncUsers) operation).syncUsersTo(b1users);
	}

	/**
	 * The userCode array goes to the operation as given, and the returned array comes straight
	 * from it.
	 */
	public boolean[] isSuperUser(CompanyDB companyDB, String[] userCode) {
		if (companyDB == null)
			throw new ODataServiceException(HttpServletResponse.SC_BAD_GATEWAY);

		CompanyDBProxy company = new CompanyDBProxy(companyDB);
		ExternalDBOperation operation = company.queryInterface("SyncUsers");
		return ((SyncUsers) operation).isSuperUser(userCode);
	}

	public boolean[] isPowerUser(CompanyDB companyDB, String[] userCode) {
		if (companyDB == null)
			throw new ODataServiceException(HttpServletResponse.SC_BAD_GATEWAY);

		CompanyDBProxy company = new CompanyDBProxy(companyDB);
		ExternalDBOperation operation = company.queryInterface("SyncUsers");
		return ((SyncUsers) operation).isPowerUser(userCode);
	}

	/**
	 * Shares the SyncUsers key with the sync and role-check methods above.
	 */
	public boolean deleteUser(CompanyDB companyDB, B1UserBinding b1user) {
		if (companyDB == null)
			throw new ODataServiceException(HttpServletResponse.SC_BAD_GATEWAY);

		CompanyDBProxy company = new CompanyDBProxy(companyDB);
		ExternalDBOperation operation = company.queryInterface("SyncUsers");
		return ((SyncUsers) operation).deleteUser(b1user);
	}

	/**
	 * folderUri is forwarded unchecked, so a null or empty URI is handled, or not, by the
	 * operation.
	 */
	public boolean syncSBOSharedFolderTo(CompanyDB companyDB, String folderUri) {
		if (companyDB == null)
			throw new ODataServiceException(HttpServletResponse.SC_BAD_GATEWAY);

		CompanyDBProxy company = new CompanyDBProxy(companyDB);
		ExternalDBOperation operation = company.queryInterface("SyncSBOSharedFolder");
		return ((SyncSBOSharedFolder) operation).syncSBOSharedFolderTo(folderUri);
	}

	/**
	 * installNo is forwarded unchecked to the SyncLicense operation.
	 */
	public boolean syncLicenseTo(CompanyDB companyDB, String installNo) {
		if (companyDB == null)
			throw new ODataServiceException(HttpServletResponse.SC_BAD_GATEWAY);

		CompanyDBProxy company = new CompanyDBProxy(companyDB);
		ExternalDBOperation operation = company.queryInterface("SyncLicense");
		return ((SyncLicense) operation).syncLicenseTo(installNo);
	}
	
	/**
	 * Takes no value besides the company, so the mailer flag it sets is fixed by the operation.
	 */
	public boolean setMailerUsingCompanyLevelSignature(CompanyDB companyDB) {
		if (companyDB == null)
			throw new ODataServiceException(HttpServletResponse.SC_BAD_GATEWAY);

		CompanyDBProxy company = new CompanyDBProxy(companyDB);
		ExternalDBOperation operation = company.queryInterface("MailerSetting");
		return ((MailerSetting) operation).setUsingCompanyLevelSignature();
	}
	
	/**
	 * The password goes to the operation unvalidated, so an empty or null value is the operation's
	 * concern.
	 */
	public boolean SetB1iPassword(CompanyDB companyDB, String password) {
		if (companyDB == null)
			throw new ODataServiceException(HttpServletResponse.SC_BAD_GATEWAY);

		CompanyDBProxy company = new CompanyDBProxy(companyDB);
		ExternalDBOperation operation = company.queryInterface("SetB1iPassword");
		return ((SetB1iPassword) operation).setPassword(password);
	}
}
