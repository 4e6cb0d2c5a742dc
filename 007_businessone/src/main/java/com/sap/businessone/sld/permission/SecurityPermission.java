/*
 * Exposes the READONLY and FULLCONTROL values as public static long constants.
 */
package com.sap.businessone.sld.permission;

public final class SecurityPermission
{
  // Combined permission bit masks
  public static final long READONLY = 1179817L;

  public static final long FULLCONTROL = 270467583L;
}
