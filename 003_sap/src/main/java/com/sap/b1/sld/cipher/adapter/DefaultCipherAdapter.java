/*
 * Eagerly built singleton adapter that encrypts strings to Base64 text through a local-machine
 * DataProtector with no other flags set.
 */
package com.sap.b1.sld.cipher.adapter;

import com.sap.b1.sld.cipher.DataProtector;

/**
 * The default cipher adapter uses the platform's data protection in
 * local-machine scope: Windows DPAPI on Windows, SAP local protected storage
 * elsewhere.
 */
public class DefaultCipherAdapter extends StringCipherAdapter {

    /**
     * Created when the class loads; every caller shares this instance and its DataProtector.
     */
    private static CipherAdapter<String, String> instance = new DefaultCipherAdapter();

    private DefaultCipherAdapter() {
        this.dp = new DataProtector();
        this.dp.setLocalMachine(true);
    }

    public static CipherAdapter<String, String> getInstance() {
        return instance;
    }

}
