/*
 * Holds installation numbers parsed from one semicolon-separated string.
 */
package com.sap.businessone.license.model;

public class InstallationNumberList extends TransportObject {
	private String[] installationNumbers;

	public InstallationNumberList() {
		installationNumbers = new String[0];
	}

	@Override
	protected void parse(String obj) {
		// Splits on ";" and trims each piece. For example, "A1; B2 ;C3" gives A1, B2 and C3, and
		// an empty input gives a single empty entry.
		installationNumbers = obj.split(";");
		for (int i = 0; i < installationNumbers.length; i++) {
			installationNumbers[i] = installationNumbers[i].trim();
		}
	}

	public String[] getInstallationNumbers() {
		return installationNumbers;
	}

}
