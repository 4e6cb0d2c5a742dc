/*
 * Wraps a mutable list of LicAssign records; the list starts empty, and the setter replaces it
 * with the caller's list reference.
 */
package com.sap.businessone.sld.taskframework.util;

import java.util.ArrayList;
import java.util.List;

public class LicAssigns {
	private List<LicAssign> licAssign = new ArrayList<LicAssign>();

	public void setLicAssign(List<LicAssign> licAssign) {
		this.licAssign = licAssign;
	}
	
	public List<LicAssign> getLicAssign() {
		return licAssign;
	}
	
}
