/*
 * Three database credential levels, each paired with an int code.
 */
package com.sap.businessone.licenseProxy.service;

public enum DBCredentialStrategy {
	Instance_Level(0),
	Company_Level(1),
	SBOUser_Level(2);
	
	private int value = -1;
	
	private DBCredentialStrategy(int value) {
		this.value = value;
	}
	
	public static DBCredentialStrategy valueOf(int value) {
		DBCredentialStrategy result = null;
		// Codes 0, 1 and 2 map to the constants; any other code, such as 3 or -1, gives null.
		switch(value) {
		
		case 0:
			result = Instance_Level;
			break;
			
		case 1:
			result = Company_Level;
			break;
		case 2:
			result = SBOUser_Level;
			break;
		}
		
		return result;
	}
	
}
