/*
 * Holds inheritance codes for folder permissions as long values; 1 and 2 combine into 3 for both,
 * while 4 and 8 are separate flag values.
 */
package com.sap.businessone.sld.permission;

public final class PermissionInherit {
	public static final long NO_INHERITANCE=0;
	public static final long SUB_OBJECTS_ONLY_INHERIT=1;
	public static final long SUB_CONTAINERS_ONLY_INHERIT=2;
	public static final long SUB_CONTAINERS_AND_OBJECTS_INHERIT=3;
	public static final long INHERIT_NO_PROPAGATE=4;
	public static final long INHERIT_ONLY=8;
}
