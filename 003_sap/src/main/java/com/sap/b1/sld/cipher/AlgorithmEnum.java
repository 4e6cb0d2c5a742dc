/*
 * Names the cryptographic algorithms the cipher package works with. Each constant carries a lookup
 * alias, an optional transformation string and the algorithm name used for key specs and Cipher
 * lookups. Callers find a constant by alias with getByAlias, read its algorithm name, and ask it
 * for fresh key material. getSecretKey serves only the DESede and AES constants and getKeyPair
 * only RSA; every other constant makes them throw. The main method is a standalone diagnostic that
 * prints the installed security providers.
 */
package com.sap.b1.sld.cipher;

import java.io.Serializable;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;

import javax.crypto.KeyGenerator;

public enum AlgorithmEnum implements Serializable {

    /** RC4 */
    ALG_RC4("RC4", "RC4"),
    /** Encryption,3DES,DEFAULT-DESEDE,DESede,DESede */
    ALG_3DES_DEFAULT("DEFAULT-DESEDE", "DESede", "DESede"),
    /** Encryption,3DES,TripleDES,DESede/CBC/PKCS5Padding,DESede */
    ALG_3DES("TripleDES", "DESede/CBC/PKCS5Padding", "DESede"),
    /** Encryption,AES,AES,AES,AES */
    ALG_AES("AES", "AES", "AES"),
    /** Encryption,RSA,RSA,RSA,RSA */
    ALG_RSA("RSA", "RSA", "RSA"),
    /** MD5,MD5,MD5,,MD5 */
    ALG_MD5("MD5", "", "MD5"),
    /** SHA-1 */
    ALG_SHA1("SHA-1", "SHA-1"),
    /** SHA-256 */
    ALG_SHA256("SHA-256", "SHA-256"),
    /** SHA256withRSA */
    ALG_SHA256_RSA("SHA256withRSA", "SHA256withRSA"),
    /** SHA512withRSA */
    ALG_SHA512_RSA("SHA512withRSA", "SHA512withRSA");

    /**
     * Every constant sets the alias, and getByAlias matches it ignoring case.
     */
    private String alias;

    /**
     * Transformation string: null for constants built with one or two arguments, and an empty
     * string for ALG_MD5.
     */
    private String mode;

    private String algorithm;

    private AlgorithmEnum(String alias) {
        this(alias, null, null);
    }

    /**
     * The second argument is the algorithm name, not the mode, so ALG_RC4 gets mode null and
     * algorithm RC4.
     */
    private AlgorithmEnum(String alias, String algorithm) {
        this(alias, null, algorithm);
    }

    private AlgorithmEnum(String alias, String mode, String algorithm) {
        this.alias = alias;
        this.mode = mode;
        this.algorithm = algorithm;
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
     * Scans in declaration order and returns the first alias that matches ignoring case, so
     * getByAlias("aes") yields ALG_AES. An unknown or null alias returns null rather than
     * throwing.
     */
    public static AlgorithmEnum getByAlias(String alias) {
        for (AlgorithmEnum algorithm : values()) {
            if (algorithm.getAlias().equalsIgnoreCase(alias)) {
                return algorithm;
            }
        }
        return null;
    }

    public Key getSecretKey() {
        SecureRandom sr = new SecureRandom();
        KeyGenerator gen = null;
        try {
            // Constants outside these cases fall through the switch, and any generator failure is
            // swallowed. Both paths end in the IllegalStateException below, which carries no
            // cause.
            switch (this) {
            case ALG_3DES_DEFAULT:
            case ALG_3DES:
                gen = KeyGenerator.getInstance(this.getAlgorithm());
                gen.init(112, sr);
                return gen.generateKey();
            case ALG_AES:
                gen = KeyGenerator.getInstance(this.getAlgorithm());
                gen.init(128, sr);
                return gen.generateKey();
            }
        } catch (Exception e) {
        }
        throw new IllegalStateException();
    }

    public KeyPair getKeyPair() {
        try {
            switch (this) {
            case ALG_RSA:
                KeyPairGenerator keyGen = KeyPairGenerator.getInstance(this.getAlgorithm());
                // Requests a 2048-bit modulus, and a fresh pair is generated on every call.
                keyGen.initialize(2048);
                return keyGen.generateKeyPair();
            }
        } catch (NoSuchAlgorithmException e) {
        }
        throw new IllegalStateException();
    }

    /**
     * Diagnostic entry point that prints each installed provider and the algorithm name of every
     * service it offers.
     */
    public static void main(String[] args) {
        for (Provider provider : Security.getProviders()) {
            System.out.println("Provider: " + provider.getName());
            for (Provider.Service service : provider.getServices()) {
                System.out.println("  Algorithm: " + service.getAlgorithm());
            }
            System.out.println("\n");
        }
    }
}
