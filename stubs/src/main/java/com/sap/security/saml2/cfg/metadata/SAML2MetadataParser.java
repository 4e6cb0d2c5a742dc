/*
 * Stand-in for the SAML 2 library com.sap.security.saml2 (which cannot be had): reader of SAML 2 metadata.
 * Only the members the project calls; plain, not a full SAML implementation.
 */
package com.sap.security.saml2.cfg.metadata;

import com.sap.security.saml2.cfg.exceptions.SAML2MetadataParseException;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2Messages;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * One provider per EntityDescriptor (the document may be an EntitiesDescriptor): a
 * SAML2MetadataTrustedSP for an SPSSODescriptor, a SAML2MetadataTrustedIdP for an
 * IDPSSODescriptor. Elements are matched by local name.
 */
public final class SAML2MetadataParser {

	private SAML2MetadataParser() {
	}

	public static List<SAML2MetadataTrustedProvider> parseSAML2Metadata(String metadata) throws SAML2MetadataParseException {
		if (metadata == null) {
			throw new SAML2MetadataParseException("No metadata", null);
		}
		try {
			return read(SAML2Messages.parse(metadata));
		} catch (SAML2Exception e) {
			throw new SAML2MetadataParseException("Invalid metadata", e);
		}
	}

	public static List<SAML2MetadataTrustedProvider> parseSAML2Metadata(InputStream metadata) throws SAML2MetadataParseException {
		try {
			return read(SAML2Messages.parse(metadata));
		} catch (SAML2Exception e) {
			throw new SAML2MetadataParseException("Invalid metadata", e);
		}
	}

	private static List<SAML2MetadataTrustedProvider> read(Element root) throws SAML2MetadataParseException {
		List<Element> entities = new ArrayList<Element>();
		if ("EntityDescriptor".equals(root.getLocalName())) {
			entities.add(root);
		} else {
			entities.addAll(SAML2Messages.descendants(root, "EntityDescriptor"));
		}
		List<SAML2MetadataTrustedProvider> providers = new ArrayList<SAML2MetadataTrustedProvider>();
		for (Element entity : entities) {
			String entityId = SAML2Messages.attr(entity, "entityID");
			Element sp = SAML2Messages.firstChild(entity, "SPSSODescriptor");
			Element idp = SAML2Messages.firstChild(entity, "IDPSSODescriptor");
			if (sp != null) {
				providers.add(new SAML2MetadataTrustedSP(entityId, endpoints(sp, "AssertionConsumerService"),
						endpoints(sp, "SingleLogoutService")));
			} else if (idp != null) {
				providers.add(new SAML2MetadataTrustedIdP(entityId, signingCertificate(idp), endpoints(idp, "SingleSignOnService")));
			}
		}
		if (providers.isEmpty()) {
			throw new SAML2MetadataParseException("No SP or IdP descriptor in the metadata", null);
		}
		return providers;
	}

	private static List<SAML2MetadataEndpoint> endpoints(Element descriptor, String service) {
		List<SAML2MetadataEndpoint> endpoints = new ArrayList<SAML2MetadataEndpoint>();
		for (Element endpoint : SAML2Messages.descendants(descriptor, service)) {
			endpoints.add(new SAML2MetadataEndpoint(SAML2Messages.attr(endpoint, "Location")));
		}
		return endpoints;
	}

	/** The certificate of the KeyDescriptor for signing (or of one without "use"). */
	private static String signingCertificate(Element descriptor) {
		for (Element keyDescriptor : SAML2Messages.descendants(descriptor, "KeyDescriptor")) {
			String use = SAML2Messages.attr(keyDescriptor, "use");
			List<Element> certificates = SAML2Messages.descendants(keyDescriptor, "X509Certificate");
			if ((use == null || "signing".equals(use)) && !certificates.isEmpty()) {
				return certificates.get(0).getTextContent().replaceAll("\\s", "");
			}
		}
		return null;
	}
}
