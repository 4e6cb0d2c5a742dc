/*
 * Maps the exact strings "ON" and "OFF" to their modes, and any other string falls back to OFF.
 */
package com.sap.businessone.model.renew.config;

public enum CompatibleMode {
    ON, OFF;

    
    public static CompatibleMode valueOfStr(String val) {
        switch(val){
        case "ON":
            return ON;
        case "OFF":
            return OFF;
        default:
            return OFF;
        }
    }

}
