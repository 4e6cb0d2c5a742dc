/*
 * Chooses the protection scheme by operating system: on Windows, strings go through DPAPI,
 * optionally scoped to the whole machine; elsewhere, through LinuxCipher. Bytes from protect must
 * go back to unprotect on the same kind of system, because each branch reads only what its own
 * branch wrote.
 */
package com.sap.businessone.sld.sdk.cipher.legacy;

/**
 * Protects strings with Windows DPAPI on Windows and with {@link LinuxCipher} (a key derived from
 * the machine id) on other systems, so protected data can only be read on the machine that wrote it.
 */
public class DataProtector {
    private final boolean useMachineStore;
    /**
     * Fixed once per instance from the os.name property and lower-cased, so a value such as
     * "Windows 10" selects the DPAPI branch.
     */
    private final boolean isWindows = System.getProperty("os.name").toLowerCase().startsWith("windows");

    /**
     * @param useMachineStore on Windows, protect for every user of the machine rather than for the
     *            current user only
     */
    public DataProtector(boolean useMachineStore) {
        this.useMachineStore = useMachineStore;
    }

    /**
     * useMachineStore is passed only on the Windows branch and is ignored elsewhere.
     */
    public byte[] protect(String data) throws Exception {
        if (isWindows) {
            new DPAPI();
            return DPAPI.CryptProtectData(data, null, useMachineStore);
        }
        return new LinuxCipher().encrypt(data);
    }

    public String unprotect(byte[] data) throws Exception {
        if (isWindows) {
            new DPAPI();
            return DPAPI.CryptUnprotectData(data, null);
        }
        return new LinuxCipher().decrypt(data);
    }

    /**
     * The Linux cipher has no key to generate (its key comes from the machine id), so off Windows
     * the result is empty.
     */
    public String GenerateKey() {
        if (isWindows) {
            new DPAPI();
            return DPAPI.GenerateKey();
        }
        return "";
    }
}
