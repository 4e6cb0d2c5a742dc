package com.sap.businessone.sld.sdk.cipher.handler;

/**
 * This is a cipher adapter, it handles wrap and unwrap, providing cipher object
 * and change output data type for both encrypt and decrypt
 *
 * @param <Plaintext>
 *            implementation specific plaintext
 * @param <Ciphertext>
 *            implementation specific ciphertext
 */
public abstract class CipherAdapter<Plaintext, Ciphertext> {

    /*
     * The constructor is protected to allow subclass which belongs to other
     * package invoke it.
     */
    protected CipherAdapter() {
    }

    /**
     * Encrypt input data with specific cipher implementation
     *
     * @param data
     *            implementation specific input data to be encrypted
     * @return implementation specific ciphertext
     * @throws Exception
     */
    public abstract Ciphertext encrypt(Plaintext data) throws Exception;

    /**
     * Decrypt input data with specific cipher implementation
     *
     * @param data
     *            implementation specific input data to be decrypted
     * @return implementation specific plaintext
     * @throws Exception
     */
    public abstract Plaintext decrypt(Ciphertext data) throws Exception;

}
