/*
 * Delegates protection to a named LocalProtectedStorage instance, SBOSecureStorage by default, and
 * returns the raw protected and unprotected byte fields.
 */
package com.sap.b1.sld.cipher.impl;

import com.sap.b1.sld.cipher.CipherHandler;
import com.sap.security.nw.lps.LPSProtectResult;
import com.sap.security.nw.lps.LPSUnprotectResult;
import com.sap.security.nw.lps.LocalProtectedStorage;

public class SAPLPSCipher implements CipherHandler {
	private final LocalProtectedStorage lps;

	public SAPLPSCipher() {
		this("SBOSecureStorage");
	}

	public SAPLPSCipher(String storageName) {
		lps = LocalProtectedStorage.getInstance(storageName);
	}

	@Override
	public byte[] encrypt(String input) {
		// Converts text with the platform default charset here and in decrypt, so strings
		// round-trip only between JVMs that share that default.
		LPSProtectResult result = lps.protectData(input.getBytes(), "");
		return result.protdata;
	}

	@Override
	public String decrypt(byte[] input) {
		LPSUnprotectResult unprotectedData = lps.unprotectData(input);
		return new String(unprotectedData.unprotdata);
	}

	@Override
	public String generateKey() {
		return "";
	}
}
