/*
 * JPA entity for the LicenseFiles table, published as the LicenseFiles data-service set, that
 * records the details of one license file and the license server it belongs to. Fields are plain
 * values with getters and setters and no logic. equals and hashCode compare every scalar field but
 * leave out the license server, and toString prints the same scalar fields.
 */
package com.sap.businessone.sld.model.w1;

import com.sap.businessone.base.BaseObject;
import com.sap.businessone.odata4j.annotation.DataService;
import com.sap.businessone.odata4j.annotation.DataServiceColumn;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "LicenseFiles")
@DataService(entitySetName = "LicenseFiles", entityName = "LicenseFile")
public class LicenseFilev1 extends BaseObject {

	private static final long serialVersionUID = 8986926347679421128L;
	@Id
	@DataServiceColumn(name = "Id")
	private Integer id;

	/**
	 * Required many-to-one link, stored in LicenseServer_Id and loaded lazily; it is not part of
	 * equals, hashCode or toString, so none of them triggers loading the server.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "LicenseServer_Id", nullable = false)
	@DataServiceColumn(name = "LicSrv")
	private LicenseServerv1 licenseServer;

	/**
	 * Non-optional and unique in the table, so two license files cannot be saved with the same
	 * installation number.
	 */
	@Basic(optional = false)
	@Column(unique = true, length = 100)
	@DataServiceColumn(name = "InstallationNumber")
	private String installationNumber;

	/**
	 * This and the descriptive columns below are each capped at 100 characters by their column
	 * mapping.
	 */
	@Column(length = 100)
	@DataServiceColumn(name = "FileName")
	private String fileName;

	@Column(length = 100)
	@DataServiceColumn(name = "SystemNumber")
	private String systemNumber;

	@Column(length = 100)
	@DataServiceColumn(name = "Localization")
	private String localization;

	@Column(length = 100)
	@DataServiceColumn(name = "Version")
	private String version;

	@Column(length = 100)
	@DataServiceColumn(name = "Licensee")
	private String licensee;

	@Column(length = 100)
	@DataServiceColumn(name = "LicenseeDescription")
	private String licenseeDescription;

	@Column(length = 100)
	@DataServiceColumn(name = "Licensor")
	private String licensor;

	@Column(length = 100)
	@DataServiceColumn(name = "LicensorName")
	private String licensorName;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public LicenseServerv1 getLicenseServer() {
		return licenseServer;
	}

	public void setLicenseServer(LicenseServerv1 licenseServer) {
		this.licenseServer = licenseServer;
	}

	public String getInstallationNumber() {
		return installationNumber;
	}

	public void setInstallationNumber(String installationNumber) {
		this.installationNumber = installationNumber;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getSystemNumber() {
		return systemNumber;
	}

	public void setSystemNumber(String systemNumber) {
		this.systemNumber = systemNumber;
	}

	public String getLocalization() {
		return localization;
	}

	public void setLocalization(String localization) {
		this.localization = localization;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getLicensee() {
		return licensee;
	}

	public void setLicensee(String licensee) {
		this.licensee = licensee;
	}

	public String getLicenseeDescription() {
		return licenseeDescription;
	}

	public void setLicenseeDescription(String licenseeDescription) {
		this.licenseeDescription = licenseeDescription;
	}

	public String getLicensor() {
		return licensor;
	}

	public void setLicensor(String licensor) {
		this.licensor = licensor;
	}

	public String getLicensorName() {
		return licensorName;
	}

	public void setLicensorName(String licensorName) {
		this.licensorName = licensorName;
	}

	/**
	 * Folds each scalar field into the result in turn, multiplying the running value by 31 and
	 * using 0 for a null field; licenseServer is left out so that it matches equals.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((fileName == null) ? 0 : fileName.hashCode());
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result
				+ ((installationNumber == null) ? 0 : installationNumber.hashCode());
		result = prime * result
				+ ((licensee == null) ? 0 : licensee.hashCode());
		result = prime * result
				+ ((licenseeDescription == null) ? 0 : licenseeDescription.hashCode());
		result = prime * result
				+ ((licensor == null) ? 0 : licensor.hashCode());
		result = prime * result
				+ ((licensorName == null) ? 0 : licensorName.hashCode());
		result = prime * result
				+ ((localization == null) ? 0 : localization.hashCode());
		result = prime * result
				+ ((systemNumber == null) ? 0 : systemNumber.hashCode());
		result = prime * result + ((version == null) ? 0 : version.hashCode());
		return result;
	}

	/**
	 * Two files are equal only if they are of exactly the same class and every scalar field
	 * matches, with two nulls counting as a match; a different license server alone does not make
	 * them unequal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		LicenseFilev1 other = (LicenseFilev1) obj;
		if (fileName == null) {
			if (other.fileName != null)
				return false;
		} else if (!fileName.equals(other.fileName))
			return false;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		if (installationNumber == null) {
			if (other.installationNumber != null)
				return false;
		} else if (!installationNumber.equals(other.installationNumber))
			return false;
		if (licensee == null) {
			if (other.licensee != null)
				return false;
		} else if (!licensee.equals(other.licensee))
			return false;
		if (licenseeDescription == null) {
			if (other.licenseeDescription != null)
				return false;
		} else if (!licenseeDescription.equals(other.licenseeDescription))
			return false;
		if (licensor == null) {
			if (other.licensor != null)
				return false;
		} else if (!licensor.equals(other.licensor))
			return false;
		if (licensorName == null) {
			if (other.licensorName != null)
				return false;
		} else if (!licensorName.equals(other.licensorName))
			return false;
		if (localization == null) {
			if (other.localization != null)
				return false;
		} else if (!localization.equals(other.localization))
			return false;
		if (systemNumber == null) {
			if (other.systemNumber != null)
				return false;
		} else if (!systemNumber.equals(other.systemNumber))
			return false;
		if (version == null) {
			if (other.version != null)
				return false;
		} else if (!version.equals(other.version))
			return false;
		return true;
	}

	/**
	 * Lists id and the descriptive fields but not the license server.
	 */
	@Override
	public String toString() {
		return "LicenseFile [id=" + id + ", installationNumber="
				+ installationNumber + ", fileName=" + fileName
				+ ", systemNumber=" + systemNumber + ", localization="
				+ localization + ", version=" + version + ", licensee="
				+ licensee + ", licenseeDescription=" + licenseeDescription
				+ ", licensor=" + licensor + ", licensorName=" + licensorName
				+ "]";
	}
}
