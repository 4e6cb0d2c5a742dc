/*
 * Keeps IdP sessions and SAML2 SSO requests in the HTTP session rather than a database. The IdP
 * session sits under one fixed attribute key. Each SSO request sits under its own id as the
 * attribute name. All data therefore lives and ends with the servlet session.
 */
package com.sap.businessone.sld.saml2.idp.impl;

import com.sap.businessone.sld.saml2.idp.model.SAML2SSORequestEntity;
import com.sap.businessone.sld.saml2.idp.servlets.SLDIdPSessionImpl;

import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

public class IdpSessionServiceSessionImpl extends IdpSessionServiceBaseImpl{

	@Override
	public SLDIdPSessionImpl getIdPSession(HttpServletRequest httpRequest) {
		return (SLDIdPSessionImpl) httpRequest.getSession().getAttribute("_SAML2_USER_IDP_SESS_ATTR_");
	}

	@Override
	public SLDIdPSessionImpl createNewIdPSession(
			HttpServletRequest httpRequest, String userName) {
		// The session object records the servlet session ID and the client's remote address.
		SLDIdPSessionImpl newIdPSession = getNewIdpSession(httpRequest.getSession().getId(), userName, httpRequest.getRemoteAddr());
		
		// A later call in the same session replaces the earlier IdP session.
		httpRequest.getSession().setAttribute("_SAML2_USER_IDP_SESS_ATTR_", newIdPSession);		
		return newIdPSession;		
	}

	@Override
	public void destroyIdPSession(HttpServletRequest httpRequest) {
		httpRequest.getSession().removeAttribute("_SAML2_USER_IDP_SESS_ATTR_");
	}
	
	@Override
	public void updateIdPSession(HttpServletRequest httpRequest, SLDIdPSessionImpl idpSession){
		httpRequest.getSession().setAttribute("_SAML2_USER_IDP_SESS_ATTR_", idpSession);
	}

	@Override
	public SAML2SSORequestEntity getSAML2SSORequest(HttpServletRequest httpRequest,
			String id) {
		// Returns null when no request with this id was stored in this session. A different object
		// stored under that name makes the cast throw.
		return (SAML2SSORequestEntity) httpRequest.getSession().getAttribute(id);
	}

	@Override
	public void destroySAML2SSORequest(HttpServletRequest httpRequest,
			String id) {
		httpRequest.getSession().removeAttribute(id);	
	}

	@Override
	public SAML2SSORequestEntity createNewSAML2SSORequest(
			HttpServletRequest httpRequest, SAML2SSORequestEntity ssoReq) {
		// A null id is replaced by a random UUID, which then becomes the attribute name, so the
		// caller must keep the returned id to look the request up later.
		if( ssoReq.getId() == null )
			ssoReq.setId(UUID.randomUUID().toString());
		ssoReq.setCreationTime(System.currentTimeMillis());
		
		httpRequest.getSession().setAttribute(ssoReq.getId(), ssoReq);
		return ssoReq;
	}
}
