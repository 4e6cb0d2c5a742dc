package com.sap.businessone.sld.constants;

/**
 * The type of SLD: "OnDemand" or "OnPremise". It indicates whether the current SLD is an on-demand edition or an on-premise
 * edition.
 * 
 */
public enum SLDType {
    /**
     * on-demand edition
     */
    OnDemand,
    /**
     * on-premise edition
     */
    OnPremise;

    /**
     * Any name containing "OnDemand" (case-sensitive) gives OnDemand. Everything else, including
     * empty, gives OnPremise, and null throws.
     */
    public static SLDType getSLDTypeByProductName(String productName) {
        if (productName.contains("OnDemand")) {
            return SLDType.OnDemand;
        }

        return SLDType.OnPremise;

    }
}
