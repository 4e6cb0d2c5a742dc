/*
 * Holds the license details of one installation, read from an XML document with an InstallNo root,
 * and prints them back as XML. parse unmarshals the text into a temporary instance and copies each
 * field into this one through its setters. So a parse replaces every field value, and elements
 * missing from the XML become null. toString runs the reverse path with indented UTF-8 output. The
 * installation number is kept outside the XML mapping.
 */
package com.sap.businessone.license.to;

import com.sap.businessone.license.LicenseClientException;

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

@XmlRootElement(name = "InstallNo")
@XmlAccessorType(XmlAccessType.FIELD)
public class LicenseInformation extends TransportObject {
    /**
     * JAXB treats this field as transient, so toString never writes it and the unmarshalled copy
     * never carries it. parse therefore copies null into it, and a value set before parse does not
     * survive.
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

    @Override
    protected void parse(String licInfo) {
        // Unlike UserList and AllModuleList, there is no null or empty guard here. Null input
        // fails in the StringReader constructor with NullPointerException, and an empty string
        // fails to unmarshal and surfaces as LicenseClientException.
        try {
            JAXBContext ctx = JAXBContext.newInstance(LicenseInformation.class);
            Unmarshaller unmarshaller = ctx.createUnmarshaller();
            StringReader reader = new StringReader(licInfo);
            // JAXB creates a new object rather than filling this one, which is why the fields are
            // copied one by one below. A field added to the class must also be copied here, or
            // parse will leave it unchanged.
            LicenseInformation localLicInfo = (LicenseInformation) unmarshaller.unmarshal(reader);
            setDbExt(localLicInfo.getDbExt());
            setSystemNumber(localLicInfo.getSystemNumber());
            setVersion(localLicInfo.getVersion());
            setLocalization(localLicInfo.getLocalization());
            setLicensor(localLicInfo.getLicensor());
            setLicensorName(localLicInfo.getLicensorName());
            setLicensee(localLicInfo.getLicensee());
            setLicenseeDescription(localLicInfo.getLicenseeDescription());
            setInstallationNo(localLicInfo.getInstallationNo());
        } catch (JAXBException e) {
            throw new LicenseClientException(e);
        }
    }

    public String getSystemNumber() {
        return this.systemNumber;
    }

    public void setSystemNumber(String systemNumber) {
        this.systemNumber = systemNumber;
    }

    public String getLocalization() {
        return this.localization;
    }

    public void setLocalization(String localization) {
        this.localization = localization;
    }

    public String getVersion() {
        return this.version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getDbExt() {
        return this.dbExt;
    }

    public void setDbExt(String dbExt) {
        this.dbExt = dbExt;
    }

    public String getLicensee() {
        return this.licensee;
    }

    public void setLicensee(String licensee) {
        this.licensee = licensee;
    }

    public String getLicenseeDescription() {
        return this.licenseeDescription;
    }

    public void setLicenseeDescription(String licenseeDescription) {
        this.licenseeDescription = licenseeDescription;
    }

    public String getLicensor() {
        return this.Licensor;
    }

    public void setLicensor(String licensor) {
        this.Licensor = licensor;
    }

    public String getLicensorName() {
        return this.LicensorName;
    }

    public void setLicensorName(String licensorName) {
        this.LicensorName = licensorName;
    }

    public String getInstallationNo() {
        return this.installationNo;
    }

    public void setInstallationNo(String installationNo) {
        this.installationNo = installationNo;
    }

    @Override
    public String toString() {
        try {
            JAXBContext ctx = JAXBContext.newInstance(LicenseInformation.class);
            Marshaller marshaller = ctx.createMarshaller();
            // These string keys are the values of Marshaller.JAXB_ENCODING and
            // JAXB_FORMATTED_OUTPUT. Fragment mode is not set, so unlike the list types, the
            // output begins with an XML declaration.
            marshaller.setProperty("jaxb.encoding", "UTF-8");
            marshaller.setProperty("jaxb.formatted.output", Boolean.TRUE);
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            marshaller.marshal(this, os);
            return new String(os.toByteArray());
        } catch (Exception e) {
            throw new LicenseClientException(e);
        }
    }
}
