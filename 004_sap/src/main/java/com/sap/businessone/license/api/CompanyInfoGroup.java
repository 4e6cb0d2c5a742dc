/*
 * Maps an XML document with a Companies root holding Company entries onto an array of CompanyInfo
 * records, each carrying a company name, database name, version and localization. The parse method
 * unmarshals the given XML text into a fresh group and then takes over that group's array. The
 * current object thus ends up holding the parsed companies, and the getters and setters expose
 * that same array reference.
 */
package com.sap.businessone.license.api;

import com.sap.businessone.license.LicenseClientException;
import com.sap.businessone.license.to.TransportObject;

import java.io.Serializable;
import java.io.StringReader;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="Companies")
@XmlAccessorType(XmlAccessType.FIELD)
public class CompanyInfoGroup extends TransportObject{

	
	@XmlElement(name="Company")
	private CompanyInfo[] companies= new CompanyInfo[]{};

	private static final long serialVersionUID = 1L;
	
	protected void parse(String obj){
		try{
			// A new JAXB context is built on every call. A JAXBException from building it or from
			// unmarshalling is rethrown wrapped in LicenseClientException.
			JAXBContext context = JAXBContext.newInstance(CompanyInfoGroup.class);
			Unmarshaller unmarshaller = context.createUnmarshaller();
			StringReader reader = new StringReader(obj);
			CompanyInfoGroup cig = (CompanyInfoGroup) unmarshaller.unmarshal(reader);
			// Only the array is carried over; the temporary instance is then dropped.
			this.companies = cig.companies;

		}catch (JAXBException e) {
			throw new LicenseClientException(e);
		}

	}

	public CompanyInfo[] getCompanies() {
		return companies;
	}

	public void setCompanies(CompanyInfo[] companies) {
		this.companies = companies;
	}




	@XmlAccessorType(XmlAccessType.FIELD)
	public static class CompanyInfo implements Serializable{
		
		private static final long serialVersionUID = 1L;
		
		@XmlElement(name="CompanyName")
		private String name;
		@XmlElement(name="DBName")
		private String dbName;
		@XmlElement(name="Version")
		private String version;
		@XmlElement(name="Localization")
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
			return "CompanyInfo [name=" + name + ", dbName=" + dbName
					+ ", version=" + version + ", localization="
					+ localization + "]";
		}
	}

}
