/*
 * Stores the trusted SPs of one HTTP session's IdP configuration as rows of SAML2TRUSTEDSP.
 * toEntity copies the name and service locations from the SAML library's SAML2TrustedSP, and the
 * caller then sets sid and creationTime.
 */
package com.sap.businessone.sld.saml2.idp.model;

import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedSP;

import java.util.UUID;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A trusted SP of the IdP configuration of one HTTP session (sid): its name and its assertion
 * consumer and single logout URLs.
 */
@Entity
@Table(name = "SAML2TRUSTEDSP")
public class TrustedSPEntity {

	@Id
	private String id;

	/**
	 * Links the row to the HTTP session it belongs to; toEntity leaves it null until setSid is
	 * called.
	 */
	private String sid;

	private String name;

	private String acsUrl;

	private String sloUrl;

	private long creationTime;

	/**
	 * Every call draws a fresh random UUID, so converting the same SP twice yields two rows with
	 * different ids. A null trustedSP throws NullPointerException.
	 */
	public static TrustedSPEntity toEntity(SAML2TrustedSP trustedSP) {
		TrustedSPEntity entity = new TrustedSPEntity();
		entity.id = UUID.randomUUID().toString();
		entity.name = trustedSP.getName();
		entity.acsUrl = trustedSP.getAssertionConsumerServiceLocation();
		entity.sloUrl = trustedSP.getSingleLogoutServiceLocation();
		return entity;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public String getName() {
		return name;
	}

	public String getAcsUrl() {
		return acsUrl;
	}

	public String getSloUrl() {
		return sloUrl;
	}

	public void setCreationTime(long creationTime) {
		this.creationTime = creationTime;
	}
}
