/* Stand-in for the database modelling SDK (model renew only): plain, in-memory, written from its callers in 004_sap. */
package com.sap.ndb.studio.sdk.base.exceptions;

public class InvalidURIException extends Exception {
	private static final long serialVersionUID = 1L;

	public InvalidURIException(String message) {
		super(message);
	}
}
