/*
 * Symmetric cipher for license traffic after a session key has been negotiated. setSessionKey
 * unwraps the peer's encrypted key with the shared RSA private key. It then builds paired encrypt
 * and decrypt ciphers from the algorithm's name and transformation. encrypt and decrypt work only
 * after that call and reuse those cipher objects for every message.
 */
package com.sap.businessone.license.marshaller;

import com.sap.businessone.license.enums.Enums;
import com.sap.businessone.license.exception.LicenseClientException;
import com.sap.businessone.license.exception.LicenseServerException;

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
		try{
			checkSessionKey();
			return encryptCipher.doFinal(content);
		}catch(Exception e){
			throw new LicenseClientException(e);
		}
	}
	@Override
	public byte[] decrypt(byte[] encryptedContent) {
		try{
			checkSessionKey();
			return decryptCipher.doFinal(encryptedContent);
		}catch(Exception e){
			throw new LicenseServerException(e,LicenseServerException.ServerExceptionType.DataCorrupted);
		}
	}
	/**
	 * The NullPointerException is thrown inside the callers' try blocks, so it reaches the caller
	 * wrapped as LicenseClientException or LicenseServerException.
	 */
	private void checkSessionKey(){
		if(sessionKeySpec==null)
			throw new NullPointerException("Session Key must be set first");
	}
	@Override
	public void setSessionKey(byte[] encryptedSessionKey) {
		try{
			this.sessionKeySpec = new  SecretKeySpec(this.decryptedSessionKey(encryptedSessionKey), algorithm.getAlgorithmName());
			// Both ciphers get the same 8-byte IV, and because doFinal returns a cipher to its
			// initialized state, every message starts from this IV.
			IvParameterSpec iv = new IvParameterSpec(new byte[8]);
			this.encryptCipher = Cipher.getInstance(algorithm.getTransformation());
			this.encryptCipher.init(Cipher.ENCRYPT_MODE, this.sessionKeySpec,iv);
			this.decryptCipher = Cipher.getInstance(algorithm.getTransformation());
			this.decryptCipher.init(Cipher.DECRYPT_MODE, this.sessionKeySpec,iv);
		}catch(Throwable t){
			throw new LicenseServerException(t,LicenseServerException.ServerExceptionType.ExchangeError);
		}
	}
}
