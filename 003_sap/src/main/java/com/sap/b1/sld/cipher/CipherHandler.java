/*
 * Contract every concrete cipher implements: a string goes in as bytes out, and back again.
 */
package com.sap.b1.sld.cipher;

public interface CipherHandler {
    public abstract String generateKey();

    public abstract byte[] encrypt(String plaintext);

    public abstract String decrypt(byte[] ciphertext);
}
