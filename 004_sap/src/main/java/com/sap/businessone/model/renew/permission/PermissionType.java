/*
 * Maps the three permission levels to numeric codes and one-letter strings, and back again.
 */
package com.sap.businessone.model.renew.permission;

public enum PermissionType {
	
	FULL(1,"F"), READ_ONLY(2,"R"), NONE_PERMISSION(3,"N");
	
	private int code;
	private String value;
	
	private PermissionType(int code, String value) {
		this.code = code;
		this.value = value;
	}

	public int getPermissionCode() {
		return code;
	}

	public String getValueString() {
		return value;
	}
	
	/**
	 * Any code other than 1, 2 or 3 returns null instead of throwing.
	 */
	public static PermissionType valueOf(int code) {
		switch(code) {
		case 1:
			return FULL;
		case 2:
			return READ_ONLY;
		case 3:
			return NONE_PERMISSION;
		default:
			return null;
		}
	}
	
	/**
	 * Matching is case-sensitive, so "f" maps to null like any other unknown letter; a null
	 * argument makes the String switch throw.
	 */
	public static PermissionType valueOfStr(String val) {
		switch (val) {
		case "F":
			return FULL;
		case "R":
			return READ_ONLY;
		case "N":
			return NONE_PERMISSION;
		default:
			return null;
		}
	}
}
