/*
 * Declared user exception whose reason string is the helper's repository id, followed by two
 * spaces and any given reason.
 */
package com.sap.businessone.license.corba;

final public class NotAuthenticated extends org.omg.CORBA.UserException {
	// constructors

	public NotAuthenticated() {
		super(NotAuthenticatedHelper.id());
	}

	public NotAuthenticated(String $reason) {
		super(NotAuthenticatedHelper.id() + "  " + $reason);
	}

}
