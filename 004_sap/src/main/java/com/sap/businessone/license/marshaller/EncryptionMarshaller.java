/*
 * Contract for a symmetric session cipher whose key arrives encrypted against the exported public
 * key token.
 */
package com.sap.businessone.license.marshaller;

import com.sap.businessone.license.api.Enums;

public interface EncryptionMarshaller {
	byte[] encrypt(byte[] content);
	byte[] decrypt(byte[] encryptedContent);
	
	void setSessionKey(byte[] encryptedSessionKey);
	
	byte[] getMSPublickKeyToken();
	
	Enums.Algorithm getAlgorithm();
}
