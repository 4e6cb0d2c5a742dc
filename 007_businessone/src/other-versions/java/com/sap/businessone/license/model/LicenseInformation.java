/*
 * Holds the licence details of one installation, read from an InstallNo XML document. parse
 * unmarshals the text with JAXB and copies each field from the parsed instance into this one
 * through its setters. toString marshals the object back to indented XML. The base class escapes
 * bare ampersands before parse runs.
 */
package com.sap.businessone.license.model;

import com.sap.businessone.license.exception.LicenseClientException;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * The root element is InstallNo. Field access binds the private fields to the child elements named
 * below.
 */
@XmlRootElement(name = "InstallNo")
@XmlAccessorType(XmlAccessType.FIELD)
public class LicenseInformation extends TransportObject {
	/**
	 * Excluded from XML binding in both directions, so no element fills it and toString never
	 * writes it out.
	 */
	@XmlTransient
	private String installationNo;
	@XmlElement(name = "SystemNum")
	private String systemNumber;
	@XmlElement(name = "Localization")
	private String localization;
	@XmlElement(name = "Version")
	private String version;
	@XmlElement(name = "DBEXT")
	private String dbExt;
	@XmlElement(name = "Licensee")
	private String licensee;
	@XmlElement(name = "LicenseeDesc")
	private String licenseeDescription;
	@XmlElement(name = "Licensor")
	private String Licensor;
	@XmlElement(name = "LicensorName")
	private String LicensorName;

	/**
	 * Copies field by field, unlike the group classes, which adopt a whole array. A JAXBException
	 * becomes an unchecked LicenseClientException.
	 */
	@Override
	protected void parse(String obj) {
		try {
			JAXBContext context;
			Unmarshaller unmarshaller;
			// A new JAXBContext is created on each parse.
			context = JAXBContext.newInstance(LicenseInformation.class);
			unmarshaller = context.createUnmarshaller();
			StringReader reader = new StringReader(obj);
			// The cast holds because the context knows only this class, bound to root InstallNo.
			LicenseInformation info = (LicenseInformation) unmarshaller.unmarshal(reader);
			setDbExt(info.getDbExt());
			setSystemNumber(info.getSystemNumber());
			setVersion(info.getVersion());
			setLocalization(info.getLocalization());
			setLicensor(info.getLicensor());
			setLicensorName(info.getLicensorName());
			setLicensee(info.getLicensee());
			setLicenseeDescription(info.getLicenseeDescription());
			setInstallationNo(info.getInstallationNo());
		} catch (JAXBException e) {
			throw new LicenseClientException(e);
		}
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

	public String getDbExt() {
		return dbExt;
	}

	public void setDbExt(String dbExt) {
		this.dbExt = dbExt;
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
		return Licensor;
	}

	public void setLicensor(String licensor) {
		Licensor = licensor;
	}

	public String getLicensorName() {
		return LicensorName;
	}

	public void setLicensorName(String licensorName) {
		LicensorName = licensorName;
	}

	public String getInstallationNo() {
		return installationNo;
	}

	public void setInstallationNo(String installationNo) {
		this.installationNo = installationNo;
	}

	/**
	 * Not a fragment, so the output starts with an XML declaration. Marshalling errors are
	 * rethrown as LicenseClientException, so toString can throw.
	 */
	@Override
	public String toString() {
		try {
			JAXBContext context = JAXBContext.newInstance(LicenseInformation.class);
			Marshaller marshaller = context.createMarshaller();
			marshaller.setProperty("jaxb.encoding", "UTF-8");
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			marshaller.marshal(this, out);
			return new String(out.toByteArray());
		} catch (Exception e) {
			throw new LicenseClientException(e);
		}
	}
}
