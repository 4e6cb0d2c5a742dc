/*
 * Stand-in for the local protected storage library (com.sap.security.nw.lps): result of
 * LocalProtectedStorage.unprotectData.
 */
package com.sap.security.nw.lps;

public final class LPSUnprotectResult {

    public byte[] unprotdata;
}
