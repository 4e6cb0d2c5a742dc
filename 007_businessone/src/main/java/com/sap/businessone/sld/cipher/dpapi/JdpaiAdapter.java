/*
 * Wraps a DataProtector set to local-machine scope as a String-to-String cipher adapter. encrypt
 * protects the text and Base64-encodes the bytes, and decrypt reverses those two steps. The
 * protector and Base64 codec are static, so every instance uses the same pair.
 */
package com.sap.businessone.sld.cipher.dpapi;

import com.sap.b1.sld.cipher.CipherException;
import com.sap.b1.sld.cipher.DataProtector;
import com.sap.b1.sld.cipher.adapter.CipherAdapter;
import com.sap.businessone.odata4j.repack.org.apache.commons.codec.binary.Base64;

public class JdpaiAdapter extends CipherAdapter<String, String> {

	private static JdpaiAdapter cipher = null;
	private static DataProtector protector;
	private static Base64 base64;

	/**
	 * Lazily creates one shared instance, and synchronized keeps concurrent first calls from
	 * creating two.
	 */
	public synchronized static JdpaiAdapter getInstance() {
		if (cipher == null) {
			cipher = new JdpaiAdapter();
		}
		return cipher;
	}

	/**
	 * Each construction replaces the static protector and codec that every instance uses.
	 */
	public JdpaiAdapter() {
		protector = new DataProtector();
		protector.setLocalMachine(true);
		base64 = new Base64();
	}

	@Override
	public String encrypt(String plainText) throws CipherException {
		try {
		    byte[] data = protector.protect(plainText);
		    return new String(base64.encode(data));
		} catch (Exception e) {
		    throw new CipherException("Encryption exception:",e);
		}
	}
	
	public String GenerateKey(){
		return protector.GenerateKey();
	}

	@Override
	public String decrypt(String encryptedString) throws CipherException {
		try {
		    // Any failure, including malformed Base64 or a null string, reaches the caller as a
		    // CipherException.
		    byte[] data = base64.decode(encryptedString.getBytes());
		    return protector.unprotect(data);
		} catch (Exception e) {
		    throw new CipherException("Declassified exception:",e);
		}
	}
	
	/**
	 * Round-trips a sample string through encrypt and decrypt and prints both results.
	 */
	public static void main(String[] args) throws CipherException{
		
		JdpaiAdapter ep = getInstance();
		String unencodeStr = "1233456";
		String encode = ep.encrypt(unencodeStr);
		System.out.println("encode:"+encode);
		
		String decode = ep.decrypt(encode);
		System.out.println(decode);
	}
}
