/* Stand-in for the database modelling SDK (model renew only): plain, in-memory, written from its callers in 004_sap. */
package com.sap.ndb.studio.sdk.base;

public interface IStatusMessage {
	enum StatusType { OK, WARNING, ERROR }

	StatusType getStatus();

	String getMessage();
}
