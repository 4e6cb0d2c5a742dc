/*
 * Declares the role and issuer accessors that a SAML service provider entry must supply.
 */
package com.sap.businessone.sld.saml2.idp.configuration;

public abstract interface SAML2SPEntity
{
  public abstract String getRole();

  public abstract String getIssuer();
}
