package com.sap.businessone.licenseProxy.service;

import java.util.Map;

/**
 * SLD info holder interface. Mainly function :<br>
 * 1. Provide some of the SLD service default values <br>
 * 2. Cached the SLD service info and credential
 *
 */
public interface SLDInfoHolder {
	/**
	 *  SLD service user name
	 */
	final String LAB_SLD_SERVICE_USER_NAME = "licenseUser";
	/**
	 * SLD service user password
	 */
	final String LAB_SLD_SERVICE_USER_PASSWORD = "licensePassword";
	
	
	final String LAB_SLD_IDP_CERT_KEY = "licenseIDPCert";
	/**
	 * SLD pack protocol
	 */
	final String LAB_SLD_PROTOCOL = "licenseProtocol";
	final String LAB_SLD_ADDRES = "licenseAddr";
	final String LAB_SLD_PORT = "licensePort";
	
	final String LAB_SLD_DEPLOYMENT_MODEL = "licenseDeploymentModel";
	
	final String LAB_SLD_COMPONENT_ID = "licenseComponentID";
		
	/**
	 * Unlike the LAB_ constants, this name has no LAB_ prefix.
	 */
	final String SLD_DEFAULT_SERVICE_USER = "serviceUser";
	
	void setSLDServerInfo(Map<String, String> sldInfo);

	void updateSLDCredential(Map<String, String> credential);

	Map<String,String> retrieveStoredSLDInfo();
	
	void clearStoredSLDCredential();
	
	void updateSLDInfo(Map<String, String> sldInfo);
}
