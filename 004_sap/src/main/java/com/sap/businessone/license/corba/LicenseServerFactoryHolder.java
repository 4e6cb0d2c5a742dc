/*
 * Mutable container for a LicenseServerFactory reference passed as an out or inout argument. value
 * is null until it is set or read, and the Streamable methods go to LicenseServerFactoryHelper.
 */
package com.sap.businessone.license.corba;

import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.Streamable;

public final class LicenseServerFactoryHolder implements Streamable {
	public LicenseServerFactory value = null;

	public LicenseServerFactoryHolder() {
	}

	public LicenseServerFactoryHolder(LicenseServerFactory initialValue) {
		value = initialValue;
	}

	public void _read(org.omg.CORBA.portable.InputStream output) {
		value = LicenseServerFactoryHelper.read(output);
	}

	public void _write(org.omg.CORBA.portable.OutputStream input) {
		LicenseServerFactoryHelper.write(input, value);
	}

	public TypeCode _type() {
		return LicenseServerFactoryHelper.type();
	}

}
