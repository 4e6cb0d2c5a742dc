/*
 * Holds what is needed to log in to one company database. This covers the tenant, user code,
 * company and common database names, instance, license server, server type, status, trust flag,
 * credentials, access URL and storage paths. Each field is tagged with a DataServiceColumn name,
 * mostly the field name in upper camel case. toString prints every field except
 * companyDBCredentials.
 */
package com.sap.businessone.sld.accesscontrol.param;

import com.sap.businessone.odata4j.annotation.DataServiceColumn;
import com.sap.businessone.sld.model.CompanyDBCredential;

import java.util.List;

/**
 * Used to hold information to login a SBO company
 */
public class SBOLoginInfoParam {

	/**
	 * Primitive int, so an unset tenant reads 0 and cannot be told apart from tenant 0.
	 */
	@DataServiceColumn(name = "TenantId")
	private int tenantId;

	/**
	 * Because the field name begins with "is", its accessors are getIsServiceUser and
	 * setIsServiceUser instead of the usual isX getter.
	 */
	@DataServiceColumn(name = "IsServiceUser")
	private boolean isServiceUser;

	@DataServiceColumn(name = "SboUserCode")
	private String sboUserCode;

	@DataServiceColumn(name = "CompanyDatabaseName")
	private String companyDatabaseName;

	@DataServiceColumn(name = "Purpose")
	private String purpose;

	@DataServiceColumn(name = "CompanyName")
	private String companyName;

	@DataServiceColumn(name = "Version")
	private String version;

	@DataServiceColumn(name = "Localization")
	private String localization;

	@DataServiceColumn(name = "CommonDatabaseName")
	private String commonDatabaseName;

	@DataServiceColumn(name = "DatabaseInstanceName")
	private String databaseInstanceName;

	@DataServiceColumn(name = "LicenseServerName")
	private String licenseServerName;

	/**
	 * Integer, so an unset port stays null. By contrast, the primitive status and
	 * companyDatabaseId read 0 when unset.
	 */
	@DataServiceColumn(name = "LicenseServerport")
	private Integer licenseServerport;

	@DataServiceColumn(name = "DatabaseServerType")
	private String databaseServerType;

	/**
	 * A long with no meaning attached here; an unset value reads 0.
	 */
	@DataServiceColumn(name = "Status")
	private long status;
	
	@DataServiceColumn(name = "CompanyDatabaseId")
	private long companyDatabaseId;
	
	/**
	 * Primitive boolean, so it is false until setTrusted(true) is called.
	 */
	@DataServiceColumn(name = "Trusted")
	private boolean trusted;
	
	/**
	 * The list is stored and returned by reference, not copied. Adding to or removing from the
	 * list returned by getCompanyDBCredentials changes this object. The list may be null if never
	 * set.
	 */
	@DataServiceColumn(name = "CompanyDBCredentials")
	private List<CompanyDBCredential> companyDBCredentials;

	@DataServiceColumn(name = "UserStorage")
	private String userStorage;
	
	@DataServiceColumn(name = "AccessURL") 
	private String accessURL;
	
	/**
	 * Kept alongside userStorage as a separate string; no conversion between the two happens here.
	 */
	@DataServiceColumn(name = "UserStorageUNC")
	private String userStorageUnc;


	@Override
	public String toString() {
		// Lists every field except companyDBCredentials, so credential entries never appear in
		// this text. Null fields print as the word null.
		return "SBOLoginInfoParam [tenantId=" + tenantId + ", isServiceUser="
				+ isServiceUser + ", sboUserCode=" + sboUserCode
				+ ", companyDatabaseName=" + companyDatabaseName + ", purpose="
				+ purpose + ", companyName=" + companyName + ", version="
				+ version + ", localization=" + localization
				+ ", commonDatabaseName=" + commonDatabaseName
				+ ", databaseInstanceName=" + databaseInstanceName
				+ ", licenseServerName=" + licenseServerName
				+ ", licenseServerport=" + licenseServerport
				+ ", databaseServerType=" + databaseServerType + ", status="
				+ status + ", companyDatabaseId=" + companyDatabaseId
				+ ", trusted=" + trusted + ", userStorage=" + userStorage
				+ ", accessURL=" + accessURL + ", userStorageUnc="
				+ userStorageUnc + "]";
	}

	public String getAccessURL() {
		return accessURL;
	}

	public void setAccessURL(String accessURL) {
		this.accessURL = accessURL;
	}

	public long getCompanyDatabaseId() {
		return companyDatabaseId;
	}

	public void setCompanyDatabaseId(long companyDatabaseId) {
		this.companyDatabaseId = companyDatabaseId;
	}
	
	public String getSboUserCode() {
		return sboUserCode;
	}

	public void setSboUserCode(String sboUserCode) {
		this.sboUserCode = sboUserCode;
	}

	public String getCompanyDatabaseName() {
		return companyDatabaseName;
	}

	public void setCompanyDatabaseName(String companyDatabaseName) {
		this.companyDatabaseName = companyDatabaseName;
	}

	public String getPurpose() {
		return purpose;
	}

	public void setPurpose(String purpose) {
		this.purpose = purpose;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getLocalization() {
		return localization;
	}

	public void setLocalization(String localization) {
		this.localization = localization;
	}

	public String getCommonDatabaseName() {
		return commonDatabaseName;
	}

	public void setCommonDatabaseName(String commonDatabaseName) {
		this.commonDatabaseName = commonDatabaseName;
	}

	public String getDatabaseInstanceName() {
		return databaseInstanceName;
	}

	public void setDatabaseInstanceName(String databaseInstanceName) {
		this.databaseInstanceName = databaseInstanceName;
	}

	public String getLicenseServerName() {
		return licenseServerName;
	}

	public void setLicenseServerName(String licenseServerName) {
		this.licenseServerName = licenseServerName;
	}

	public Integer getLicenseServerport() {
		return licenseServerport;
	}

	public void setLicenseServerport(Integer licenseServerport) {
		this.licenseServerport = licenseServerport;
	}

	public String getDatabaseServerType() {
		return databaseServerType;
	}

	public void setDatabaseServerType(String databaseServerType) {
		this.databaseServerType = databaseServerType;
	}

	public long getStatus() {
		return status;
	}

	public void setStatus(long status) {
		this.status = status;
	}

	public String getUserStorage() {
		return userStorage;
	}

	public void setUserStorage(String userStorage) {
		this.userStorage = userStorage;
	}

	/**
	 * Returns the same list instance that was set, or null.
	 */
	public List<CompanyDBCredential> getCompanyDBCredentials() {
		return companyDBCredentials;
	}

	public void setCompanyDBCredentials(
			List<CompanyDBCredential> companyDBCredentials) {
		this.companyDBCredentials = companyDBCredentials;
	}
	
	public boolean isTrusted() {
		return trusted;
	}

	public void setTrusted(boolean trusted) {
		this.trusted = trusted;
	}
	
	public String getUserStorageUnc() {
		return userStorageUnc;
	}

	public void setUserStorageUnc(String userStorageUnc) {
		this.userStorageUnc = userStorageUnc;
	}
	
	
	public int getTenantId() {
		return tenantId;
	}

	public void setTenantId(int tenantId) {
		this.tenantId = tenantId;
	}

	/**
	 * Paired with setIsServiceUser, giving get/set accessors named after the isServiceUser field.
	 */
	public boolean getIsServiceUser() {
		return isServiceUser;
	}

	public void setIsServiceUser(boolean isServiceUser) {
		this.isServiceUser = isServiceUser;
	}


}
