/*
 * Mutable container for a byte array passed as LicenseFileData. _read replaces value from the
 * stream, and _write and _type go to LicenseFileDataHelper.
 */
package com.sap.businessone.license.corba;

import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.Streamable;

public final class LicenseFileDataHolder implements Streamable {
	public byte[] value = null;

	public LicenseFileDataHolder() {
	}

	public LicenseFileDataHolder(byte[] initialValue) {
		value = initialValue;
	}

	public void _read(org.omg.CORBA.portable.InputStream input) {
		value = LicenseFileDataHelper.read(input);
	}

	public void _write(org.omg.CORBA.portable.OutputStream output) {
		LicenseFileDataHelper.write(output, value);
	}

	public TypeCode _type() {
		return LicenseFileDataHelper.type();
	}
}
