/*
 * Tells Windows from other systems by the os.name property; a missing property gives false.
 */
package com.sap.b1.sld.cipher.utils;

public class OSUtils {

    private OSUtils() {
    }

    public static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }
}
