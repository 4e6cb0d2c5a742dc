/*
 * Manages SAML2 identity provider state across requests. It covers the user's IdP session tied to
 * the HTTP request, SP sessions built from a service provider issuer name and session index, and
 * pending SSO requests stored against a request.
 */
package com.sap.businessone.sld.saml2.idp;

import com.sap.businessone.sld.saml2.idp.model.SAML2SSORequestEntity;
import com.sap.businessone.sld.saml2.idp.servlets.SLDIdPSessionImpl;
import com.sap.businessone.sld.saml2.idp.servlets.SLDSPSessionImpl;

import javax.servlet.http.HttpServletRequest;

public interface IdpSessionService {
    public SLDIdPSessionImpl createNewIdPSession(HttpServletRequest request, String spIssuerName);
    public SLDSPSessionImpl createNewSPSession(String spIssuerName, String sessionIndex);
    public SLDIdPSessionImpl getIdPSession(HttpServletRequest request);
    public void updateIdPSession(HttpServletRequest request, SLDIdPSessionImpl idpSession);
    public void destroyIdPSession(HttpServletRequest request);

    /**
     * Lookup and removal both take the request together with the SP issuer name, so each service
     * provider has its own pending request.
     */
    public SAML2SSORequestEntity getSAML2SSORequest(HttpServletRequest request, String spIssuerName);
    public void destroySAML2SSORequest(HttpServletRequest request, String spIssuerName);
    public SAML2SSORequestEntity createNewSAML2SSORequest(HttpServletRequest request, SAML2SSORequestEntity saml2SSORequestEntity);
}
