/*
 * Holds the companies listed in a Companies XML document, each as a CompanyInfo with name,
 * database name, version and localization. parse fills the array by unmarshalling the text with
 * JAXB. The base class's createTransportObject calls parse on a new instance after escaping bare
 * ampersands. Afterwards callers read the result through getCompanies.
 */
package com.sap.businessone.license.model;

import com.sap.businessone.license.LicenseClientException;

import java.io.Serializable;
import java.io.StringReader;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Bound by field access, so the root element Companies maps straight onto the private array below,
 * with no getters or setters involved.
 */
@XmlRootElement(name = "Companies")
@XmlAccessorType(XmlAccessType.FIELD)
public class CompanyInfoGroup extends TransportObject {
	/**
	 * Each repeated Company child element becomes one array entry, in document order.
	 */
	@XmlElement(name = "Company")
	private CompanyInfo[] companies;

	/**
	 * Starts as an empty array rather than null, so a group that was never parsed still returns a
	 * usable array.
	 */
	public CompanyInfoGroup() {
		companies = new CompanyInfo[0];
	}

	/**
	 * Builds a separate instance from the XML and then takes its array. Any JAXB failure is
	 * rethrown as LicenseClientException, which is unchecked because parse declares no checked
	 * exception.
	 */
	@Override
	protected void parse(String obj) {
		try {
			JAXBContext context;
			Unmarshaller unmarshaller;
			// A new JAXBContext is created on every call; nothing is cached between parses.
			context = JAXBContext.newInstance(CompanyInfoGroup.class);
			unmarshaller = context.createUnmarshaller();
			StringReader reader = new StringReader(obj);
			CompanyInfoGroup cig = (CompanyInfoGroup) unmarshaller.unmarshal(reader);
			// Takes over the parsed instance's array reference, replacing whatever array this
			// object held before.
			companies = cig.companies;
		} catch (JAXBException e) {
			throw new LicenseClientException(e);
		}
	}

	public CompanyInfo[] getCompanies() {
		return companies;
	}

	public void setCompanies(CompanyInfo[] newCompanies) {
		companies = newCompanies;
	}

	/**
	 * Field access here too: each annotated field is filled directly from the named child element
	 * of a Company element.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class CompanyInfo implements Serializable {
		private static final long serialVersionUID = 1L;
		@XmlElement(name = "CompanyName")
		private String name;
		@XmlElement(name = "DBName")
		private String dbName;
		@XmlElement(name = "Version")
		private String version;
		@XmlElement(name = "Localization")
		private String localization;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getDbName() {
			return dbName;
		}

		public void setDbName(String dbName) {
			this.dbName = dbName;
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

		@Override
		public String toString() {
			return "CompanyInfo [name=" + name + ", dbName=" + dbName + ", version=" + version + ", localization="
					+ localization + "]";
		}

	}
}
