/*
 * Byte-array container that LicenseServerOperations uses for its out arguments. The called
 * operation replaces value, and the Streamable methods go to usBufferHelper.
 */
package com.sap.businessone.license.corba;

import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.Streamable;

public final class usBufferHolder implements Streamable {
	public byte[] value = null;

	public usBufferHolder() {
	}

	public usBufferHolder(byte[] initialValue) {
		value = initialValue;
	}

	public void _read(org.omg.CORBA.portable.InputStream input) {
		value = usBufferHelper.read(input);
	}

	public void _write(org.omg.CORBA.portable.OutputStream output) {
		usBufferHelper.write(output, value);
	}

	public TypeCode _type() {
		return usBufferHelper.type();
	}

}
