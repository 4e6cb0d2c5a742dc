/*
 * Keeps one SAML2 identity provider configuration per HTTP session under a single fixed attribute
 * key. createNewIdpConfiguration builds it from the host URL and stores it, getIdPConfiguration
 * reads it back, updateIdPConfiguration overwrites it and destroyIdPConfiguration removes it.
 */
package com.sap.businessone.sld.saml2.idp.impl;

import com.sap.businessone.sld.saml2.idp.EndpointUtils;
import com.sap.businessone.sld.saml2.idp.IdpConfigService;
import com.sap.businessone.sld.saml2.idp.configuration.SAML2IdPConfigurationCustomImpl;

import javax.servlet.http.HttpServletRequest;

/**
 * 
 * Session based IDP configuration data service
 * 
 *
 */
public class IdpConfigServiceSessionImpl implements IdpConfigService{

	@Override
	public SAML2IdPConfigurationCustomImpl getIdPConfiguration(
			HttpServletRequest httpRequest) {
		// getSession() opens a session if none exists, so a fresh session, or one after destroy,
		// returns null here.
		return (SAML2IdPConfigurationCustomImpl) httpRequest.getSession().getAttribute("_SAML2_USER_IDP_CONFIGURATION_SESS_ATTR_");
	}

	@Override
	public SAML2IdPConfigurationCustomImpl createNewIdpConfiguration(
			String hostURLWithContextPath, HttpServletRequest httpRequest) {
		SAML2IdPConfigurationCustomImpl idpConfig = EndpointUtils.newSAML2IdPConfiguration(hostURLWithContextPath);
		// Any configuration already stored for the session is replaced by the new one.
		httpRequest.getSession().setAttribute("_SAML2_USER_IDP_CONFIGURATION_SESS_ATTR_", idpConfig);
		
		return idpConfig;
	}

	@Override
	public void updateIdPConfiguration(HttpServletRequest httpRequest,
			SAML2IdPConfigurationCustomImpl idpConfig) {
		// Only the session slot is written, so changes must be passed here to reach later
		// requests.
		httpRequest.getSession().setAttribute("_SAML2_USER_IDP_CONFIGURATION_SESS_ATTR_", idpConfig);
		
	}

	@Override
	public void destroyIdPConfiguration(HttpServletRequest httpRequest) {
		httpRequest.getSession().removeAttribute("_SAML2_USER_IDP_CONFIGURATION_SESS_ATTR_");		
	}

}
