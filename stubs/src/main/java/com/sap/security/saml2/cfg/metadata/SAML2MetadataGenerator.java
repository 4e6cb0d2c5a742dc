/*
 * Stand-in for the SAML 2 library com.sap.security.saml2 (which cannot be had): writer of the identity provider's SAML 2 metadata.
 * Only the members the project calls; plain, not a full SAML implementation.
 */
package com.sap.security.saml2.cfg.metadata;

import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.SAML2IdPConfiguration;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalIdP;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2Messages;
import com.sap.security.saml2.lib.common.SAML2Utils;

import java.security.cert.CertificateEncodingException;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;

import org.w3c.dom.Element;

public final class SAML2MetadataGenerator {

	private static final SAML2MetadataGenerator INSTANCE = new SAML2MetadataGenerator();

	private SAML2MetadataGenerator() {
	}

	public static SAML2MetadataGenerator getInstance() {
		return INSTANCE;
	}

	/**
	 * An EntityDescriptor named after the local IdP with its signing certificate and its single
	 * logout and single sign-on endpoints, located below endpointURL. It is signed when the IdP is
	 * set to sign metadata.
	 *
	 * @param validUntil optional end of validity
	 * @param cacheDurationSeconds optional time the metadata may be cached
	 */
	public String generateMetadata(SAML2IdPConfiguration configuration, SAML2EndpointURL endpointURL, Date validUntil,
			Long cacheDurationSeconds) throws SAML2Exception, SAML2ConfigurationException {
		SAML2LocalIdP idp = configuration.getLocalIdP();
		if (idp == null || idp.getSingleSignOnLocation() == null) {
			throw new SAML2ConfigurationException("The local IdP has no single sign-on location");
		}
		Element entity = SAML2Messages.newDocument().createElementNS(SAML2Messages.NS_METADATA, "md:EntityDescriptor");
		entity.getOwnerDocument().appendChild(entity);
		entity.setAttribute("ID", SAML2Utils.generateUUID());
		entity.setAttribute("entityID", idp.getName());
		if (validUntil != null) {
			entity.setAttribute("validUntil", SAML2Messages.instant(validUntil.getTime()));
		}
		if (cacheDurationSeconds != null) {
			entity.setAttribute("cacheDuration", "PT" + cacheDurationSeconds + "S");
		}
		Element descriptor = SAML2Messages.child(entity, SAML2Messages.NS_METADATA, "md:IDPSSODescriptor", null);
		descriptor.setAttribute("protocolSupportEnumeration", SAML2Messages.NS_PROTOCOL);
		if (idp.getSigningCertificate() != null) {
			Element keyDescriptor = SAML2Messages.child(descriptor, SAML2Messages.NS_METADATA, "md:KeyDescriptor", null);
			keyDescriptor.setAttribute("use", "signing");
			Element keyInfo = SAML2Messages.child(keyDescriptor, SAML2Messages.NS_DSIG, "ds:KeyInfo", null);
			Element x509Data = SAML2Messages.child(keyInfo, SAML2Messages.NS_DSIG, "ds:X509Data", null);
			try {
				SAML2Messages.child(x509Data, SAML2Messages.NS_DSIG, "ds:X509Certificate",
						Base64.getEncoder().encodeToString(idp.getSigningCertificate().getEncoded()));
			} catch (CertificateEncodingException e) {
				throw new SAML2Exception("Could not encode the signing certificate", e);
			}
		}
		if (idp.getSingleLogoutLocation() != null) {
			endpoints(descriptor, "md:SingleLogoutService", idp.getSingleLogoutSupportedBindings(),
					endpointURL.resolve(idp.getSingleLogoutLocation()));
		}
		endpoints(descriptor, "md:SingleSignOnService", idp.getSingleSignOnSupportedBindings(),
				endpointURL.resolve(idp.getSingleSignOnLocation()));
		if (idp.isToSignMetadata() && idp.getSigningKey() != null) {
			SAML2Messages.sign(entity, idp.getSigningKey(), idp.isToIncludeCertInSignatures() ? idp.getSigningCertificate() : null);
		}
		return SAML2Messages.toXml(entity.getOwnerDocument());
	}

	private static void endpoints(Element descriptor, String name, Collection<SAML2Binding> bindings, String location) {
		for (SAML2Binding binding : bindings) {
			Element endpoint = SAML2Messages.child(descriptor, SAML2Messages.NS_METADATA, name, null);
			endpoint.setAttribute("Binding", binding.getURI());
			endpoint.setAttribute("Location", location);
		}
	}
}
