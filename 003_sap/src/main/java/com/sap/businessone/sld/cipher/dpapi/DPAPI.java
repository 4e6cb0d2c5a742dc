/*
 * Binds three static native calls from the jdpapi library: protecting a string with entropy and a
 * machine-scope flag, unprotecting bytes, and generating a key.
 */
package com.sap.businessone.sld.cipher.dpapi;

import com.sap.b1.sld.cipher.utils.LibraryLoader;

public class DPAPI {

    private static final String DPAPI_DLL = "jdpapi-1.0";

    static {
        // The library is loaded during class initialization, so it is in place before any native
        // method here is called.
        loadLibrary();
    }

    private static void loadLibrary() {
    	LibraryLoader libLoader = new LibraryLoader();        
    	libLoader.loadLibrary(DPAPI_DLL);
    }

    // Native bindings provided by the jdpapi library.
    static native String CryptUnprotectData(byte[] data, byte[] entropy);

    static native byte[] CryptProtectData(String data, byte[] entropy, boolean forMachine);

    static native String GenerateKey();

}
