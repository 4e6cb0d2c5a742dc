/*
 * Mutable container for a LicenseServer reference used as an out or inout argument. value starts
 * null, and reading, writing and the type code go to LicenseServerHelper.
 */
package com.sap.businessone.license.corba;

import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.Streamable;

public final class LicenseServerHolder implements Streamable {
	public LicenseServer value = null;

	public LicenseServerHolder() {
	}

	public LicenseServerHolder(LicenseServer initialValue) {
		value = initialValue;
	}

	public void _read(org.omg.CORBA.portable.InputStream output) {
		value = LicenseServerHelper.read(output);
	}

	public void _write(org.omg.CORBA.portable.OutputStream input) {
		LicenseServerHelper.write(input, value);
	}

	public TypeCode _type() {
		return LicenseServerHelper.type();
	}

}
