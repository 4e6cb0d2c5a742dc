/*
 * Mutable container for passing a LicenseClientUTFType as an out or inout argument. value stays
 * null until it is set or read, and reading, writing and the type code all go to
 * LicenseClientUTFTypeHelper.
 */
package com.sap.businessone.license.corba;

import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.Streamable;

public final class LicenseClientUTFTypeHolder implements Streamable {
	public LicenseClientUTFType value = null;

	public LicenseClientUTFTypeHolder() {
	}

	public LicenseClientUTFTypeHolder(LicenseClientUTFType initialValue) {
		value = initialValue;
	}

	public void _read(org.omg.CORBA.portable.InputStream output) {
		value = LicenseClientUTFTypeHelper.read(output);
	}

	public void _write(org.omg.CORBA.portable.OutputStream input) {
		LicenseClientUTFTypeHelper.write(input, value);
	}

	public TypeCode _type() {
		return LicenseClientUTFTypeHelper.type();
	}

}
