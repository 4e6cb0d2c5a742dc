package com.sap.businessone.sld.saml2.idp.configuration;

public class SAML2IdpCertSelfSignedHelper {

	private static SAML2SecurityService securityService = new SAML2SecurityService();
	private static SAML2IdpCert saml2IdpCert;

	/**
	 * To return the SAML2 certificate option from SecurityConfig. It is base64
	 * encoded string.
	 * 
	 * @return if it has saml certification, then return it. if not, create one.
	 */
	public static String getSAMLCertificationAsString() {
		// Called first so that a certificate is loaded, or created and stored, before the stored
		// value is read back.
		getSAML2IdpCert();
		return securityService.getSAMLCertification();
	}

	/**
	 * The pair is cached in a static field. It is loaded from the DB on first use and replaced by
	 * a newly created and stored pair whenever it is missing a part or has expired.
	 */
	public static SAML2IdpCert getSAML2IdpCert() {
		// enter synchronize block only if saml2IdpCert is null or invalid
		if (saml2IdpCert == null || !saml2IdpCert.isValid()) {
			synchronized (SAML2IdpCertSelfSignedHelper.class) {
				// double check to decide loading is needed.
				if (saml2IdpCert == null) {
					saml2IdpCert = securityService.loadSAML2Certificate();
				}
				// This runs right after loading too, so an empty or unreadable DB entry leads to
				// generating a new pair.
				if (!saml2IdpCert.isValid()) {
					saml2IdpCert = securityService.createAndPersistSAML2IdpCert();
				}
			}
		}

		return saml2IdpCert;
	}
}
