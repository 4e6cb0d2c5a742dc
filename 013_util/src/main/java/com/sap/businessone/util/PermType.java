/*
 * Maps permission kinds to codes 0 to 6; valueOf(int) returns the constant with that code, or
 * NON_EXISTENT.
 */
package com.sap.businessone.util;

enum PermType {NO_RECORD(0), FULL(1), READ_ONLY(2), NONE(3), BY_SONS(4), SAVED_QUERY(5), NON_EXISTENT(6);
	private int type;

	PermType(int type) {
		this.type = type;
	}
	public int toInt() {
		return type;
	}
	public static PermType valueOf(int type) {
		for (PermType permType : PermType.values()) {
			if (type == permType.type)
				return permType;
		}
		return NON_EXISTENT;
	}
}
