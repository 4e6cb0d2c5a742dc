/*
 * Contract for encrypting license traffic with a session key and exporting the public key.
 */
package com.sap.businessone.license.marshaller;

import com.sap.businessone.license.enums.Enums;

public interface EncryptionMarshaller {
	byte[] encrypt(byte[] content);
	byte[] decrypt(byte[] encrpyedContent);
	void setSessionKey(byte[] sessionKey);
	byte[] getMSPublickKeyToken();
	Enums.Algorithm getAlgorithm();
}
