/*
 * Carries the settings for one company database: company and database names, localization, chart
 * of accounts, posting period, default language, trial period, package or backup file, storage
 * location and connection flag. Each field is bound to a column through DataServiceColumn. Besides
 * the accessors it defines value equality: equals and hashCode cover the same nineteen fields, so
 * two instances match in hashed collections exactly when every field matches. toString renders
 * most of those fields as text.
 */
package com.sap.businessone.sld.uiadapter.binding;

import com.sap.businessone.odata4j.annotation.DataServiceColumn;

public class CompanyDatabaseParam {

	@DataServiceColumn(name = "ID")
	private Integer id;

	/**
	 * This is a primitive int, so it can never be null and starts at 0. An instance that never had
	 * setCreationOption called reports, hashes and compares with 0.
	 */
	@DataServiceColumn(name = "CreationOption")
	private int creationOption = 0;

	@DataServiceColumn(name = "CompanyName")
	private String companyName;

	@DataServiceColumn(name = "Name")
	private String name;

	/**
	 * The Java field is named country but is bound to the Localization column, so getCountry and
	 * setCountry read and write that column.
	 */
	@DataServiceColumn(name = "Localization")
	private String country;

	@DataServiceColumn(name = "ChartOfAccounts")
	private String chartOfAccounts;

	@DataServiceColumn(name = "PeriodCode")
	private String periodCode;

	@DataServiceColumn(name = "PeriodName")
	private String periodName;

	@DataServiceColumn(name = "PeriodSubType")
	private String periodSubType;

	/**
	 * Like creationOption, this is primitive and defaults to 0 rather than null, unlike the boxed
	 * trialPeriod below.
	 */
	@DataServiceColumn(name = "PeriodNumber")
	private int periodNumber;

	@DataServiceColumn(name = "PeriodStartDate")
	private String periodStartDate;

	@DataServiceColumn(name = "PeriodEndDate")
	private String periodEndDate;

	@DataServiceColumn(name = "DefaultLang")
	private String defaultLang;

	/**
	 * This is a boxed Integer, so null is a separate state from any number. In equals, null
	 * matches only another null.
	 */
	@DataServiceColumn(name = "TrialPeriod")
	private Integer trialPeriod;

	/**
	 * Reached through getPackageFile and setPackageFile, whose names drop the Path suffix used by
	 * the field and the column; backupFilePath below follows the same pattern.
	 */
	@DataServiceColumn(name = "PackageFilePath")
	private String packageFilePath;

	@DataServiceColumn(name = "BackupFilePath")
	private String backupFilePath;

	/**
	 * This column name and storageMountPoint's both start with a lower-case letter, unlike the
	 * others. Both fields take part in equals and hashCode, but toString does not print them.
	 */
	@DataServiceColumn(name = "storageUri")
	private String storageUri;
	
	@DataServiceColumn(name = "storageMountPoint")
	private String storageMountPoint;
	
	/**
	 * This is a boxed Boolean with three states: true, false, or null when never set. Check for
	 * null before unboxing it.
	 */
	@DataServiceColumn(name="IsTrustedConnection")
	private Boolean isTrustedConnection;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getCompanyName() {
		return companyName;
	}

	/**
	 * Writes companyName, not the name field, even though the parameter is called name. The
	 * database name is set through setName, whose parameter is called dbName.
	 */
	public void setCompanyName(String name) {
		this.companyName = name;
	}

	public String getName() {
		return name;
	}

