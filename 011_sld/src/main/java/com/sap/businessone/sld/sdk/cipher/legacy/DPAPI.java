/*
 * Declares static native entry points for protecting and unprotecting data and for generating a
 * key.
 */
package com.sap.businessone.sld.sdk.cipher.legacy;

public class DPAPI {

    private static final String DPAPI_DLL = "jdpapi-1.0";

    // The native library is loaded per instance rather than in a static initializer
    public DPAPI() {
        System.loadLibrary(DPAPI_DLL);
    }

    /**
     * These can be called only once some DPAPI has been constructed, because the constructor is
     * what loads the library.
     */
    static native byte[] CryptProtectData(String dataToProtect, byte[] entropy, boolean useMachineStore);

    static native String CryptUnprotectData(byte[] protectedData, byte[] entropy);

    static native String GenerateKey();
}
