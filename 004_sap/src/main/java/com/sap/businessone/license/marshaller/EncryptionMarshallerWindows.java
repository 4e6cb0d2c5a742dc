/*
 * Encrypts with JCE Cipher objects that are built once per session key from the algorithm's name
 * and transformation. setSessionKey must run first; until then both encrypt and decrypt fail
 * through checkSessionKey. Encryption errors surface as client exceptions, and decryption errors,
 * including a missing key, as data-corrupted server exceptions.
 */
package com.sap.businessone.license.marshaller;

import com.sap.businessone.license.LicenseClientException;
import com.sap.businessone.license.LicenseServerException;
import com.sap.businessone.license.LicenseServerException.ServerExceptionType;
import com.sap.businessone.license.api.Enums;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptionMarshallerWindows extends AbstractEncryptionMarshaller {
	private SecretKeySpec sessionKeySpec;

	private Cipher encryptCipher;
	private Cipher decryptCipher;
	
	public EncryptionMarshallerWindows(Enums.Algorithm algorithm) {
		super(algorithm);
	}

	@Override
	public byte[] encrypt(byte[] content) {
		try {
			checkSessionKey();
			
			// doFinal returns the cipher to its initialised state, so the same object serves every
			// later call.
			return encryptCipher.doFinal(content);
		} catch (Exception e) {
			throw new LicenseClientException(e);
		}
	}

	@Override
	public byte[] decrypt(byte[] encryptedContent) {
		try {
			checkSessionKey();
			
			return decryptCipher.doFinal(encryptedContent);
		} catch (Exception e) {
			throw new LicenseServerException(e, ServerExceptionType.DataCorrupted);
		}
	}
	
	private void checkSessionKey() {
		if (sessionKeySpec == null) {
			// Thrown inside the callers' try blocks, so it reaches callers wrapped in their
			// exception types.
			throw new NullPointerException("Session Key must be set first");
		}
	}
	
	public void setSessionKey(byte[] encryptedSessionKey) {
		try {
			sessionKeySpec = new SecretKeySpec(decryptedSessionKey(encryptedSessionKey), algorithm.getAlgorithmName());

			// Both ciphers share one 8-byte IV, so the output of one decrypts with the other.
			IvParameterSpec iv = new IvParameterSpec(new byte[8]);
			encryptCipher = Cipher.getInstance(algorithm.getTransformation());
			encryptCipher.init(Cipher.ENCRYPT_MODE, sessionKeySpec, iv);

			decryptCipher = Cipher.getInstance(algorithm.getTransformation());
			decryptCipher.init(Cipher.DECRYPT_MODE, sessionKeySpec, iv);
		} catch (Throwable e) {
			throw new LicenseServerException(e, ServerExceptionType.ExchangeError);
		}
	}
}
