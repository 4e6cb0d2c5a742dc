/*
 * Holds one solution package entry: plain strings for the file location and the summary data, a
 * nested Vendor holder, and the chart-of-accounts map. Identity rests on path alone. equals and
 * hashCode therefore treat two entries with the same path as one package, whatever their other
 * fields hold. As a result, a hash-based set keeps only the first entry added for a given file.
 * Path is mutable, so it must not change while an entry sits in a hash-based collection, or the
 * entry is left under its old hash.
 */
package com.sap.businessone.sld.businessmodel;

import com.sap.businessone.odata4j.annotation.DataServiceColumn;

import java.util.Map;

/**
 * A solution package (.pak file) in an implementation repository, and what its summary
 * (Summary.xml) says of it: solution, version, localization, industry, vendor and chart of
 * accounts.
 */
public class SolutionPackageParam {

	/**
	 * The package file; once the package was analysed, the copy in the Cache folder.
	 */
	@DataServiceColumn(name = "Path")
	private String path;

	/**
	 * FolderPath and FileName are stored apart from Path, and nothing in this class keeps the
	 * three consistent.
	 */
	@DataServiceColumn(name = "FolderPath")
	private String folderPath;

	@DataServiceColumn(name = "FileName")
	private String fileName;

	@DataServiceColumn(name = "Name")
	private String name;

	@DataServiceColumn(name = "Version")
	private String version;

	@DataServiceColumn(name = "B1Version")
	private String b1Version;

	@DataServiceColumn(name = "CreationDate")
	private String creationDate;

	@DataServiceColumn(name = "LocalSettings")
	private String localSettings;

	@DataServiceColumn(name = "Country")
	private String country;

	@DataServiceColumn(name = "BaseLanguage")
	private String baseLanguage;

	@DataServiceColumn(name = "Industry")
	private String industry;

	@DataServiceColumn(name = "IndustrySpecific")
	private String industrySpecific;

	/**
	 * Nested complex type; it is null until set, and equals ignores it.
	 */
	@DataServiceColumn(name = "Vendor")
	private Vendor vendor;

	/**
	 * The chart of accounts: its name and its content. A map is no OData type, so it is left out of
	 * the complex type; it reaches the client in the JSON the analysis task returns.
	 */
	private Map<String, String> coa;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getFolderPath() {
		return folderPath;
	}

	public void setFolderPath(String folderPath) {
		this.folderPath = folderPath;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getB1Version() {
		return b1Version;
	}

	public void setB1Version(String b1Version) {
		this.b1Version = b1Version;
	}

	public String getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(String creationDate) {
		this.creationDate = creationDate;
	}

	public String getLocalSettings() {
		return localSettings;
	}

	public void setLocalSettings(String localSettings) {
		this.localSettings = localSettings;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getBaseLanguage() {
		return baseLanguage;
	}

	public void setBaseLanguage(String baseLanguage) {
		this.baseLanguage = baseLanguage;
	}

	public String getIndustry() {
		return industry;
	}

	public void setIndustry(String industry) {
		this.industry = industry;
	}

	public String getIndustrySpecific() {
		return industrySpecific;
	}

	public void setIndustrySpecific(String industrySpecific) {
		this.industrySpecific = industrySpecific;
	}

	public Vendor getVendor() {
		return vendor;
	}

	public void setVendor(Vendor vendor) {
		this.vendor = vendor;
	}

	public Map<String, String> getCoa() {
		return coa;
	}

	public void setCoa(Map<String, String> coa) {
		this.coa = coa;
	}

	/**
	 * Two entries stand for the same package when they have the same path.
	 */
	@Override
	public boolean equals(Object obj) {
		// The same instance is equal at once, which also covers comparing an entry with itself
		// when its path is null.
		if (this == obj) {
			return true;
		}
		// instanceof also rejects null, so equals(null) returns false; a subclass instance is
		// compared by path as well.
		if (!(obj instanceof SolutionPackageParam)) {
			return false;
		}
		String otherPath = ((SolutionPackageParam) obj).path;
		// A null-safe comparison. Two entries without a path are equal; an entry without a path
		// and one with a path are not. String.equals is case-sensitive: paths "a.pak" and "a.pak"
		// match, while "a.pak" and "A.pak" do not.
		return path == null ? otherPath == null : path.equals(otherPath);
	}

	@Override
	public int hashCode() {
		// Uses the same field as equals, so equal entries share a hash. A null path hashes to 0,
		// which matches the rule that two null paths are equal.
		return path == null ? 0 : path.hashCode();
	}

	/**
	 * The solution's vendor as its package summary names it.
	 */
	public static class Vendor {

		/**
		 * Four contact strings; no format is checked for Email or Tel.
		 */
		@DataServiceColumn(name = "CompanyName")
		private String companyName;

		@DataServiceColumn(name = "ContactPerson")
		private String contactPerson;

		@DataServiceColumn(name = "Email")
		private String email;

		@DataServiceColumn(name = "Tel")
		private String tel;

		public String getCompanyName() {
			return companyName;
		}

		public void setCompanyName(String companyName) {
			this.companyName = companyName;
		}

		public String getContactPerson() {
			return contactPerson;
		}

		public void setContactPerson(String contactPerson) {
			this.contactPerson = contactPerson;
		}

		public String getEmail() {
			return email;
		}

		public void setEmail(String email) {
			this.email = email;
		}

		public String getTel() {
			return tel;
		}

		public void setTel(String tel) {
			this.tel = tel;
		}
	}
}
