/*
 * Static helper that turns protected bytes back into a string through StaticKeyCipher. The private
 * constructor and package-private class keep it from being instantiated or reached outside its
 * package.
 */
package com.sap.businessone.sld.function;

import com.sap.b1.sld.cipher.impl.StaticKeyCipher;

/**
 * Reads data that the Windows installation of the licence server protected with the static key,
 * such as an old LicenseConfig.cfg.
 */
final class B1Native {

	private B1Native() {
	}

	/**
	 * Decrypts the bytes with the static key cipher. The flag tells that the data were protected
	 * for the whole machine rather than for one user; the static key is the same for both.
	 */
	static String unprotectDataByStaticKey(byte[] data, boolean forMachine) {
		return new StaticKeyCipher().decrypt(data);
	}
}
