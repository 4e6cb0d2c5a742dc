/*
 * Defines how the SAML2 identity provider configuration is created, read, updated and destroyed,
 * with each operation tied to an HTTP request. Creation also takes the host URL including the
 * context path.
 */
package com.sap.businessone.sld.saml2.idp;

import com.sap.businessone.sld.saml2.idp.configuration.SAML2IdPConfigurationCustomImpl;

import javax.servlet.http.HttpServletRequest;

public interface IdpConfigService {
    public SAML2IdPConfigurationCustomImpl createNewIdpConfiguration(String hostUrlWithContextPath, HttpServletRequest request);
    public SAML2IdPConfigurationCustomImpl getIdPConfiguration(HttpServletRequest request);
    public void updateIdPConfiguration(HttpServletRequest request, SAML2IdPConfigurationCustomImpl idpConfiguration);
    public void destroyIdPConfiguration(HttpServletRequest request);
}
