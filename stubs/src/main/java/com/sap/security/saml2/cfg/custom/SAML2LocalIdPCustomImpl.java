/*
 * Stand-in for the SAML 2 library com.sap.security.saml2 (which cannot be had): a local identity provider configured in code.
 * Only the members the project calls; plain, not a full SAML implementation.
 */
package com.sap.security.saml2.cfg.custom;

import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalIdP;

import java.io.Serializable;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.LinkedHashSet;

public class SAML2LocalIdPCustomImpl implements SAML2LocalIdP, Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final PrivateKey signingKey;
	private final PrivateKey decryptionKey;
	private X509Certificate signingCertificate;
	private boolean toSignMetadata;
	private boolean toIncludeCertInSignatures;
	private String singleSignOnLocation;
	private String singleLogoutLocation;
	private final Collection<SAML2Binding> singleSignOnBindings = new LinkedHashSet<SAML2Binding>();
	private final Collection<SAML2Binding> singleLogoutBindings = new LinkedHashSet<SAML2Binding>();

	/**
	 * @param name the IdP's name, the issuer of its messages
	 * @param decryptionKey key for encrypted messages; this stand-in receives none
	 */
	public SAML2LocalIdPCustomImpl(String name, PrivateKey signingKey, PrivateKey decryptionKey) {
		if (name == null) {
			throw new IllegalArgumentException("The IdP needs a name");
		}
		this.name = name;
		this.signingKey = signingKey;
		this.decryptionKey = decryptionKey;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public PrivateKey getSigningKey() {
		return signingKey;
	}

	@Override
	public X509Certificate getSigningCertificate() {
		return signingCertificate;
	}

	public void setSigningCertificate(X509Certificate signingCertificate) {
		this.signingCertificate = signingCertificate;
	}

	@Override
	public boolean isToSignMetadata() {
		return toSignMetadata;
	}

	public void setIsToSignMetadata(boolean toSignMetadata) {
		this.toSignMetadata = toSignMetadata;
	}

	@Override
	public boolean isToIncludeCertInSignatures() {
		return toIncludeCertInSignatures;
	}

	public void setIsToIncludeCertInSignatures(boolean toIncludeCertInSignatures) {
		this.toIncludeCertInSignatures = toIncludeCertInSignatures;
	}

	@Override
	public String getSingleSignOnLocation() {
		return singleSignOnLocation;
	}

	public void setSingleSignOnLocation(String singleSignOnLocation) {
		this.singleSignOnLocation = singleSignOnLocation;
	}

	@Override
	public String getSingleLogoutLocation() {
		return singleLogoutLocation;
	}

	public void setSingleLogoutLocation(String singleLogoutLocation) {
		this.singleLogoutLocation = singleLogoutLocation;
	}

	@Override
	public Collection<SAML2Binding> getSingleSignOnSupportedBindings() {
		return singleSignOnBindings;
	}

	@Override
	public Collection<SAML2Binding> getSingleLogoutSupportedBindings() {
		return singleLogoutBindings;
	}
}
