/*
 * Keeps the underlying failure as the cause, so callers of the cipher code need not declare
 * checked exceptions.
 */
package com.sap.b1.sld.cipher;

/**
 * Unchecked: thrown when data cannot be protected or unprotected.
 */
public class CipherException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public CipherException(String message, Throwable cause) {
        super(message, cause);
    }

    public CipherException(Throwable cause) {
        super(cause);
    }
}
