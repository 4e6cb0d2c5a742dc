/*
 * Maps an XML document with a Servers root holding Server entries onto an array of ServerInfo
 * records, each with a database type, host name and port. The parse method unmarshals XML text
 * into a temporary group and adopts its array. Any JAXB failure surfaces as
 * LicenseClientException.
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

@XmlRootElement(name="Servers")
@XmlAccessorType(XmlAccessType.FIELD)
public class ServerInfoGroup extends TransportObject{
	
	@XmlElement(name="Server")
	private ServerInfo[] servers = new ServerInfo[]{};

	
	public ServerInfo[] getServers() {
		return servers;
	}

	public void setServers(ServerInfo[] servers) {
		this.servers = servers;
	}

	protected void parse(String obj){
		try{
			JAXBContext  context = JAXBContext.newInstance(ServerInfoGroup.class);
			Unmarshaller unmarshaller = context.createUnmarshaller();
			StringReader reader =  new StringReader(obj);
			ServerInfoGroup sig = (ServerInfoGroup) unmarshaller.unmarshal(reader);
			this.servers = sig.servers;
		}catch (JAXBException e) {
			throw new LicenseClientException(e);
		}
	}

	
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class ServerInfo implements Serializable{

		private static final long serialVersionUID = -5226724961949711086L;
		
		@XmlElement(name="DBType")
		private String dbType;
		@XmlElement(name="HostName")
		private String hostName;
		/**
		 * Defaults to 1433. Because of field access, JAXB also binds this field, as an element
		 * named port.
		 */
		private int port = 1433;
		
		
		public String getDbType() {
			return dbType;
		}
		public void setDbType(String dbType) {
			this.dbType = dbType;
		}
		public String getHostName() {
				return hostName;
		}
		// accepts "host,port" and splits it into host name and port
		public void setHostName(String hostName) {
			// With field access, JAXB writes hostName directly, so this splitting happens only on
			// explicit setter calls. For "db01,30015" the host becomes db01 and the port 30015.
			// Without a comma the port keeps its current value, and a non-numeric port makes
			// parseInt throw NumberFormatException.
			if(hostName.contains(",")){
				String[] array = hostName.split(",");
				this.hostName=array[0];
				this.port = Integer.parseInt(array[1]);
			} else {
				this.hostName = hostName;
			}
		}
		public int getPort() {
			return port;
		}
		public void setPort(int port) {
			this.port = port;
		}
		@Override
		public String toString() {
			return "ServerInfo [dbType=" + dbType + ", hostName=" + hostName
					+ ", port=" + port + "]";
		}
		
	}
}
