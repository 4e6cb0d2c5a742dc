/*
 * Stand-in for the SAML 2 library com.sap.security.saml2 (which cannot be had): the part of an IdP session that belongs to one service provider.
 * Only the members the project calls; plain, not a full SAML implementation.
 */
package com.sap.security.saml2.idp.session;

public interface SPSession {

	String getSPName();

	String getSessionIndex();

	String getSubjectNameId();

	String getSubjectNameIdFormat();

	String getSubjectSPProvidedId();
}
