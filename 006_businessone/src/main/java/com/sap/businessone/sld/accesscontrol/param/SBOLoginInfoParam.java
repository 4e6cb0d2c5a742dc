/*
 * Carries one login context as a flat set of values: tenant and user, company database details,
 * license server address and ports, storage locations, service URLs and a list of
 * CompanyDBCredential entries. Each field is bound by DataServiceColumn to a column name, mostly
 * the field name with a capital first letter. The class has only accessors and toString, so it
 * does no checking or conversion of any value.
 */
package com.sap.businessone.sld.accesscontrol.param;

import com.sap.businessone.odata4j.annotation.DataServiceColumn;
import com.sap.businessone.sld.model.CompanyDBCredential;

import java.util.List;

public class SBOLoginInfoParam {
    /**
     * The primitive fields (tenantId, isServiceUser, status, companyDatabaseId, trusted) default
     * to 0 or false. An unset value therefore cannot be told from a real zero or false, while the
     * Integer port fields stay null until set.
     */
    @DataServiceColumn(name = "TenantId")
    private int tenantId;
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
     * The column name keeps a lowercase p in port, and the getter and setter follow the same
     * spelling as getLicenseServerport and setLicenseServerport.
     */
    @DataServiceColumn(name = "LicenseServerport")
    private Integer licenseServerport;
    @DataServiceColumn(name = "DatabaseServerType")
    private String databaseServerType;
    /**
     * status and companyDatabaseId are long, so they take values wider than the int tenantId.
     */
    @DataServiceColumn(name = "Status")
    private long status;
    @DataServiceColumn(name = "CompanyDatabaseId")
    private long companyDatabaseId;
    @DataServiceColumn(name = "Trusted")
    private boolean trusted;
    /**
     * The setter stores the list reference it is given and the getter returns that same reference.
     * A change made through either one is seen by every holder of the list.
     */
    @DataServiceColumn(name = "CompanyDBCredentials")
    private List<CompanyDBCredential> companyDBCredentials;
    @DataServiceColumn(name = "UserStorage")
    private String userStorage;
    @DataServiceColumn(name = "AccessURL")
    private String accessURL;
    @DataServiceColumn(name = "UserStorageUNC")
    private String userStorageUnc;
    /**
     * The xapp and b1a fields each pair a single URL with a field named for several internet URLs.
     * Both are kept as plain strings, and nothing here splits or validates them.
     */
    @DataServiceColumn(name = "XappUrl")
    private String xappUrl;
    @DataServiceColumn(name = "XappInternetUrls")
    private String xappInternetUrls;
    @DataServiceColumn(name = "B1AUrl")
    private String b1aUrl;
    @DataServiceColumn(name = "B1AInternetUrls")
    private String b1aInternetUrls;
	/**
	 * Together with licenseServerport, these make three license ports. All three are Integer, so
	 * any of them may be null independently.
	 */
	@DataServiceColumn(name = "LicenseHttpsPort")
    private Integer licenseHttpsPort;
	@DataServiceColumn(name = "LicenseHttpPort")
    private Integer licenseHttpPort;
	@DataServiceColumn(name = "JobServiceUrl")
    private String jobServiceUrl;
	
    /**
     * Lists every field except companyDBCredentials, so logging this object never prints the
     * credential list. Some labels differ in case from the field names, such as xAppUrl and
     * LicenseHttpsPort.
     */
    @Override
    public String toString() {
        return "SBOLoginInfoParam [tenantId=" + tenantId + ", isServiceUser=" + isServiceUser + ", sboUserCode="
                + sboUserCode + ", companyDatabaseName=" + companyDatabaseName + ", purpose=" + purpose
                + ", companyName=" + companyName + ", version=" + version + ", localization=" + localization
                + ", commonDatabaseName=" + commonDatabaseName + ", databaseInstanceName=" + databaseInstanceName
                + ", licenseServerName=" + licenseServerName + ", licenseServerport=" + licenseServerport
                + ", databaseServerType=" + databaseServerType + ", status=" + status + ", companyDatabaseId="
                + companyDatabaseId + ", trusted=" + trusted + ", userStorage=" + userStorage + ", accessURL="
                + accessURL + ", xAppUrl=" + xappUrl + ", xAppInternetUrls=" + xappInternetUrls + ", b1aUrl="
                + b1aUrl + ", userStorageUnc=" + userStorageUnc + ", b1aInternetUrls=" + b1aInternetUrls
                + ", LicenseHttpsPort=" + licenseHttpsPort + ", LicenseHttpPort=" + licenseHttpPort
                + ", JobServiceUrl=" + jobServiceUrl + "]";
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

    public List<CompanyDBCredential> getCompanyDBCredentials() {
        return companyDBCredentials;
    }

    public void setCompanyDBCredentials(List<CompanyDBCredential> companyDBCredentials) {
        this.companyDBCredentials = companyDBCredentials;
    }

    /**
     * Reads as isTrusted in the usual boolean style, while the service-user flag uses
     * getIsServiceUser further down.
     */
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

    /**
     * tenantId is an int, so this returns 0 when no tenant was ever set.
     */
    public int getTenantId() {
        return tenantId;
    }

    public void setTenantId(int tenantId) {
        this.tenantId = tenantId;
    }

    /**
     * JavaBeans introspection reports this getter and its setter as a property named
     * isServiceUser, not serviceUser.
     */
    public boolean getIsServiceUser() {
        return isServiceUser;
    }

    public void setIsServiceUser(boolean isServiceUser) {
        this.isServiceUser = isServiceUser;
    }

    public String getXappUrl() {
        return xappUrl;
    }

    /**
     * The parameter is spelled xAppUrl but is assigned to xappUrl; setXappInternetUrls follows the
     * same pattern.
     */
    public void setXappUrl(String xAppUrl) {
        this.xappUrl = xAppUrl;
    }

    public String getXappInternetUrls() {
        return xappInternetUrls;
    }

    public void setXappInternetUrls(String xAppInternetUrls) {
        this.xappInternetUrls = xAppInternetUrls;
    }

    public String getB1aUrl() {
        return b1aUrl;
    }

    public void setB1aUrl(String b1aUrl) {
        this.b1aUrl = b1aUrl;
    }

    public String getB1aInternetUrls() {
        return b1aInternetUrls;
    }

    public void setB1aInternetUrls(String b1aInternetUrls) {
        this.b1aInternetUrls = b1aInternetUrls;
    }

    public Integer getLicenseHttpsPort() {
        return licenseHttpsPort;
    }

    public void setLicenseHttpsPort(Integer licenseHttpsPort) {
        this.licenseHttpsPort = licenseHttpsPort;
    }

    public Integer getLicenseHttpPort() {
        return licenseHttpPort;
    }

    public void setLicenseHttpPort(Integer licenseHttpPort) {
        this.licenseHttpPort = licenseHttpPort;
    }

    public String getJobServiceUrl() {
        return jobServiceUrl;
    }

    public void setJobServiceUrl(String jobServiceUrl) {
        this.jobServiceUrl = jobServiceUrl;
    }

}
