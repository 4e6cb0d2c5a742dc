/*
 * Two-member enumeration that can be sent in CORBA calls. Each constant registers itself in a
 * static table indexed by its int code, so from_int maps a code back to the shared instance.
 */
package com.sap.businessone.license.corba;

import org.omg.CORBA.portable.IDLEntity;

public class LicenseClientUTFType implements IDLEntity {
	private int __value;
	private static int __size = 2;
	/**
	 * Declared before the constants below because each constructor stores into this array.
	 */
	private static LicenseClientUTFType[] __array = new LicenseClientUTFType[__size];

	public static final int _LIC_UTF16 = 0;
	public static final LicenseClientUTFType LIC_UTF16 = new LicenseClientUTFType(_LIC_UTF16);
	public static final int _LIC_UTF32 = 1;
	public static final LicenseClientUTFType LIC_UTF32 = new LicenseClientUTFType(_LIC_UTF32);

	public int value() {
		return __value;
	}

	/**
	 * For example, 1 returns LIC_UTF32, and 2 or -1 throws BAD_PARAM.
	 */
	public static LicenseClientUTFType from_int(int value) {
		if (value >= 0 && value < __size)
			return __array[value];
		else
			throw new org.omg.CORBA.BAD_PARAM();
	}

	protected LicenseClientUTFType(int value) {
		__value = value;
		__array[__value] = this;
	}
}
