/*
 * Singleton string adapter whose DataProtector is forced to local protected storage. On any
 * platform, that setting takes precedence over every other DataProtector flag.
 */
package com.sap.b1.sld.cipher.adapter;

import com.sap.b1.sld.cipher.DataProtector;

public class SecureStorageCipherAdapter extends StringCipherAdapter {
    private static SecureStorageCipherAdapter instance = new SecureStorageCipherAdapter();

    private SecureStorageCipherAdapter() {
        this.dp = new DataProtector();
        dp.setEnableLPSByForce(true);
    }

    public static CipherAdapter<String, String> getInstance() {
        return instance;
    }
}
