/*
 * Generic two-way conversion between a plaintext type and a ciphertext type; subclasses define
 * both directions.
 */
package com.sap.b1.sld.cipher.adapter;

public abstract class CipherAdapter<Plaintext, Ciphertext> {

    protected CipherAdapter() {
    }

    public abstract Ciphertext encrypt(Plaintext plaintext);

    public abstract Plaintext decrypt(Ciphertext ciphertext);

}
