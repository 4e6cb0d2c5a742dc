/*
 * Bridges DataProtector's byte ciphertext to text: encrypt Base64-encodes the protected bytes, and
 * decrypt decodes them before unprotecting. Both directions therefore need the same adapter
 * configuration.
 */
package com.sap.b1.sld.cipher.adapter;

import com.sap.b1.sld.cipher.DataProtector;

import org.apache.commons.codec.binary.Base64;

public abstract class StringCipherAdapter extends CipherAdapter<String, String> {
    /**
     * The subclass constructor must assign this field, because encrypt and decrypt dereference it.
     */
    protected DataProtector dp;

    @Override
    public String encrypt(String plaintext) {
        byte[] cipherData = dp.protect(plaintext);
        return Base64.encodeBase64String(cipherData);
    }

    @Override
    public String decrypt(String ciphertext) {
        byte[] bytes = Base64.decodeBase64(ciphertext);
        return dp.unprotect(bytes);
    }
}
