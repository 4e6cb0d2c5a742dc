/*
 * Singleton string adapter that turns on the static-key path of DataProtector, which is checked
 * before the platform. No key or algorithm is set, so StaticKeyCipher falls back to its built-in
 * key and DESede.
 */
package com.sap.b1.sld.cipher.adapter;

import com.sap.b1.sld.cipher.DataProtector;

/**
 * A adapter with a product's built-in static key to encrypt/decrypt data.
 * <p/>
 * The default cipher algorithm is TripleDES ("DESede"), one can
 * set algorithm by {@link DataProtector#setAlgorithm(String)}.
 * 
 */
public class SymmetricCipherAdapter extends StringCipherAdapter {
    private static CipherAdapter<String, String> instance = new SymmetricCipherAdapter();

    private SymmetricCipherAdapter() {
        this.dp = new DataProtector();
        this.dp.enableStaticKey(true);
    }

    public static CipherAdapter<String, String> getInstance() {
        return instance;
    }
}
