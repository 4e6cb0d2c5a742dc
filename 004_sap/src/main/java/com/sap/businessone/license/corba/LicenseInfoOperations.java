package com.sap.businessone.license.corba;

import org.omg.CORBA.IntHolder;
import org.omg.CORBA.StringHolder;

/**
 * Operations of interface LicenseInfo.
 */
public interface LicenseInfoOperations {
	/**
	 * Operation IsUserLicensed
	 */
	public boolean IsUserLicensed(String userName, String licenseKey,
			String role);

	/**
	 * Operation GetHardwareKey
	 */
	public int GetHardwareKey(StringHolder hardwareKey);

	/**
	 * Operation GetInstallationNumberList
	 */
	public int GetInstallationNumberList(StringHolder installationNumbers);

	/**
	 * Operation GetSystemNumber
	 */
	public int GetSystemNumber(StringHolder systemNumber, String hardwareKey);

	/**
	 * Operation GetLicenseInfo
	 */
	public int GetLicenseInfo(String systemNumber, IntHolder licenseNum,
			IntHolder activeNum, IntHolder temporarylicenses,
			IntHolder expiredlicenses, String type);

	/**
	 * Operation GetLoggedInUsers
	 */
	public int GetLoggedInUsers(StringHolder loggedInUsers);

	/**
	 * Operation StartLogging
	 */
	public int StartLogging();

	/**
	 * Operation StopLogging
	 */
	public int StopLogging();

	/**
	 * Operation GetLicenseNum
	 */
	public int GetLicenseNum(String hwKey, String licenseType);

	/**
	 * Operation GetLogFileName
	 */
	public int GetLogFileName(StringHolder logFileName);

	/**
	 * Operation GetIsLogging
	 */
	public boolean GetIsLogging();

	/**
	 * Operation LoadLicenseFile
	 */
	public int LoadLicenseFile(byte[] licenseFile);

	/**
	 * Operation IsLicenseFileExist
	 */
	public boolean IsLicenseFileExist();

	/**
	 * Operation ResetAllLicenses
	 */
	public int ResetAllLicenses();

	/**
	 * Operation GetVersion
	 */
	public int GetVersion(StringHolder version);

}
