/*
 * Holds how to reach a remote application server and builds the URL for it. getUrl and getExtUrl
 * return an explicit URL when one is set and otherwise compose one from protocol, host, port and
 * service name, just as getName falls back to the host name. New objects start with status
 * Available, protocol https and service name "Enablement". clearDefaultValues drops that default
 * service name, and the String setters turn loose text into the enum and int fields.
 */
package com.sap.businessone.licenseProxy.service;

import com.sap.businessone.util.StringUtil;

public class AppServerInfo {
	
	public enum Status {
		Available,
		Warning,
		Service_Error, 
		Service_Not_Reachable,
		Online,
		Unknown }
	
	public enum Protocol {
		http,
		https,
		corba
	}
	
	/**
	 * Default service name that becomes the path of the composed URL until it is replaced or
	 * removed by clearDefaultValues.
	 */
	private final static String DEFAULT_SPNAME_ENABLMENT = "Enablement";
	private String name;
	
	
		
		public AppServerInfo () {
		}
		
		public AppServerInfo (String hostAddr, int port) {
			this.hostName = hostAddr;
			this.port = port;
		}
		
		/**
		 * The parsed port is stored without the -1 check that setPort(String) applies. A -1 here
		 * leaves the port segment out of the composed URL.
		 */
		public AppServerInfo (String hostAddr, String port) {
			this.hostName = hostAddr;
			this.port = StringUtil.parseInt(port);
		}
		
		private Status status = Status.Available;
		private String hostName;
		private Protocol protocol = Protocol.https;
		private String url;
		private String extUrl;
		private int port;
		private String description;
		private String serviceName = DEFAULT_SPNAME_ENABLMENT;
		private String userName;
		private String userPassword;
		private String version;
		
		
		private String getDefaultUrl() {
			String url = this.protocol + "://" + hostName + 
			(this.port > 0 ? (":" + this.port) : "") + 
			(this.serviceName != null ? ("/" + this.serviceName) : "");
			return url;
		}
		
		/**
		 * The composed URL is rebuilt on every call, so later changes to host, port, protocol or
		 * service name show up until an explicit URL is set.
		 */
		public String getUrl() {
			if (url == null)
				return getDefaultUrl();
			
			return url;
		}
		
		public Protocol getProtocol() {
			return protocol;
		}

		public void setProtocol(Protocol protocol) {
			this.protocol = protocol;
		}
		
		public void setProtocol(String protocol) {
			if (protocol == null)
				return;
			
			// Lowercasing lets "HTTPS" map to https. Enum valueOf throws IllegalArgumentException
			// for any name outside the enum.
			this.protocol = Protocol.valueOf(protocol.toLowerCase());
			
			if (this.protocol == null)
				this.protocol = Protocol.https;
		}
		
		/**
		 * Only an exact match of the default name is cleared; a custom service name stays.
		 */
		public void clearDefaultValues() {
			if ((this.serviceName != null) && (this.serviceName.equals(DEFAULT_SPNAME_ENABLMENT)))
				this.serviceName = null;
		}

		public String getUserName() {
			return userName;
		}

		public void setUserName(String userName) {
			this.userName = userName;
		}

		public String getUserPassword() {
			return userPassword;
		}

		public void setUserPassword(String userPassword) {
			this.userPassword = userPassword;
		}

		public void setUrl(String url) {
			this.url = url;
		}
		
		/**
		 * When extUrl is unset this falls back to the composed URL, not to the url field.
		 */
		public String getExtUrl() {
			if (extUrl == null)
				return getDefaultUrl();
				
			return extUrl;
		}

		public void setExtUrl(String extUrl) {
			this.extUrl = extUrl;
		}
		public String getHostName() {
			return hostName;
		}
		
		public void setHostName(String hostName) {
			this.hostName = hostName;
		}
		
		public String getName() {
			if (name == null)
				return getHostName();
			return name;
		}
		
		public Status getStatus() {
			return status;
		}
		
		public String getVersion() {
			return version;
		}

		public void setVersion(String version) {
			this.version = version;
		}

		public void setName(String name) {
			this.name = name;
		}
		
		public int getPort() {
			return port;
		}
		
		public void setPort(int port) {
			this.port = port;
		}
		
		/**
		 * If the text parses to -1 the current port is kept.
		 */
		public void setPort(String port) {
			int newPort = StringUtil.parseInt(port);
			if (newPort != -1)
				this.port = newPort;
		}
		
		/**
		 * Never returns null; a missing description comes back as an empty string.
		 */
		public String getDescription() {
			return (description != null ? description : "");
		}
		
		public void setDescription(String description) {
			this.description = description;
		}
		
		public void setStatus(Status status) {
			this.status = status;
		}
		
		/**
		 * Needs the exact case of the enum name. Null leaves the status unchanged, while any
		 * exception, such as one for an unknown name, sets Unknown.
		 */
		public void setStatus(String status) {
			if (status == null)
				return;
			try {
				Status newStatus = Status.valueOf(status);
				
				if (newStatus != null)
					this.status = newStatus;
			} catch (Exception e) {
				this.status = Status.Unknown;
			}
		}

		/**
		 * Can only switch to https; false leaves the current protocol as it is.
		 */
		public void setHttps(boolean https) {
			if (https)
				this.protocol = Protocol.https;
		}
		
		/**
		 * Only the text "https", in any case, changes the protocol; any other value such as "http"
		 * leaves it unchanged.
		 */
		public void setHttps(String https) {
			if (https == null)
				return;
			if (https.equalsIgnoreCase(Protocol.https.name())) {
				this.protocol = Protocol.https;
				return;
			}
		}

		public String getServiceName() {
			return serviceName;
		}

		public void setServiceName(String serviceName) {
			this.serviceName = serviceName;
		}

		@Override
		public String toString() {
			return "AppServerInfo [name=" + name + ", status=" + status
					+ ", hostName=" + hostName + ", protocol=" + protocol
					+ ", url=" + url + ", extUrl=" + extUrl + ", port=" + port
					+ ", description=" + description + ", serviceName="
					+ serviceName + ", userName=" + userName + ", version="
					+ version + "]";
		}

		

	}
