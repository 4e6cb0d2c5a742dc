/*
 * Operations offered by a LicenseServer reference. Text and binary data travel as byte arrays.
 * Most operations return an int and pass extra results back through holder arguments, whose value
 * field the call replaces, so callers must supply a holder object, not null. Several calls return
 * a sessionId in a usBufferHolder, and many others take a sessionId byte array as input. Most
 * declare NotAuthenticated, so callers need a handler for it.
 */
package com.sap.businessone.license.corba;

import org.omg.CORBA.BooleanHolder;
import org.omg.CORBA.IntHolder;

public interface LicenseServerOperations {

	/**
	 * Credentials and a license number go in as byte arrays, and the sessionId holder receives the
	 * session identifier.
	 */
	public int SBOConnect(byte[] userName, byte[] password,
			byte[] licenseNumber, usBufferHolder sessionId, int flags,
			byte[] reserved) throws NotAuthenticated;

	/**
	 * Takes more inputs than SBOConnect, a serial number and an item code, and also reports a time
	 * through an IntHolder.
	 */
	public int AddOnGetLicense(byte[] userName, byte[] password,
			byte[] serialNumber, byte[] itemCode, IntHolder timeRemaining,
			usBufferHolder sessionId, int flags, byte[] reserved)
			throws NotAuthenticated;

	/**
	 * Here flags is an output holder, not an int, while the session id is an input array.
	 */
	public int PollSession(byte[] version, byte[] sessionId,
			usBufferHolder flags) throws NotAuthenticated;

	public int SessionsInfo(byte[] sessionId, byte[] flags,
			usBufferHolder result, int updateLastPollTime)
			throws NotAuthenticated;

	public int SessionVerify(byte[] sessionId, int secondsToAdd,
			usBufferHolder result) throws NotAuthenticated;

	public int CloseSession(byte[] sessionId, int closeUserSession)
			throws NotAuthenticated;

	public int LockServer(byte[] externalSessionId, int resetServerData)
			throws NotAuthenticated;

	public int UnLockServer(byte[] externalSessionId, int saveServerData)
			throws NotAuthenticated;

	public int GetUserLicenseInfo(byte[] name, usBufferHolder info,
			BooleanHolder isAdministrator) throws NotAuthenticated;

	public int GetAllModulesStatus(usBufferHolder result)
			throws NotAuthenticated;

	public int LoadLicenseFile(byte[] licenseFileData) throws NotAuthenticated;

	public int GetHardwareKey(usBufferHolder result) throws NotAuthenticated;

	public int CreateIdentifier(byte[] externalSessionId,
			usBufferHolder result, byte[] version) throws NotAuthenticated;

	public int GetAllUsersLicenseInfo(usBufferHolder result)
			throws NotAuthenticated;

	/**
	 * The only operation that can also throw UserNotConnected, so callers must catch both
	 * exception types.
	 */
	public int SetAllUsersLicenseInfo(byte[] userSessionsInfo,
			byte[] adminSessionId, usBufferHolder result)
			throws NotAuthenticated, UserNotConnected;

	/**
	 * None of the operations from here through GetUserSessionsInfo declares NotAuthenticated.
	 */
	public int IsDevExist(byte[] reserved);

	public int GetInstallationNumberList(usBufferHolder installationList);

	public int GetSystemNumber(usBufferHolder inSystemNumber,
			byte[] hardwareKey);

	public int GetFutureExpired(int type, usBufferHolder data, byte[] key);

	public int GetUserSessionsInfo(byte[] licenseNumber, usBufferHolder result);

	/**
	 * Unlike AddOnGetLicense, timeRemaining is an input int here, not an IntHolder.
	 */
	public int GetBIGSLicense(byte[] userName, byte[] password,
			byte[] serialNumber, int timeRemaining, usBufferHolder sessionId,
			int flags, byte[] reserved) throws NotAuthenticated;

	/**
	 * The only operation here that returns a boolean, and it declares no exception.
	 */
	public boolean IsLicenseFileExist();

	public int GetVersion(usBufferHolder result);

	public int ClearUserLicenses(byte[] externalSessionId)
			throws NotAuthenticated;

	/**
	 * UpdateUserLicenses and RequestNamedLicenses share an identical parameter list.
	 */
	public int UpdateUserLicenses(byte[] externalSessionId,
			usBufferHolder result, int flags1, int flags2, byte[] sessionId,
			byte[] nullInBuffer) throws NotAuthenticated;

	public int RequestNamedLicenses(byte[] externalSessionId,
			usBufferHolder result, int flags1, int flags2, byte[] sessionId,
			byte[] nullInBuffer) throws NotAuthenticated;

	public int IsLicenseConcurrent() throws NotAuthenticated;

	public int GetLicenseFileGenInfo(byte[] reserved,
			usBufferHolder licenseFileInfo);

	/**
	 * Also returns a sessionId holder, taking only flags and a license number as inputs.
	 */
	public int HandShake(int flags, byte[] licenseNumber, usBufferHolder sessionId) throws NotAuthenticated;

	/**
	 * Same as GetDBCredentials but with an extra incompanyDB input, and the same three outputs,
	 * including the dialog flag.
	 */
	public int GetCompanyDBCredentials(int mode, byte[] incompanyDB,
		byte[] dbServerName, byte[] dbServerSaPwd, byte[] sessionId, 
		usBufferHolder DBName, usBufferHolder DBUserName, BooleanHolder showManageDbCredentialsDlg) throws NotAuthenticated;
	
