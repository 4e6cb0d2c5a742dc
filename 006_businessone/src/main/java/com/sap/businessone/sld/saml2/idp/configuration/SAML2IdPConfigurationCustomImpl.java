package com.sap.businessone.sld.saml2.idp.configuration;

import com.sap.businessone.sld.saml2.idp.model.IdpConfigEntity;
import com.sap.security.saml2.cfg.custom.SAML2LocalIdPCustomImpl;
import com.sap.security.saml2.cfg.custom.SAML2TrustedSPCustomImpl;
import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.interfaces.SAML2IdPConfiguration;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalIdP;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedSP;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class SAML2IdPConfigurationCustomImpl implements
		SAML2IdPConfiguration, Serializable {

	private static final long serialVersionUID = -4529236594209191045L;

	private SAML2LocalIdPCustomImpl localIdP;
	private Map<String, SAML2TrustedSP> trustedSPs = new HashMap<String, SAML2TrustedSP>();

	private String ssoUrl;
	private String sldUrl;

	public SAML2IdPConfigurationCustomImpl(final String SSOURL,
			final String SLOURL) {
		SAML2IdpCert idpCert = SAML2IdpCertSelfSignedHelper.getSAML2IdpCert();

		ssoUrl = SSOURL;
		sldUrl = SLOURL;

		// extract short location of the partial URL
		String ssoPath = ssoUrl.substring(SSOURL.indexOf("/",
				("https://").length() + 1));
		String sloPath = sldUrl.substring(SLOURL.indexOf("/",
				("https://").length() + 1));

		localIdP = new SAML2LocalIdPCustomImpl(ssoUrl, idpCert.getPrivKey(),
				idpCert.getPrivKey());

		// the X509 certificate used to sign connected SP metadata file
		localIdP.setSigningCertificate(idpCert.getCert());

		localIdP.setIsToSignMetadata(true);
		localIdP.setIsToIncludeCertInSignatures(true);

		localIdP.setSingleSignOnLocation(ssoPath);
		localIdP.setSingleLogoutLocation(sloPath);

		// Only HTTP-POST is registered for single logout and single sign-on.
		localIdP.getSingleLogoutSupportedBindings().add(
				SAML2Binding.HTTP_POST_BINDING);
		localIdP.getSingleSignOnSupportedBindings().add(
				SAML2Binding.HTTP_POST_BINDING);

	}

	/**
	 * Add a SP to the trusted SP list. SP's cert is same as IdP cert. <br>
	 * Also, the SLO endpoint is ACS url - "/acs" + "/slo"
	 * 
	 * @param trustedSPName
	 * @param trustedSPACSUrl
	 */
	public SAML2TrustedSPCustomImpl addSP(String trustedSPName,
			String trustedSPACSUrl) {
		return addSP(trustedSPName, trustedSPACSUrl, null);
	}

	/**
	 * Add a SP with the given SLO url. If the SLO url is null, it is derived
	 * from the ACS url.
	 * 
	 * @param trustedSPName
	 * @param trustedSPACSUrl
	 * @param sloUrl
	 */
	public SAML2TrustedSPCustomImpl addSP(String trustedSPName,
			String trustedSPACSUrl, String sloUrl) {
		// With no "/acs" in the ACS url, or with "/acs" at index 0, sloUrl stays null and the SP
		// is built without a derived SLO url.
		if (sloUrl == null) {
			// if SLO url is null, use default value of ACS + "/slo"
			int acsIndex = trustedSPACSUrl.lastIndexOf("/acs");
			if (acsIndex > 0) {
				sloUrl = trustedSPACSUrl.substring(0, acsIndex) + "/slo";
			}
		}

		SAML2IdpCert idpCert = SAML2IdpCertSelfSignedHelper.getSAML2IdpCert();
		// The SP gets the IdP certificate as its signing certificate, so SP and IdP share one key
		// pair.
		SAML2TrustedSPSBOCustomImpl trustedSP = new SAML2TrustedSPSBOCustomImpl(
				trustedSPName, idpCert.getCert(), trustedSPACSUrl, sloUrl);
		trustedSP.setSignSingleLogoutMessages(false);
		// Keys are stored in lower case so getTrustedSP is case-insensitive. A name that differs
		// only in case replaces the earlier entry.
		trustedSPs.put(trustedSPName.toLowerCase(), trustedSP);

		return trustedSP;
	}

	public static SAML2IdPConfigurationCustomImpl fromEntity(
			IdpConfigEntity entity) {
		return new SAML2IdPConfigurationCustomImpl(entity.getSSOUrl(),
				entity.getSLOUrl());
	}

	/**
	 * Only the two URLs are written. Trusted SPs and the certificate are not part of the entity.
	 * Creation time is set to now when the new entity has none.
	 */
	public IdpConfigEntity toEntity() {
		IdpConfigEntity entity = new IdpConfigEntity();

		entity.setSSOUrl(ssoUrl);
		entity.setSLOUrl(sldUrl);

		if (entity.getCreationTime() == null) {
			entity.setCreationTime(System.currentTimeMillis());
		}

		return entity;
	}

	@Override
	public Collection<SAML2TrustedSP> getAllTrustedSPs() {
		return trustedSPs.values();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.sap.security.saml2.cfg.interfaces.SAML2IdPConfiguration#getLocalIdP()
	 */
	@Override
	public SAML2LocalIdP getLocalIdP() {
		return localIdP;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.sap.security.saml2.cfg.interfaces.SAML2IdPConfiguration#getTrustedSP
	 * (java.lang.String)
	 */
	@Override
	public SAML2TrustedSP getTrustedSP(String name) {
		// The name must not be null. It is lowercased to match the keys written by addSP.
		return trustedSPs.get(name.toLowerCase());
	}

	@Override
	public SAML2TrustedSP getTrustedSP(byte[] id) {
		return null;
	}

}
