/*
 * Matches the fixed sldType string case-insensitively against OnDemand or OnPremise; with the
 * field as initialised, isOnDemand returns false.
 */
package com.sap.businessone.sld;

public final class SLDTypeIdentifier {

	private static String sldType="OnPremise";
	
	public static boolean isOnDemand() {

		if(sldType.equalsIgnoreCase("OnDemand")) {
			return true;
		}else if(sldType.equalsIgnoreCase("OnPremise")){
			return false;
		}else {
			// Any other sldType value raises an unchecked exception, so callers such as
			// CipherAdapterBuilder get no adapter.
			throw new RuntimeException("Invalid SLD type: "+sldType);
		}
	}
	
}
