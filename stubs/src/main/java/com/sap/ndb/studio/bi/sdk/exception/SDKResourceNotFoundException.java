/* Stand-in for the database modelling SDK (model renew only): plain, in-memory, written from its callers in 004_sap. */
package com.sap.ndb.studio.bi.sdk.exception;

public class SDKResourceNotFoundException extends Exception {
	private static final long serialVersionUID = 1L;

	public SDKResourceNotFoundException(String message) {
		super(message);
	}
}
