/*
 * Two permission constants, plus a check that a stored string names one of them.
 */
package com.sap.businessone.sld.message;

/**
 * The permission a task authorization grants; a constant's name is the value stored in the
 * permissionType column of TaskAuthorization.
 */
public enum PermissionType {

	Authorized,
	Unauthorized;

	/**
	 * Whether the value names one of the constants (exactly, case included).
	 */
	public static boolean contain(String value) {
		// A null value or a differently cased one, such as "authorized", matches no name and
		// returns false.
		for (PermissionType type : values()) {
			if (type.name().equals(value)) {
				return true;
			}
		}
		return false;
	}
}
