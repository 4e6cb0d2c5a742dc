/*
 * Mutable container for a UserNotConnected exception value. value is null until it is set or read,
 * and reading, writing and the type code all go to UserNotConnectedHelper.
 */
package com.sap.businessone.license.corba;

import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.Streamable;

public final class UserNotConnectedHolder implements Streamable {
	public UserNotConnected value = null;

	public UserNotConnectedHolder() {
	}

	public UserNotConnectedHolder(UserNotConnected initialValue) {
		value = initialValue;
	}

	public void _read(org.omg.CORBA.portable.InputStream output) {
		value = UserNotConnectedHelper.read(output);
	}

	public void _write(org.omg.CORBA.portable.OutputStream input) {
		UserNotConnectedHelper.write(input, value);
	}

	public TypeCode _type() {
		return UserNotConnectedHelper.type();
	}

}
