/*
 * Holds the users from a Users XML document. Each user has a name, a connection flag and a
 * ModuleList of modules. parse unmarshals the text with JAXB and takes the resulting list.
 * toString on the list and on each User marshals back to indented XML fragments. ModuleList comes
 * from the licence client package, and TransportObject hands such types to that package's own
 * parser.
 */
package com.sap.businessone.license.model;

import com.sap.businessone.license.LicenseClientException;
import com.sap.businessone.license.to.ModuleList;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Users")
@XmlAccessorType(XmlAccessType.FIELD)
public class UserList extends TransportObject {
	/**
	 * Each User child element becomes one list entry, in document order.
	 */
	@XmlElement(name = "User")
	private List<User> user;

	/**
	 * An empty list by default, so a null or empty input to parse leaves getUser returning an
	 * empty list.
	 */
	public UserList() {
		user = new ArrayList<UserList.User>();
	}

	/**
	 * Either keeps the current list or replaces it with the unmarshalled one. JAXB errors surface
	 * as LicenseClientException.
	 */
	@Override
	protected void parse(String obj) {
		try {
			JAXBContext context;
			Unmarshaller unmarshaller;
			// Null and "" are treated as "no users" and return before JAXB is touched.
			if (obj == null || obj.equals("")) {
				return;
			}
			// A new JAXBContext is built per call; building one for UserList also covers User and
			// ModuleList, which it references.
			context = JAXBContext.newInstance(UserList.class);
			unmarshaller = context.createUnmarshaller();
			StringReader reader = new StringReader(obj);
			UserList info = (UserList) unmarshaller.unmarshal(reader);
			// Adopts the parsed instance's list reference as-is.
			user = info.getUser();

		} catch (JAXBException e) {
			throw new LicenseClientException(e);
		}

	}

	public List<User> getUser() {
		return user;
	}

	public void setUser(List<User> user) {
		this.user = user;
	}

	/**
	 * Also marked as a root element so that User.toString can marshal a single user without a
	 * wrapper.
	 */
	@XmlRootElement(name = "User")
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class User implements Serializable {
		private static final long serialVersionUID = 1024736438213540475L;

		@XmlElement(name = "UserName")
		private String userName;

		@XmlElement(name = "IsConnected")
		private String isConnected;

		/**
		 * Nested element whose content is mapped by ModuleList's own JAXB annotations.
		 */
		@XmlElement(name = "Modules")
		private ModuleList modules;

		public String getUserName() {
			return userName;
		}

		public void setUserName(String userName) {
			this.userName = userName;
		}

		public String getIsConnected() {
			return isConnected;
		}

		public void setIsConnected(String isConnected) {
			this.isConnected = isConnected;
		}

		public ModuleList getModules() {
			return modules;
		}

		public void setModules(ModuleList modules) {
			this.modules = modules;
		}

		/**
		 * Marshals just this user as an indented fragment rooted at User. Any failure is wrapped
		 * in LicenseClientException, so toString can throw.
		 */
		@Override
		public String toString() {
			try {
				JAXBContext context = JAXBContext.newInstance(User.class);
				Marshaller marshaller = context.createMarshaller();
				marshaller.setProperty("jaxb.encoding", "UTF-8");
				marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
				// With fragment mode on, the output carries no XML declaration, so it can be
				// embedded in other text.
				marshaller.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				marshaller.marshal(this, out);
				return new String(out.toByteArray());
			} catch (Exception e) {
				throw new LicenseClientException(e);
			}
		}
	}

	/**
	 * Same marshalling as User.toString, but rooted at Users and including every user in the list.
	 */
	@Override
	public String toString() {
		try {
			JAXBContext context = JAXBContext.newInstance(UserList.class);
			Marshaller marshaller = context.createMarshaller();
			marshaller.setProperty("jaxb.encoding", "UTF-8");
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
			marshaller.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			marshaller.marshal(this, out);
			return new String(out.toByteArray());
		} catch (Exception e) {
			throw new LicenseClientException(e);
		}
	}

}
