/*
 * Defines three role constants whose toString returns the stored string, which equals each
 * constant's own name.
 */
package com.sap.businessone.sld.saml2.idp.configuration;

public enum SAMLROLE
{
  ROLE_ADMIN("ROLE_ADMIN"),
  ROLE_SBO("ROLE_SBO"),
  ROLE_GUEST("ROLE_GUEST");

  private String role;

  private SAMLROLE(String role) { this.role = role; }

  public String toString()
  {
    return this.role;
  }
}
