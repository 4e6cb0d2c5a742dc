/*
 * Adapts a DataProtector to the String-to-String cipher contract. Encrypt protects the text and
 * returns the bytes as Base64, and decrypt reverses both steps. Any failure in either direction is
 * rethrown as CipherException with the cause attached. getInstance creates one shared instance the
 * first time it is called, under the class lock.
 */
package com.sap.businessone.sld.sdk.cipher.legacy;

import com.sap.businessone.sld.sdk.cipher.exception.CipherException;
import com.sap.businessone.sld.sdk.cipher.handler.CipherAdapter;

import org.apache.commons.codec.binary.Base64;

public class JdpaCipherImpl extends CipherAdapter<String, String> {
    private static JdpaCipherImpl cipher = null;
    /**
     * This field is static, so every instance and GenerateKey use the protector set by the most
     * recently constructed instance.
     */
    private static DataProtector protector;

    public static synchronized JdpaCipherImpl getInstance() {
        if (cipher == null) {
            cipher = new JdpaCipherImpl();
        }
        return cipher;
    }

    public JdpaCipherImpl() {
        protector = new DataProtector(true);
    }

    @Override
    public String encrypt(String data) throws CipherException {
        try {
            byte[] encryptedData = protector.protect(data);
            return Base64.encodeBase64String(encryptedData);
        } catch (Exception e) {
            throw new CipherException("Encryption exception:", e);
        }
    }

    public String GenerateKey() {
        return JdpaCipherImpl.protector.GenerateKey();
    }

    @Override
    public String decrypt(String base64EncodedString) throws CipherException {
        try {
            byte[] encryptedData = Base64.decodeBase64(base64EncodedString);
            return protector.unprotect(encryptedData);
        } catch (Exception e) {
            throw new CipherException("Declassified exception:", e);
        }
    }
}
