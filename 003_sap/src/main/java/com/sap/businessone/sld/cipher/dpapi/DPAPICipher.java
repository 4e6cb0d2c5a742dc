/*
 * Exposes the DPAPI native calls through CipherHandler, handing the stored entropy and scope flag
 * to each call. Every constructor chains to the two-argument one; the defaults are null entropy
 * and user scope.
 */
package com.sap.businessone.sld.cipher.dpapi;

import com.sap.b1.sld.cipher.CipherException;
import com.sap.b1.sld.cipher.CipherHandler;

public class DPAPICipher implements CipherHandler {

    private byte[] entropy;

    /**
     * Every constructor sets this, so the false initializer is always overwritten.
     */
    private boolean localMachine = false;

    public DPAPICipher(byte[] entropy, boolean localMachine) {
        this.entropy = entropy;
        this.localMachine = localMachine;
    }

    public DPAPICipher(byte[] entropy) {
        this(entropy, false);
    }

    public DPAPICipher(boolean localMachine) {
        this(null, localMachine);
    }

    public DPAPICipher() {
        this(false);
    }

    @Override
    public String generateKey() {
        return DPAPI.GenerateKey();
    }

    @Override
    public byte[] encrypt(String data) throws CipherException {
        return DPAPI.CryptProtectData(data, entropy, localMachine);
    }

    @Override
    public String decrypt(byte[] data) throws CipherException {
        // Decryption passes only the entropy; the scope flag takes effect only when data is
        // encrypted.
        return DPAPI.CryptUnprotectData(data, entropy);
    }
}
