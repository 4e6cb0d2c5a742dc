/*
 * Maps an XML document with a Users root and repeated User entries to a list of User records, and
 * maps it back, following the same pattern as the module list. parse, reached through
 * TransportObject.createTransportObject, unmarshals into a temporary instance and adopts its list.
 * toString marshals the list as indented UTF-8 XML without a declaration. Each User holds a name,
 * a connection state kept as text and a nested ModuleList, and can be printed alone.
 */
package com.sap.businessone.license.to;

import com.sap.businessone.license.LicenseClientException;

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

@XmlRootElement(name="Users")
@XmlAccessorType(value=XmlAccessType.FIELD)
public class UserList extends TransportObject {
    @XmlElement(name="User")
    private List<User> user = new ArrayList<User>();

    @Override
    protected void parse(String userInfo) {
        try {
            if (userInfo == null || userInfo.equals(""))
                return;
            JAXBContext ctx = JAXBContext.newInstance(UserList.class);
        	Unmarshaller unmarshaller = ctx.createUnmarshaller();
        	StringReader reader = new StringReader(userInfo);
        	// The unmarshaller returns its own instance, so its list replaces the current one; the
        	// old list object is not updated in place.
        	UserList localUserList = (UserList)unmarshaller.unmarshal(reader);
        	user = localUserList.getUser();
        } catch (JAXBException e) {
        	throw new LicenseClientException(e);
        } 
    }

    public List<User> getUser() {
        return user;
    }

    /**
     * Replaces the list that toString marshals, and stores the given list itself rather than a
     * copy.
     */
    public void setUser(List<User> user) {
        this.user = user;
    }
	
	@Override
	public String toString() {
		try {
			JAXBContext ctx = JAXBContext.newInstance(UserList.class);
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
	
	@XmlRootElement(name="User")
	@XmlAccessorType(value=XmlAccessType.FIELD)
	public static class User implements Serializable {
		private static final long serialVersionUID = 1024736438213540475L;
		@XmlElement(name="UserName")
		private String userName;
        @XmlElement(name="IsConnected")
		private String isConnected;
        @XmlElement(name="Modules")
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
		
		@Override
		public String toString() {
			try {
				// User is a root element itself, so it marshals alone as a User element fragment.
				JAXBContext ctx = JAXBContext.newInstance(User.class);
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
