/* Stand-in for the database modelling SDK (model renew only): plain, in-memory, written from its callers in 004_sap. */
package com.sap.ndb.studio.sdk.repository.capability;

import com.sap.ndb.studio.sdk.base.IStatusMessage;

public interface IActivable {
	IStatusMessage activate();
}
