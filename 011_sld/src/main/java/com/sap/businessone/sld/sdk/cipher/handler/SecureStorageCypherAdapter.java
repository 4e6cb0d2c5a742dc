/*
 * Exposes one eagerly created instance that passes each string encrypt and decrypt call to the
 * shared JdpaCipherImpl instance, so the first call made through it also creates that instance and
 * its DataProtector.
 */
package com.sap.businessone.sld.sdk.cipher.handler;

import com.sap.businessone.sld.sdk.cipher.legacy.JdpaCipherImpl;

/**
 * Wrapper class that hides JdpaCipherImpl behind the CipherAdapter interface
 */
public class SecureStorageCypherAdapter extends CipherAdapter<String, String> {
    private String restriction = "";
    private static SecureStorageCypherAdapter INSTANCE = new SecureStorageCypherAdapter();

    private SecureStorageCypherAdapter() {

    }

    @Override
    public String encrypt(String data) throws Exception {
        return JdpaCipherImpl.getInstance().encrypt(data);
    }

    @Override
    public String decrypt(String data) throws Exception {
        return JdpaCipherImpl.getInstance().decrypt(data);
    }

    public static SecureStorageCypherAdapter getInstance() {
        return INSTANCE;
    }
}
