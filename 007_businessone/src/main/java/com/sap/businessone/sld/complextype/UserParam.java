/*
 * Plain bean carrying one user's data: id, status, user names, domain, flags, licence modules,
 * roles and a static algorithm name. Each field has a DataServiceColumn annotation with its
 * external name, and every getter and setter passes values through unchanged, with no checks.
 */
package com.sap.businessone.sld.complextype;

import com.sap.businessone.odata4j.annotation.DataServiceColumn;

import java.util.List;

public class UserParam {
	
	/**
	 * Column names are not always the field name capitalised: id maps to "ID" and sboUsername to
	 * "SBOUsername".
	 */
	@DataServiceColumn(name = "ID")
    private Integer id;
	
	/**
	 * Any string, including null, is stored as given; nothing here limits it to particular status
	 * values.
	 */
	@DataServiceColumn(name = "Status")
    private String status;
	
	@DataServiceColumn(name = "SystemUsername")
    private String systemUsername;
	
	@DataServiceColumn(name = "SBOUsername")
    private String sboUsername;
	
	@DataServiceColumn(name = "Domain")
    private String domain;
	
	/**
	 * The Boolean fields are wrappers and start null, except isPowerSBOUser; unboxing a null one
	 * into boolean throws NullPointerException.
	 */
	@DataServiceColumn(name = "IsSuperSBOUser")
    private Boolean isSuperSBOUser;
	
	/**
	 * Starts false, so its getter gives false rather than null until a setter call changes it.
	 */
	@DataServiceColumn(name = "IsPowerSBOUser")
    private Boolean isPowerSBOUser=false;
	
	/**
	 * Lists are kept by reference: the getter returns the same list object the setter received, so
	 * edits through either show up here.
	 */
	@DataServiceColumn(name = "LicenseModules")
    private List<LicenseModuleParam> licenseModules;
	
	@DataServiceColumn(name = "Roles")
    private List<RoleParam> roles;
	
	/**
	 * Held as text; nothing here parses it or checks it against known algorithm aliases.
	 */
	@DataServiceColumn(name = "StaticAlgorithm")
    private String staticAlgorithm;

	@DataServiceColumn(name = "IsSupportSBOUser")
    private Boolean isSupportSBOUser;

	@DataServiceColumn(name = "EnableSecurityCodeAuthentication")
    private Boolean enableSecurityCodeAuthentication;

	@DataServiceColumn(name = "SecretKeyGenerated")
    private Boolean secretKeyGenerated;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getSystemUsername() {
		return systemUsername;
	}

	public void setSystemUsername(String systemUsername) {
		this.systemUsername = systemUsername;
	}

	public String getSboUsername() {
		return sboUsername;
	}

	public void setSboUsername(String sboUsername) {
		this.sboUsername = sboUsername;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public Boolean getIsSuperSBOUser() {
		return isSuperSBOUser;
	}

	public void setIsSuperSBOUser(Boolean isSuperSBOUser) {
		this.isSuperSBOUser = isSuperSBOUser;
	}

	public Boolean getIsPowerSBOUser() {
		return isPowerSBOUser;
	}

	public void setIsPowerSBOUser(Boolean isPowerSBOUser) {
		this.isPowerSBOUser = isPowerSBOUser;
	}

	public List<LicenseModuleParam> getLicenseModules() {
		return licenseModules;
	}

	public void setLicenseModules(List<LicenseModuleParam> licenseModule) {
		this.licenseModules = licenseModule;
	}

	public List<RoleParam> getRoles() {
		return roles;
	}

	public void setRoles(List<RoleParam> roles) {
		this.roles = roles;
	}

	public String getStaticAlgorithm() {
		return staticAlgorithm;
	}

	public void setStaticAlgorithm(String staticAlgorithm) {
		this.staticAlgorithm = staticAlgorithm;
	}

	public Boolean getIsSupportSBOUser() {
		return isSupportSBOUser;
	}

	public void setIsSupportSBOUser(Boolean isSupportSBOUser) {
		this.isSupportSBOUser = isSupportSBOUser;
	}

	public Boolean getEnableSecurityCodeAuthentication() {
		return enableSecurityCodeAuthentication;
	}

	public void setEnableSecurityCodeAuthentication(Boolean enableSecurityCodeAuthentication) {
		this.enableSecurityCodeAuthentication = enableSecurityCodeAuthentication;
	}

	public Boolean getSecretKeyGenerated() {
		return secretKeyGenerated;
	}

	public void setSecretKeyGenerated(Boolean secretKeyGenerated) {
		this.secretKeyGenerated = secretKeyGenerated;
	}

}