	public void setName(String dbName) {
		this.name = dbName;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getChartOfAccounts() {
		return chartOfAccounts;
	}

	public void setChartOfAccounts(String chartOfAccounts) {
		this.chartOfAccounts = chartOfAccounts;
	}

	public String getPeriodCode() {
		return periodCode;
	}

	public void setPeriodCode(String periodCode) {
		this.periodCode = periodCode;
	}

	public String getPeriodName() {
		return periodName;
	}

	public void setPeriodName(String periodName) {
		this.periodName = periodName;
	}

	public String getPeriodSubType() {
		return periodSubType;
	}

	public void setPeriodSubType(String periodSubType) {
		this.periodSubType = periodSubType;
	}

	public int getPeriodNumber() {
		return periodNumber;
	}

	public void setPeriodNumber(int periodNumber) {
		this.periodNumber = periodNumber;
	}

	public String getPeriodStartDate() {
		return periodStartDate;
	}

	public void setPeriodStartDate(String periodStartDate) {
		this.periodStartDate = periodStartDate;
	}

	public String getPeriodEndDate() {
		return periodEndDate;
	}

	public void setPeriodEndDate(String periodEndDate) {
		this.periodEndDate = periodEndDate;
	}

	public String getDefaultLang() {
		return defaultLang;
	}

	public void setDefaultLang(String defaultLang) {
		this.defaultLang = defaultLang;
	}

	public Integer getTrialPeriod() {
		return trialPeriod;
	}

	public void setTrialPeriod(Integer trialPeriod) {
		this.trialPeriod = trialPeriod;
	}

	public String getPackageFile() {
		return packageFilePath;
	}

	public void setPackageFile(String packageFile) {
		this.packageFilePath = packageFile;
	}

	public String getBackupFile() {
		return backupFilePath;
	}

	public void setBackupFile(String backupFile) {
		this.backupFilePath = backupFile;
	}

	public String getStorageUri() {
		return storageUri;
	}

	public void setStorageUri(String storageUri) {
		this.storageUri = storageUri;
	}

	public String getStorageMountPoint() {
		return storageMountPoint;
	}

	public void setStorageMountPoint(String storageMountPoint) {
		this.storageMountPoint = storageMountPoint;
	}

	public int getCreationOption() {
		return creationOption;
	}

	public void setCreationOption(int creationOption) {
		this.creationOption = creationOption;
	}
	
	public Boolean getIsTrustedConnection() {
		return isTrustedConnection;
	}

	public void setIsTrustedConnection(Boolean isTrustedConnection) {
		this.isTrustedConnection = isTrustedConnection;
	}

	/**
	 * Folds every field into the hash in a fixed order, multiplying by 31 at each step. A null
	 * reference contributes 0, the two int fields are added directly, and overflow wraps. Example:
	 * two instances that differ only in creationOption, 0 versus 1, differ by 31^12 wrapped to
	 * int, because twelve fields are folded after it. All fields are mutable, so changing one
	 * after storing the instance in a HashSet or as a HashMap key leaves it filed under its old
	 * hash.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((backupFilePath == null) ? 0 : backupFilePath.hashCode());
		result = prime * result + ((storageUri == null) ? 0 : storageUri.hashCode());
		result = prime * result + ((storageMountPoint == null) ? 0 : storageMountPoint.hashCode());
		result = prime * result + ((chartOfAccounts == null) ? 0 : chartOfAccounts.hashCode());
		result = prime * result + ((companyName == null) ? 0 : companyName.hashCode());
		result = prime * result + ((country == null) ? 0 : country.hashCode());
		result = prime * result + creationOption;
		result = prime * result + ((defaultLang == null) ? 0 : defaultLang.hashCode());
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((packageFilePath == null) ? 0 : packageFilePath.hashCode());
		result = prime * result + ((periodCode == null) ? 0 : periodCode.hashCode());
		result = prime * result + ((periodEndDate == null) ? 0 : periodEndDate.hashCode());
		result = prime * result + ((periodName == null) ? 0 : periodName.hashCode());
		result = prime * result + periodNumber;
		result = prime * result + ((periodStartDate == null) ? 0 : periodStartDate.hashCode());
		result = prime * result + ((periodSubType == null) ? 0 : periodSubType.hashCode());
		result = prime * result + ((trialPeriod == null) ? 0 : trialPeriod.hashCode());
		result = prime * result + ((isTrustedConnection == null) ? 0 : isTrustedConnection.hashCode());
		return result;
	}

	/**
	 * Checks identity, then null, then the exact runtime class via getClass, so an instance of a
	 * subclass never equals a CompanyDatabaseParam. It then compares the same nineteen fields that
	 * hashCode uses, treats two nulls as equal and returns false at the first mismatch. Equal
	 * objects hash alike only while both methods cover the same fields, so a field added to one
	 * must be added to the other.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		CompanyDatabaseParam other = (CompanyDatabaseParam) obj;
		if (backupFilePath == null) {
			if (other.backupFilePath != null)
				return false;
		} else if (!backupFilePath.equals(other.backupFilePath))
			return false;
		if (storageUri == null) {
			if (other.storageUri != null)
				return false;
		} else if (!storageUri.equals(other.storageUri))
			return false;
		if (storageMountPoint == null) {
			if (other.storageMountPoint != null)
				return false;
		} else if (!storageMountPoint.equals(other.storageMountPoint))
			return false;
		if (chartOfAccounts == null) {
			if (other.chartOfAccounts != null)
				return false;
		} else if (!chartOfAccounts.equals(other.chartOfAccounts))
			return false;
		if (companyName == null) {
			if (other.companyName != null)
				return false;
		} else if (!companyName.equals(other.companyName))
			return false;
		if (country == null) {
			if (other.country != null)
				return false;
		} else if (!country.equals(other.country))
			return false;
		// The two int fields are compared with != because they cannot be null. Every other field
		// goes through the null-aware branch pattern.
		if (creationOption != other.creationOption)
			return false;
		if (defaultLang == null) {
			if (other.defaultLang != null)
				return false;
		} else if (!defaultLang.equals(other.defaultLang))
			return false;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (packageFilePath == null) {
			if (other.packageFilePath != null)
				return false;
		} else if (!packageFilePath.equals(other.packageFilePath))
			return false;
		if (periodCode == null) {
			if (other.periodCode != null)
				return false;
		} else if (!periodCode.equals(other.periodCode))
			return false;
		if (periodEndDate == null) {
			if (other.periodEndDate != null)
				return false;
		} else if (!periodEndDate.equals(other.periodEndDate))
			return false;
		if (periodName == null) {
			if (other.periodName != null)
				return false;
		} else if (!periodName.equals(other.periodName))
			return false;
		if (periodNumber != other.periodNumber)
			return false;
		if (periodStartDate == null) {
			if (other.periodStartDate != null)
				return false;
		} else if (!periodStartDate.equals(other.periodStartDate))
			return false;
		if (periodSubType == null) {
			if (other.periodSubType != null)
				return false;
		} else if (!periodSubType.equals(other.periodSubType))
			return false;
		if (trialPeriod == null) {
			if (other.trialPeriod != null)
				return false;
		} else if (!trialPeriod.equals(other.trialPeriod))
			return false;
		if (isTrustedConnection == null) {
			if (other.isTrustedConnection != null)
				return false;
		} else if (!isTrustedConnection.equals(other.isTrustedConnection))
			return false;
		return true;
	}

	/**
	 * Prints every field except storageUri and storageMountPoint. Two instances that differ only
	 * in storage settings therefore print identically, while equals still tells them apart.
	 */
	@Override
	public String toString() {
		return "CompanyDatabaseParam [id=" + id + ", creationOption=" + creationOption + ", companyName=" + companyName
				+ ", name=" + name + ", country=" + country + ", chartOfAccounts=" + chartOfAccounts + ", periodCode="
				+ periodCode + ", periodName=" + periodName + ", periodSubType=" + periodSubType + ", periodNumber="
				+ periodNumber + ", periodStartDate=" + periodStartDate + ", periodEndDate=" + periodEndDate
				+ ", defaultLang=" + defaultLang + ", trialPeriod=" + trialPeriod + ", packageFilePath="
				+ packageFilePath + ", backupFilePath=" + backupFilePath + ",isTrustedConnection=" + isTrustedConnection + "]";
	}

}
