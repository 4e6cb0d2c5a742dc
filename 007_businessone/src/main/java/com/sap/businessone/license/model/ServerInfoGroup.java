/*
 * Holds the database servers listed in a Servers XML document. parse unmarshals the text with JAXB
 * and keeps the resulting array. Each ServerInfo carries a database type, a host name and a port.
 * The port defaults to 1433 and can instead be taken from a "host,port" value passed to
 * setHostName.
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
 * Field access binds the root element Servers to the array field directly.
 */
@XmlRootElement(name = "Servers")
@XmlAccessorType(XmlAccessType.FIELD)
public class ServerInfoGroup extends TransportObject {
	@XmlElement(name = "Server")
	private ServerInfo[] servers;

	/**
	 * An empty array, not null, until parse or setServers replaces it.
	 */
	public ServerInfoGroup() {
		servers = new ServerInfo[0];
	}

	public ServerInfo[] getServers() {
		return servers;
	}

	public void setServers(ServerInfo[] newServerInfos) {
		servers = newServerInfos;
	}

	/**
	 * Unmarshals into a separate instance and adopts its array. A JAXBException becomes an
	 * unchecked LicenseClientException.
	 */
	@Override
	protected void parse(String obj) {
		try {
			JAXBContext context;
			Unmarshaller unmarshaller;
			context = JAXBContext.newInstance(ServerInfoGroup.class);
			unmarshaller = context.createUnmarshaller();
			StringReader reader = new StringReader(obj);
			ServerInfoGroup sig = (ServerInfoGroup) unmarshaller.unmarshal(reader);
			servers = sig.servers;
		} catch (JAXBException e) {
			throw new LicenseClientException(e);
		}
	}

	/**
	 * With field access every non-static field is bound, so port is also bound under its field
	 * name, since it has no explicit element name.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class ServerInfo implements Serializable {
		private static final long serialVersionUID = -5226724961949711086L;
		@XmlElement(name = "DBType")
		private String dbType;
		@XmlElement(name = "HostName")
		private String hostName;
		/**
		 * Stays 1433 unless the XML supplies a port, or setPort or a "host,port" value in
		 * setHostName sets one.
		 */
		private int port=1433;

		public String getDbType() {
			return dbType;
		}

		public void setDbType(String dbType) {
			this.dbType = dbType;
		}

		public String getHostName() {
			return hostName;
		}

		/**
		 * JAXB field access writes hostName directly during unmarshalling, so the splitting below
		 * runs only when code calls this setter. hostName must not be null.
		 */
		public void setHostName(String hostName) {
			// For example, "dbhost,30015" stores host "dbhost" and port 30015. Any text after a
			// second comma is ignored.
			if(hostName.contains(",")){
				String[] array=hostName.split(",");
				this.hostName = array[0];
				// A port part that is not an integer throws NumberFormatException, after the host
				// name has already been changed.
				this.port=Integer.parseInt(array[1]);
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
			return "ServerInfo [dbType=" + dbType + ", hostName=" + hostName + ", port=" + port + "]";
		}

	}
}
