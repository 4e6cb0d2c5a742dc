/*
 * Enumerates cipher, hash and key algorithms, each with a lookup alias, an optional transformation
 * mode and a JCA algorithm name. getByAlias resolves an alias to a constant, and the generator
 * methods create a fresh symmetric key or RSA key pair for the constants that support one.
 */
package com.sap.businessone.sld.constants;

import java.io.Serializable;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.KeyGenerator;

public enum AlgorithmEnum implements Serializable{
	ALG_RC4("RC4", "RC4"),
	ALG_DPAPI("DPAPI"),
	ALG_3DES_DEFAULT("DEFAULT-DESEDE", "DESede", "DESede"),
	ALG_3DES("TripleDES", "DESede/CBC/PKCS5Padding", "DESede"),
	ALG_AES("AES", "AES", "AES"),
	ALG_RSA("RSA", "RSA", "RSA"),
	ALG_MD5("MD5", "", "MD5"),
	ALG_SHA1("SHA-1", "SHA-1"),
	ALG_SHA256("SHA-256", "SHA-256");
	
	private String alias;
	private String mode;
	private String algorithm;
	
	/**
	 * Alias-only constants such as ALG_DPAPI get a null mode and algorithm; the two-argument form
	 * leaves only the mode null.
	 */
	AlgorithmEnum(String alias){
		this(alias, null, null);
	}
	
	AlgorithmEnum(String alias, String algorithm){
		this(alias, null, algorithm);
	}
	
	AlgorithmEnum(String alias, String mode, String algorithm){
		this.alias = alias;
		this.mode = mode;
		this.algorithm = algorithm;
	}
	
	public String getAlias(){
		return alias;
	}
	
	public String getMode(){
		return mode;
	}
	
	public String getAlgorithm(){
		return algorithm;
	}
	
	public static AlgorithmEnum getByAlias(String alias){
		for(AlgorithmEnum algorithm : AlgorithmEnum.values()){
			// Matching ignores case, so "tripledes" returns ALG_3DES; a null or unknown alias
			// matches nothing and returns null.
			if(algorithm.getAlias().equalsIgnoreCase(alias)){
				return algorithm;
			}
		}
		return null;
	}
	
	public Key getSecretKey(){
		KeyGenerator gen = null;
		SecureRandom sr = new SecureRandom();
		try {
			// Both 3DES constants get a 112-bit key and AES a 128-bit one; RC4 and every other
			// constant fall through to the exception below.
			switch (this) {
			case ALG_3DES_DEFAULT:
			case ALG_3DES:
				gen = KeyGenerator.getInstance(this.getAlgorithm());
				gen.init(112, sr);
				return gen.generateKey();
			case ALG_AES:
				gen = KeyGenerator.getInstance(this.getAlgorithm());
				gen.init(128, sr);//key=16byte
				return gen.generateKey();
			case ALG_RC4:
			default:
			}
		} catch (Exception e) {
		}
		// Reached for constants with no key generator, and also after any exception during key
		// generation.
		throw new IllegalStateException();
	}
	
	/**
	 * Only ALG_RSA yields a pair, with a 2048-bit key size. All others throw
	 * IllegalStateException.
	 */
	public KeyPair getKeyPair(){
		KeyPairGenerator keyGen = null;
		try {
			switch (this) {
			case ALG_RSA:
				keyGen = KeyPairGenerator.getInstance(this.getAlgorithm());
				keyGen.initialize(2048);
				return keyGen.generateKeyPair();
			default:
			}
		} catch (NoSuchAlgorithmException e) {
		}
		throw new IllegalStateException();
	}
}
