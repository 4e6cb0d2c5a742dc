/*
 * Maps an XML document with a Modules root and repeated Module entries to a list of Modules
 * records, and maps it back. A caller builds it through TransportObject.createTransportObject,
 * which runs parse on a fresh instance. parse unmarshals into a second instance and adopts that
 * instance's list. toString marshals the current list back to indented UTF-8 XML. Each Modules
 * entry carries license counts, dates, an expiry flag and a nested ModuleList.Module, and can be
 * printed on its own.
 */
package com.sap.businessone.license.to;

import com.sap.businessone.license.LicenseClientException;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Modules")
@XmlAccessorType(XmlAccessType.FIELD)
public class AllModuleList extends TransportObject {
	/**
	 * Each list entry is read from and written as a Module element directly under the root. The
	 * list starts empty, so getModules returns an empty list on a fresh instance or after null or
	 * empty input.
	 */
	@XmlElement(name = "Module")
	private List<Modules> modules = new ArrayList<Modules>();

	@Override
	protected void parse(String agentInfo) {
		try {
			// Null or empty input returns early, so the list stays as constructed (empty) instead
			// of reaching the unmarshaller and failing there.
			if (agentInfo == null ||agentInfo.equals("")) return;
			JAXBContext jaxbContext = JAXBContext.newInstance(AllModuleList.class);
			Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
			StringReader sReader = new StringReader(agentInfo);
			// The unmarshaller builds its own instance rather than filling this one, so the parsed
			// list is taken from it and replaces this object's list.
			AllModuleList agentInfoList = (AllModuleList) unmarshaller.unmarshal(sReader);
			this.modules = agentInfoList.getModules();
		} catch (JAXBException e) {
			throw new LicenseClientException(e);
		} 
	}

	public List<Modules> getModules() {
		return modules;
	}
	
	@Override
	public String toString() {
		try {
			JAXBContext ctx = JAXBContext.newInstance(AllModuleList.class);
			Marshaller marshaller = ctx.createMarshaller();
			marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
			// Fragment mode leaves out the XML declaration, so the output starts directly at the
			// Modules element.
			marshaller.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			marshaller.marshal(this, os);
			return new String(os.toByteArray());
		} catch (Exception e) {
			throw new LicenseClientException(e);
		}
	}
	
	@XmlRootElement(name = "Module")
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Modules implements Serializable {
		private static final long serialVersionUID = 2315697412368217562L;
			
		@XmlElement(name = "TotalLicenses")
		private int totalLicenses;
		@XmlElement(name = "Available")
		private int available;
		@XmlElement(name = "Type")
		private int type;
		@XmlElement(name = "ExpierationDate")
		private Date expierationDate;
		@XmlElement(name = "StartDate")
		private Date startDate;
		@XmlElement(name = "IsExpired")
		private boolean isExpired;
		/**
		 * This Module element is nested inside each outer Module entry. Element names must match
		 * the XML text exactly, including the ExpierationDate spelling above.
		 */
		@XmlElement(name = "Module")
		private ModuleList.Module module;

		public int getTotalLicenses() {
			return totalLicenses;
		}

		public void setTotalLicenses(int totalLicenses) {
			this.totalLicenses = totalLicenses;
		}

		public int getAvailable() {
			return available;
		}

		public void setAvailable(int available) {
			this.available = available;
		}

		public int getType() {
			return type;
		}

		public void setType(int type) {
			this.type = type;
		}

		public Date getExpierationDate() {
			return expierationDate;
		}

		public void setExpierationDate(Date expierationDate) {
			this.expierationDate = expierationDate;
		}

		public Date getStartDate() {
			return startDate;
		}

		public void setStartDate(Date startDate) {
			this.startDate = startDate;
		}

		public boolean isExpired() {
			return isExpired;
		}

		public void setExpired(boolean isExpired) {
			this.isExpired = isExpired;
		}

		public ModuleList.Module getModule() {
			return module;
		}

		public void setModule(ModuleList.Module module) {
			this.module = module;
		}
		
		@Override
		public String toString() {
			try {
				// Modules is a root element itself, so it can be marshalled alone as a Module
				// element for printing.
				JAXBContext ctx = JAXBContext.newInstance(Modules.class);
				Marshaller marshaller = ctx.createMarshaller();
				marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
				marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
				marshaller.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				marshaller.marshal(this, os);
				return new String(os.toByteArray());
			} catch (Exception e) {
				throw new LicenseClientException(e);
			}
		}
	}
	
}
