/*
 * Checked exception for a failed encryption or decryption, keeping both the message and the
 * underlying cause.
 */
package com.sap.businessone.sld.sdk.cipher.exception;

/**
 * Thrown when data cannot be encrypted or decrypted.
 */
public class CipherException extends Exception {
    private static final long serialVersionUID = 1L;

    public CipherException(String msg, Throwable t) {
        super(msg, t);
    }
}
