/*
 * Mutable container for a LicenseInfo reference used as an out or inout argument. value starts
 * null, and the Streamable methods go to LicenseInfoHelper.
 */
package com.sap.businessone.license.corba;

import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.Streamable;

public final class LicenseInfoHolder implements Streamable {
	public LicenseInfo value = null;

	public LicenseInfoHolder() {
	}

	public LicenseInfoHolder(LicenseInfo initialValue) {
		value = initialValue;
	}

	public void _read(org.omg.CORBA.portable.InputStream output) {
		value = LicenseInfoHelper.read(output);
	}

	public void _write(org.omg.CORBA.portable.OutputStream input) {
		LicenseInfoHelper.write(input, value);
	}

	public TypeCode _type() {
		return LicenseInfoHelper.type();
	}

}
