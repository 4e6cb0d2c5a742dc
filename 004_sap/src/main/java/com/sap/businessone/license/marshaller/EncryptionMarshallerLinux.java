/*
 * Always encrypts the payload through the native 3DES wrapper, whatever algorithm was chosen; the
 * algorithm only affects key pair creation in the base class.
 */
package com.sap.businessone.license.marshaller;

import com.sap.businessone.license.LicenseServerException;
import com.sap.businessone.license.LicenseServerException.ServerExceptionType;
import com.sap.businessone.license.api.Enums;
import com.sap.businessone.license.jni.JniTripleDesLinux;

import java.io.IOException;

public class EncryptionMarshallerLinux extends AbstractEncryptionMarshaller {
	private JniTripleDesLinux encryptor = new JniTripleDesLinux();

	public EncryptionMarshallerLinux(Enums.Algorithm algorithm) {
		super(algorithm);
	}

	@Override
	public byte[] decrypt(byte[] encryptedContent) {
		try {
			return encryptor.decrypt(encryptedContent);
		} catch (IOException e) {
			e.printStackTrace();
			// A read failure yields an empty array instead of an exception.
			return new byte[0];
		}
	}

	@Override
	public byte[] encrypt(byte[] content) {
		return encryptor.encrypt(content);
	}

	public void setSessionKey(byte[] encryptedSessionKey) {
		try {
			// The unwrapped key must be 24 bytes, or later encrypt and decrypt calls throw
			// IllegalArgumentException.
			encryptor.setKey(decryptedSessionKey(encryptedSessionKey));
		} catch (Exception e) {
			throw new LicenseServerException(e, ServerExceptionType.ExchangeError);
		}
	}
}
