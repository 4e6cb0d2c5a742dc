/*
 * Compares three-part dotted versions by turning each into one weighted integer. It also turns a
 * dotted hosting-unit version into the undotted company form and compares the two as integers.
 */
package com.sap.businessone.sld.utils;

public final class VersionHelper {
	private VersionHelper(){}
	
	public static int compare(String version1, String version2) {
		String[] ver1 = version1.split("\\.");
		if (ver1.length != 3)
			throw new RuntimeException("not support version string");
		
		String[] ver2 = version2.split("\\.");
		if (ver2.length !=3)
			throw new RuntimeException("not support version string");
		
		// Each part is weighted, so "9.0.5" gives 9*100000 + 0*100 + 5 = 900005, and the sign of
		// v1 - v2 orders the two.
		int v1 = Integer.parseInt(ver1[0]) * 100000 + Integer.parseInt(ver1[1]) * 100 + Integer.parseInt(ver1[2]);
		int v2 = Integer.parseInt(ver2[0]) * 100000 + Integer.parseInt(ver2[1]) * 100 + Integer.parseInt(ver2[2]);
		
		return v1 - v2;
	}
	
	public static int compareCompanyHostingUnit(String versionCompany,
			String versionHostingUnit) {
		return Integer.parseInt(versionCompany)
				- Integer.parseInt(convertToCompanyVersion(versionHostingUnit));
	}

	public static String convertToCompanyVersion(String versionHostingUnit) {
		// Dots are dropped, then six characters are kept, so "9.00.170" becomes "900170"; fewer
		// than six remaining characters makes substring throw.
		return versionHostingUnit.replace(".", "").substring(0, 6);
	}

}
