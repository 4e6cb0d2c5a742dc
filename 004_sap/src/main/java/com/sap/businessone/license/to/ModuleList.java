/*
 * Parses the XML text returned by the licence server into a list of Module records using JAXB.
 * parse replaces the current list with the unmarshalled one, leaves it untouched on null or empty
 * text, and wraps JAXB failures in LicenseClientException. Module holds the fields of one Module
 * element and bases equality on installation number and key type only, so modules that differ in
 * other fields still count as equal.
 */
package com.sap.businessone.license.to;

import com.sap.businessone.license.LicenseClientException;

import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Root element "Modules"; each child "Module" element is one licensed module. Null or empty input
 * leaves the list empty.
 */
@XmlRootElement(name = "Modules")
@XmlAccessorType(XmlAccessType.FIELD)
public class ModuleList extends TransportObject {
	/**
	 * With field access, JAXB fills this list straight from the Module child elements, without
	 * calling setModules.
	 */
	@XmlElement(name = "Module")
	private List<Module> modules = new ArrayList<Module>();

	@Override
	protected void parse(String serializedData) {
		if (serializedData == null || serializedData.equals("")) {
			return;
		}
		try {
			// A new JAXBContext is built on every parse, and the result is a separate ModuleList
			// whose list is taken over. Modules from an earlier parse are dropped, not merged.
			ModuleList parsed = (ModuleList) JAXBContext.newInstance(ModuleList.class).createUnmarshaller()
					.unmarshal(new StringReader(serializedData));
			this.modules = parsed.getModules();
		} catch (JAXBException e) {
			// Malformed XML surfaces as an unchecked LicenseClientException with the JAXBException
			// as its cause.
			throw new LicenseClientException(e);
		}
	}

	public List<Module> getModules() {
		return modules;
	}

	public void setModules(List<Module> modules) {
		this.modules = modules;
	}

	/**
	 * One licence module (key type) of an installation. Two modules are the same module when
	 * installation number and key type match.
	 */
	@XmlRootElement(name = "Module")
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Module implements Serializable {
		private static final long serialVersionUID = 1L;

		@XmlElement(name = "InstallNo")
		private String installNo;
		@XmlElement(name = "KeyType")
		private String keyType;
		@XmlElement(name = "KeyDesc")
		private String keyDesc;
		@XmlElement(name = "DbType")
		private String dbType;
		/**
		 * Both int fields stay 0 when their element is missing from the XML.
		 */
		@XmlElement(name = "ReferingCount")
		private int referingCount;
		@XmlElement(name = "BitmaskOfLicensedModules")
		private int bitmaskOfLicensedModules;

		public String getInstallNo() {
			return installNo;
		}

		public String getKeyType() {
			return keyType;
		}

		public void setKeyType(String keyType) {
			this.keyType = keyType;
		}

		public String getKeyDesc() {
			return keyDesc;
		}

		public void setKeyDesc(String keyDesc) {
			this.keyDesc = keyDesc;
		}

		public String getDbType() {
			return dbType;
		}

		public int getReferingCount() {
			return referingCount;
		}

		public int getBitmaskOfLicensedModules() {
			return bitmaskOfLicensedModules;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (!(obj instanceof Module)) {
				return false;
			}
			Module other = (Module) obj;
			// String.valueOf maps null to "null", so two modules with null installNo are equal,
			// and a null installNo also matches a literal "null".
			return String.valueOf(installNo).equals(String.valueOf(other.installNo))
					&& String.valueOf(keyType).equals(String.valueOf(other.keyType));
		}

		@Override
		public int hashCode() {
			// Uses the same two fields as equals, so equal modules hash alike; for example,
			// installNo "X1" with keyType "K" hashes the string "X1/K".
			return (String.valueOf(installNo) + "/" + String.valueOf(keyType)).hashCode();
		}

		@Override
		public String toString() {
			// Leaves out dbType and both counts.
			return "Module [installNo=" + installNo + ", keyType=" + keyType + ", keyDesc=" + keyDesc + "]";
		}
	}
}
