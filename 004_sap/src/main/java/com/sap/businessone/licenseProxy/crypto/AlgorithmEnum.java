/*
 * Catalogues cipher, hash and key-generation algorithms, each with an alias, a JCE transformation
 * (mode) and a JCE algorithm name, and lets callers look one up by alias. Constants built with two
 * arguments leave mode null, and the one-argument ALG_DPAPI also leaves algorithm null.
 * getSecretKey makes fresh keys only for the 3DES and AES constants, and getKeyPair only for RSA.
 * Every other constant, and any generator failure, ends in IllegalStateException.
 */
package com.sap.businessone.licenseProxy.crypto;

import java.io.Serializable;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public enum AlgorithmEnum implements Serializable{
	ALG_RC4("RC4","RC4"),
	ALG_DPAPI("DPAPI"),
	ALG_3DES_DEFAULT("DEFAULT-DESEDE", "DESede","DESede"),
	ALG_3DES("TripleDES", "DESede/CBC/PKCS5Padding","DESede"),
	ALG_AES("AES","AES","AES"),
	ALG_RSA("RSA","RSA","RSA"),
	ALG_MD5("MD5","","MD5"),
	ALG_SHA1("SHA-1","SHA-1"),
	ALG_SHA256("SHA-256","SHA-256");

	private String alias;
	private String mode;
	private String algorithm;
	
	private AlgorithmEnum(String alias){
		this(alias,null,null);
	}
	private AlgorithmEnum(String alias,String algorithm){
		this(alias,null,algorithm);
	}
	/**
	 * The shorter constructors delegate here, so ALG_SHA1("SHA-1","SHA-1") ends with alias
	 * "SHA-1", mode null and algorithm "SHA-1".
	 */
	private AlgorithmEnum(String alias, String mode,String algorithm){
		this.alias=alias;
		this.mode=mode;
		this.algorithm=algorithm;
	}
	
	
	public String getAlias() {
		return alias;
	}
	public String getMode() {
		return mode;
	}
	public String getAlgorithm() {
		return algorithm;
	}
	
	/**
	 * Scans the constants in declaration order and compares case-insensitively, so "aes" finds
	 * ALG_AES. An unknown or null alias returns null, because equalsIgnoreCase(null) is false.
	 */
	public static AlgorithmEnum getByAlias(String alias) {
		for (AlgorithmEnum algorithm : AlgorithmEnum.values()) {
			if (algorithm.getAlias().equalsIgnoreCase(alias)) {
				return algorithm;
			}
		}
		return null;
	}
	
	/**
	 * Both 3DES constants generate a 112-bit DESede key, and AES generates a 128-bit key. Any
	 * exception from the generator is swallowed and falls through to the IllegalStateException,
	 * which also covers every constant without a case.
	 */
	public Key getSecretKey() {
		SecureRandom sr = new SecureRandom();   
		KeyGenerator gen =null;
		try{
		switch (this) {
			case ALG_3DES_DEFAULT:
			case ALG_3DES:
				gen = KeyGenerator.getInstance(getAlgorithm());
			    gen.init(112, sr);
			return gen.generateKey();
			case ALG_AES: {
				    gen = KeyGenerator.getInstance(getAlgorithm());
					gen.init(128, sr);
					SecretKey key = gen.generateKey();
					return key;
			}
			default:
				break;
			}
		}catch(Exception e){}
		throw new IllegalStateException();
	}
	
	/**
	 * Only ALG_RSA yields a 1024-bit pair. Other constants, or a missing RSA provider, reach the
	 * IllegalStateException.
	 */
	public KeyPair  getKeyPair(){
		try{
			switch (this) {
				case ALG_RSA: {
					KeyPairGenerator keyGen = KeyPairGenerator.getInstance(getAlgorithm());
					keyGen.initialize(1024);
					KeyPair pair =keyGen.generateKeyPair();
					return pair;
				}
				default:
					break;
			}
		}catch(NoSuchAlgorithmException e){}
		throw new IllegalStateException();
	}
}
