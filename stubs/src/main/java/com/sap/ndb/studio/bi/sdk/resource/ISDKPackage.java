/* Stand-in for the database modelling SDK (model renew only): plain, in-memory, written from its callers in 004_sap. */
package com.sap.ndb.studio.bi.sdk.resource;

import com.sap.ndb.studio.sdk.base.IStatusMessage;

import java.util.List;

public interface ISDKPackage extends ISDKResource {
	IStatusMessage create();

	IStatusMessage update();

	IStatusMessage delete();

	void setDescription(String description);

	List<ISDKObject> getChildObjects();
}
