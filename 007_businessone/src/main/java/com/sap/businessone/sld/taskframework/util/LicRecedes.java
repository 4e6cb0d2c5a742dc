/*
 * Wraps a mutable list of LicRecede records; the list starts empty, and the setter replaces it
 * with the caller's list reference.
 */
package com.sap.businessone.sld.taskframework.util;

import java.util.ArrayList;
import java.util.List;

public class LicRecedes {
	private List<LicRecede> licRecede = new ArrayList<LicRecede>();

	public void setLicRecede(List<LicRecede> licRecede) {
		this.licRecede = licRecede;
	}

	public List<LicRecede> getLicRecede() {
		return licRecede;
	}
	
}
