/*
 * Chooses a CipherHandler from its flags and delegates protect, unprotect and key generation to
 * it, wrapping any failure in a CipherException. The setters configure the flags beforehand. A new
 * handler is built on every call, so the configuration in place when data is unprotected must
 * match the one used when it was protected.
 */
package com.sap.b1.sld.cipher;

import com.sap.b1.sld.cipher.impl.LinuxSimpleCipher;
import com.sap.b1.sld.cipher.impl.SAPLPSCipher;
import com.sap.b1.sld.cipher.impl.StaticKeyCipher;
import com.sap.b1.sld.cipher.utils.OSUtils;
import com.sap.businessone.sld.cipher.dpapi.DPAPICipher;

public class DataProtector {

    private byte[] entropy;
    private boolean localMachine = false;
    private boolean useStaticKey;
    private String staticKey;

    private String algorithm;
    private boolean useSimpleLinuxCipher;

    private boolean enableLPSByForce = false;

    /**
     * Read once per instance, so the platform choice is fixed when the object is constructed.
     */
    private final boolean isWindows = OSUtils.isWindows();

    /**
     * Precedence is: forced local protected storage, then the static key, then the Windows
     * handler, then LinuxSimpleCipher if enabled, and otherwise local protected storage. For
     * example, on Linux with only useSimpleLinuxCipher set, LinuxSimpleCipher is chosen; if
     * useStaticKey is also set, StaticKeyCipher wins.
     */
    private CipherHandler getCipherHandler() {
        if (enableLPSByForce) {
            return new SAPLPSCipher();
        }
        if (useStaticKey) {
            // If staticKey or algorithm was never set it is still null here, and StaticKeyCipher
            // then keeps its own default.
            return new StaticKeyCipher(staticKey, algorithm);
        }
        if (isWindows) {
            return new DPAPICipher(entropy, localMachine);
        } else if (useSimpleLinuxCipher) {
            return new LinuxSimpleCipher();
        }
        return new SAPLPSCipher();
    }

    public byte[] protect(String input) {
        try {
            return getCipherHandler().encrypt(input);
        } catch (Exception e) {
            throw new CipherException(e);
        }
    }

    public String unprotect(byte[] input) {
        try {
            return getCipherHandler().decrypt(input);
        } catch (Exception e) {
            throw new CipherException(e);
        }
    }

    public String GenerateKey() {
        try {
            return getCipherHandler().generateKey();
        } catch (Exception e) {
            throw new CipherException(e);
        }
    }

    public void setEnableLPSByForce(boolean lpsEnabled) {
        this.enableLPSByForce = lpsEnabled;
    }

    public void setEntropy(byte[] entropy) {
        this.entropy = entropy;
    }

    public void setLocalMachine(boolean localMachine) {
        this.localMachine = localMachine;
    }

    public void enableStaticKey(boolean useStaticKey) {
        this.useStaticKey = useStaticKey;
    }

    public void setStaticKey(String staticKey) {
        this.staticKey = staticKey;
    }

    public void enableSimpleLinuxCipher(boolean useSimpleLinuxCipher) {
        this.useSimpleLinuxCipher = useSimpleLinuxCipher;
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

}
