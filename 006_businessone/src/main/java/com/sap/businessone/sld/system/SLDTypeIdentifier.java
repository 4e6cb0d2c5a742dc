/*
 * Reports a fixed deployment type: always on-premise, never on-demand.
 */
package com.sap.businessone.sld.system;

public class SLDTypeIdentifier {

	public boolean isOnDemand() {
		return false;
	}

	public boolean isOnPremise() {
		return true;
	}
}
