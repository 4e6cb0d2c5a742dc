package com.sap.businessone.sld.constants;

public enum PresentationServerType {
    /**
     * Remote Desktop Service (RDS) server
     */
    RDS("RDS"),
    /**
     * Citrix server
     */
    CITRIX("Citrix"),
    /**
     * Unknown server
     */
    UNKNOWN("Unknown");

    private final String name;

    private PresentationServerType(String name) {
        this.name = name;
    }

    /**
     * Returns the display name, e.g. "Citrix", so valueOf(toString()) works only for RDS.
     */
    @Override
    public String toString() {
        return this.name;
    }
}
