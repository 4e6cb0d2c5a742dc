/*
 * XML form of a file's license details, with root element InstallNo and one child element per
 * annotated field. parse reads an XML string through a SAX reader that has external entities and
 * external DTD loading switched off, then copies the result into this object. toString writes the
 * object back out as indented UTF-8 XML. Any failure in either direction is rethrown as
 * LicenseClientException.
 */
package com.sap.businessone.license.model;

import com.sap.businessone.license.LicenseClientException;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;

import org.xml.sax.InputSource;

@XmlRootElement(name="InstallNo")
@XmlAccessorType(XmlAccessType.FIELD)
public class LicenseInformation extends TransportObject {
	/**
	 * Because the field is transient, JAXB neither reads nor writes it, so it never appears in
	 * toString output.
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
	 * An unmarshaller builds a fresh instance rather than filling an existing one, so each field
	 * is copied across from that instance. Elements missing from the XML overwrite the current
	 * values with null.
	 */
	@Override
	protected void parse(String obj) {
		try {
			JAXBContext context = JAXBContext.newInstance(LicenseInformation.class);
			Unmarshaller unmarshaller = context.createUnmarshaller();

			SAXParserFactory spf = SAXParserFactory.newInstance();
			// setFeature throws if the parser does not recognise a feature name, and that surfaces
			// as LicenseClientException through the catch below.
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

			Source xmlSource = new SAXSource(spf.newSAXParser().getXMLReader(), new InputSource(new StringReader(obj)));

			// The cast succeeds only for a document whose root is InstallNo, because that is the
			// only root this context knows. Any other root makes unmarshal throw.
			LicenseInformation info = (LicenseInformation) unmarshaller.unmarshal(xmlSource);
			
			this.setDbExt(info.getDbExt());
			this.setSystemNumber(info.getSystemNumber());
			this.setVersion(info.getVersion());
			this.setLocalization(info.getLocalization());
			this.setLicensor(info.getLicensor());
			this.setLicensorName(info.getLicensorName());
			this.setLicensee(info.getLicensee());
			this.setLicenseeDescription(info.getLicenseeDescription());
			this.setInstallationNo(info.getInstallationNo());
			
		} catch (Exception e) {
			// Checked JAXB, SAX and parser-configuration exceptions all leave this method wrapped
			// in this single exception type.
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
     * Builds a new context on every call. A marshalling failure comes out of toString as
     * LicenseClientException.
     */
    @Override
    public String toString(){
    	try {
			JAXBContext context = JAXBContext.newInstance(LicenseInformation.class);
			Marshaller marshaller = context.createMarshaller();
			marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8"); 
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE); 

			ByteArrayOutputStream out = new ByteArrayOutputStream();

			marshaller.marshal(this ,out);
			
			// Decodes with the same charset that the marshaller was set to encode with, so
			// characters outside ASCII survive the round trip.
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new LicenseClientException(e);
		}
    }
	
}
