/*
 * Stand-in for the local protected storage library (com.sap.security.nw.lps): result of
 * LocalProtectedStorage.protectData.
 */
package com.sap.security.nw.lps;

public final class LPSProtectResult {

    public byte[] protdata;
}
