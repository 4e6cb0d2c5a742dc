/*
 * Holds the identity provider's protocol, address, port and context path as strings and joins them
 * into URLs.
 */
package com.sap.businessone.licenseProxy.service;

import com.sap.businessone.util.StringUtil;

public class IDPInfoMetadata {
	
	private String idpProtocol;
	
	private String idpAddress;
	
	private String idpPort;
	
	private String contextPath;
	
	/**
	 * contextPath is not checked, so validate returns true even when it is null.
	 */
	public boolean validate() {
		if (StringUtil.isEmpty(idpProtocol)) {
			return false;
		}
		if (StringUtil.isEmpty(idpAddress)) {
			return false;
		}
		if (StringUtil.isEmpty(idpPort)) {
			return false;
		}
		
		return true;
	}
	
	public String getHostUrlOnly() {
		return idpProtocol + "://" + idpAddress + ":" + idpPort;
	}
	
	public String getCompleteUrl() {
		return getHostUrlOnly() + "/" + contextPath;
	}
	
	public String getIdpProtocol() {
		return idpProtocol;
	}

	public void setIdpProtocol(String idpProtocol) {
		this.idpProtocol = idpProtocol;
	}

	public String getIdpAddress() {
		return idpAddress;
	}

	public void setIdpAddress(String idpAddress) {
		this.idpAddress = idpAddress;
	}

	public String getIdpPort() {
		return idpPort;
	}

	public void setIdpPort(String idpPort) {
		this.idpPort = idpPort;
	}

	public String getContextPath() {
		return contextPath;
	}

	public void setContextPath(String contextPath) {
		this.contextPath = contextPath;
	}

	@Override
	public String toString() {
		return "IDPInfoMetadata [getCompleteUrl()=" + getCompleteUrl() + "]";
	}
	
}
