/*
 * Carries the settings for one service context: server address and port, OData and service
 * versions, deployment model, SSO type, encryption algorithm, identity provider certificate,
 * component id and type. It also holds three AppServerInfo descriptions for the license, SLD and
 * host servers. Every member is a plain getter or setter with no validation and no link between
 * fields, so values stay exactly as last set.
 */
package com.sap.businessone.licenseProxy.service;

public class Context {
	private String serverAddress;
	private String serverPort;
	private String oDataVersion;
	private String serviceVersion;
	/**
	 * Null until set; there is no default model.
	 */
	private DeploymentModel deploymentModel;
	private SSOType ssoType ;
	/**
	 * The AppServerInfo objects are kept by reference, so changes made to them through another
	 * reference are seen here.
	 */
	private AppServerInfo licenseServerInfo;
	private AppServerInfo sldServerInfo;
	private AppServerInfo hostServerInfo;
	private String encryptAlgorithm;
	
	private String idpCert;
	private String componentId;
	
	public enum DeploymentModel {
		//ON Premise
		OP_Simple,
		OP_Hybrid,
		OP_OneBox,
		//ON Demand
		OD_Cloud
	}
	/**
	 * Declared without public, so only this package can name the type, even though getSSOType and
	 * setSSOType are public.
	 */
	enum SSOType {
		SAMLE2,
	}
	/**
	 * Default component type used until setComponentType replaces it.
	 */
	private String componentType = "B1AH";
	/**
	 * True by default until the setter turns it off.
	 */
	private boolean supportGetCompaniesInfo = true;

	public boolean isSupportGetCompaniesInfo() {
		return supportGetCompaniesInfo;
	}

	public void setSupportGetCompaniesInfo(boolean supportGetCompaniesInfo) {
		this.supportGetCompaniesInfo = supportGetCompaniesInfo;
	}

	public String getoDataVersion() {
		return oDataVersion;
	}

	public void setoDataVersion(String oDataVersion) {
		this.oDataVersion = oDataVersion;
	}

	public String getServiceVersion() {
		return serviceVersion;
	}

	public void setServiceVersion(String serviceVersion) {
		this.serviceVersion = serviceVersion;
	}

	public DeploymentModel getDeploymentModel() {
		return deploymentModel;
	}

	public void setDeploymentModel(DeploymentModel deploymentModel) {
		this.deploymentModel = deploymentModel;
	}

	

	public AppServerInfo getLicenseServerInfo() {
		return licenseServerInfo;
	}

	public void setLicenseServerInfo(AppServerInfo licenseServerInfo) {
		this.licenseServerInfo = licenseServerInfo;
	}

	


	public AppServerInfo getSldServerInfo() {
		return sldServerInfo;
	}

	public void setSldServerInfo(AppServerInfo sldServerInfo) {
		this.sldServerInfo = sldServerInfo;
	}

	
	public String getServerAddress() {
		return serverAddress;
	}

	public void setServerAddress(String serverAddress) {
		this.serverAddress = serverAddress;
	}

	public String getServerPort() {
		return serverPort;
	}

	/**
	 * Stored as given, with no check that the text is numeric.
	 */
	public void setServerPort(String serverPort) {
		this.serverPort = serverPort;
	}
	/**
	 * Stores the decimal text of the number, so 30000 becomes "30000" and getServerPort always
	 * returns a String.
	 */
	public void setServerPort(int serverPort) {
		this.serverPort = String.valueOf(serverPort);
	}

	public String getEncryptAlgorithm() {
		return encryptAlgorithm;
	}

	public void setEncryptAlgorithm(String encryptAlgorithm) {
		this.encryptAlgorithm = encryptAlgorithm;
	}

	public SSOType getSSOType() {
		return ssoType;
	}

	public void setSSOType(SSOType type) {
		this.ssoType = type;
	}

	public String getIdpCertification() {
		return idpCert;
	}

	public void setIdpCertification(String idpCert) {
		this.idpCert = idpCert;
	}

	public String getComponentId() {
		return componentId;
	}
	
	public void setComponentId(String componentId) {
		this.componentId = componentId;
	}

	public String getComponentType() {
		return componentType;
	}
	
	public void setComponentType(String componentType) {
		this.componentType = componentType;
	}

	public AppServerInfo getHostServerInfo() {
		return hostServerInfo;
	}

	public void setHostServerInfo(AppServerInfo hostServerInfo) {
		this.hostServerInfo = hostServerInfo;
	}

	
}
