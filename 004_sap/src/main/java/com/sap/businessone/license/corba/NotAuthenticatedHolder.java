/*
 * Mutable container for a NotAuthenticated exception value. value starts null until it is set or
 * read, and the Streamable methods go to NotAuthenticatedHelper for reading, writing and the type
 * code.
 */
package com.sap.businessone.license.corba;

import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.Streamable;

public final class NotAuthenticatedHolder implements Streamable {
	public NotAuthenticated value = null;

	public NotAuthenticatedHolder() {
	}

	public NotAuthenticatedHolder(NotAuthenticated initialValue) {
		value = initialValue;
	}

	public void _read(org.omg.CORBA.portable.InputStream output) {
		value = NotAuthenticatedHelper.read(output);
	}

	public void _write(org.omg.CORBA.portable.OutputStream input) {
		NotAuthenticatedHelper.write(input, value);
	}

	public TypeCode _type() {
		return NotAuthenticatedHelper.type();
	}

}