	public int GetDBCredentials(int mode, byte[] dbServerName, byte[] dbServerSaPwd, byte[] sessionId,
			usBufferHolder outDBName, usBufferHolder outDBUserName, BooleanHolder showManageDbCredentialsDlg) throws NotAuthenticated;
		
	/**
	 * This read-only pair mirrors the pair above without the BooleanHolder output.
	 */
	public int GetCompanyReadOnlyDBCredentials(int mode, byte[] incompanyDB, byte[] dbServerName, byte[] dbServerSaPwd, byte[] sessionId,
			usBufferHolder DBName, usBufferHolder DBUserName) throws NotAuthenticated;
		
	public int GetReadOnlyDBCredentials(int mode, byte[] dbServerName, byte[] dbServerSaPwd, byte[] sessionId,
			usBufferHolder outDBName, usBufferHolder outDBUserName) throws NotAuthenticated;
		
	/**
	 * Declares no NotAuthenticated, unlike the credential calls around it.
	 */
	public int GetListOfCompanies(int mode, byte[] reserved,boolean includeExcludedCompanies, usBufferHolder result);
	
	/**
	 * Returns the algorithm through an IntHolder and further data through result.
	 * GetEncryptionConfig gives the same outputs from only a session id and a reserved array.
	 */
	public int GetCompanyEncryptionConfig(int mode, byte[] incompanyDB, byte[] dbServerName, byte[] dbServerSaPwd, byte[] sessionId,IntHolder encryptionAlgorithm, usBufferHolder result) throws NotAuthenticated;
	
	public int GetEncryptionConfig(byte[] sessionId, byte[] reserved, IntHolder encryptionAlg, usBufferHolder result) throws NotAuthenticated;
	
	public int SetDBCredentials(int mode, byte[] incompanyDB, byte[]dbServerName, byte[] dbServerSaPwd, byte[] sessionId,byte[] DBName, byte[] DBUserName, boolean forServicesUsers) throws NotAuthenticated;
	
	public int RemoveDBCredentials(int mode, byte[] incompanyDB, byte[] dbServerName , byte[] sessionId) throws NotAuthenticated;
	
	/**
	 * Declares no NotAuthenticated even though it takes a sessionId.
	 */
	public int GetServerVersion(int mode, byte[] serverName, usBufferHolder serverVersion, byte[] sessionId);
	
	
	public int SetReadOnlyDBCredentials(int mode, byte[] dbServerName, byte[] dbServerSaPwd, byte[] sessionId,
			byte[] DBName, byte[] DBUserName) throws NotAuthenticated;
	
	/**
	 * Takes the server name and password directly with no sessionId, as do the next four calls.
	 */
	public int SetEncryptionAlghorithm(byte[] dbServerName, byte[] dbServerSaPwd, int encryptionAlg) throws NotAuthenticated;
	
	public int GenerateEncryptionKey(byte[] dbServerName, byte[] dbServerSaPwd) throws NotAuthenticated;
	
	public int GetServicesUserCredentials(byte[] dbServerName, byte[] dbServerSaPwd, usBufferHolder outServicesUserName,usBufferHolder outServicesPwd) throws NotAuthenticated;
	
	public int ExportSecuritySettings(byte [] dbServerName,byte[] dbServerSaPwd,usBufferHolder outSecuritySettings) throws NotAuthenticated;
	
	public int ImportSecuritySettings(byte [] dbServerName,byte[] dbServerSaPwd,byte[] importFromFile) throws NotAuthenticated;
	
	public int GetListOfConfiguredServers(usBufferHolder outServerList);
	
	public int GetSiteUserName(usBufferHolder siteUserName);
	
	/**
	 * Site-user and services-user authentication share one signature, and each reports through
	 * checkOnlyMasterSecure.
	 */
	public int AuthenticateSiteUser(byte[] siteUserPwd,byte[] sessionId,BooleanHolder checkOnlyMasterSecure) throws NotAuthenticated;
	
	public int AuthenticateServicesUser(byte[] servicesUserPwd,byte[] sessionId,BooleanHolder checkOnlyMasterSecure) throws NotAuthenticated;
	
	public int ChangeSiteUserPassword(byte[] oldPwd,byte[] newPwd,byte[] sessionId) throws NotAuthenticated;
	
	public int ChangeSiteUserPasswordByDB(int mode, byte[] serverName, byte[] serverPwd, byte[] siteUserPwd,byte[] sessionId) throws NotAuthenticated; 
	
	/**
	 * The static-key pair follows the encryption-config pattern: one form takes a company and
	 * server credentials, the other only a session id and a reserved array.
	 */
	public int GetCompanyStaticKey(int mode, byte[] incompanyDB, byte[] dbServerName, byte[] dbServerSaPwd, byte[] sessionId,usBufferHolder staticKey) throws NotAuthenticated;
	
	public int GetStaticKey(byte[] sessionId, byte[] reserved,usBufferHolder staticKey) throws NotAuthenticated;
	
	/**
	 * Unlike GetEncryptionConfig, it needs no session id and declares no NotAuthenticated.
	 */
	public int GetEncryptionAlgorithm(IntHolder encryptionAlg);
		
}
