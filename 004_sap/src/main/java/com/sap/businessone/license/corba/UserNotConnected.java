/*
 * Declared user exception whose reason string is the helper's repository id, followed by two
 * spaces and any given reason.
 */
package com.sap.businessone.license.corba;

final public class UserNotConnected extends org.omg.CORBA.UserException {
	// constructors

	public UserNotConnected() {
		super(UserNotConnectedHelper.id());
	}

	public UserNotConnected(String $reason) {
		super(UserNotConnectedHelper.id() + "  " + $reason);
	}

}
