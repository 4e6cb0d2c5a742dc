/*
 * Splits a semicolon-separated string into installation numbers; for example "A;B;" gives two
 * entries, because split drops trailing empty parts.
 */
package com.sap.businessone.license.to;

public class InstallationNumberList extends TransportObject {
	private String[] installationNumbers = new String[0];
	
	@Override
	protected void parse(String obj) {
		installationNumbers = obj.split(";");
	}

	public String[] getInstallationNumbers() {
		return installationNumbers;
	}
}
