/*
 * Maps a row of OSUserBindings and publishes it as an entity set. The secret key itself carries no
 * @DataServiceColumn, so only the generated and enabled flags are readable through the data
 * service; the key stays in its column.
 */
package com.sap.businessone.sld.model;

import com.sap.businessone.base.BaseObject;
import com.sap.businessone.odata4j.annotation.DataService;
import com.sap.businessone.odata4j.annotation.DataServiceColumn;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Binds a system user to the operating system (domain) account it logs on with, and holds the
 * secret key of the account's security code authentication.
 */
@Entity
@Table(name = "OSUserBindings")
@DataService(entitySetName = "OSUserBindings", entityName = "OSUserBinding")
public class OSUserBinding extends BaseObject {

	private static final long serialVersionUID = 30736181290131067L;

	/**
	 * Assigned by the caller; no generator is declared.
	 */
	@Id
	@DataServiceColumn(name = "ID")
	private Integer id;

	/**
	 * The field osUser is published under the name SystemUser, so data service queries must use
	 * that name, not osUser.
	 */
	@Column(length = 250)
	@DataServiceColumn(name = "SystemUser")
	private String osUser;

	/**
	 * The domain is kept in its own column, separate from the account name in osUser.
	 */
	@Column(length = 250)
	@DataServiceColumn(name = "Domain")
	private String domain;

	/**
	 * Many bindings may point to one user, which is loaded lazily on first access.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "User_Id")
	@DataServiceColumn(name = "User")
	private User user;

	@Column(length = 250)
	private String secretKey;

	/**
	 * Both flags are Boolean, so an unset value reads as null, which is distinct from false.
	 */
	@DataServiceColumn(name = "SecretKeyGenerated")
	private Boolean secretKeyGenerated;

	@DataServiceColumn(name = "EnableSecurityCodeAuthentication")
	private Boolean enableSecurityCodeAuthentication;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getOsUser() {
		return osUser;
	}

	public void setOsUser(String osUser) {
		this.osUser = osUser;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public String getSecretKey() {
		return secretKey;
	}

	public void setSecretKey(String secretKey) {
		this.secretKey = secretKey;
	}

	public Boolean getSecretKeyGenerated() {
		return secretKeyGenerated;
	}

	public void setSecretKeyGenerated(Boolean secretKeyGenerated) {
		this.secretKeyGenerated = secretKeyGenerated;
	}

	public Boolean getEnableSecurityCodeAuthentication() {
		return enableSecurityCodeAuthentication;
	}

	public void setEnableSecurityCodeAuthentication(Boolean enableSecurityCodeAuthentication) {
		this.enableSecurityCodeAuthentication = enableSecurityCodeAuthentication;
	}
}
