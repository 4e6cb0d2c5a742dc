/*
 * Rejects a null argument with an IllegalArgumentException that has no message.
 */
package com.sap.businessone.ext.utils;

public class Check {
    public static void checkArgumentNull(Object value) {
        if (value == null)
            throw new IllegalArgumentException();
    }
}
