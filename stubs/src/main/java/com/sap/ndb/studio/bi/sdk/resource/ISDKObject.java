/* Stand-in for the database modelling SDK (model renew only): plain, in-memory, written from its callers in 004_sap. */
package com.sap.ndb.studio.bi.sdk.resource;

import com.sap.ndb.studio.modeler.sdk.resource.SDKResourceType;
import com.sap.ndb.studio.sdk.base.IStatusMessage;

import java.io.InputStream;

public interface ISDKObject extends ISDKResource {
	IStatusMessage loadFromXML(InputStream xml);

	IStatusMessage create();

	IStatusMessage activate();

	IStatusMessage delete();

	String getPackage();

	SDKResourceType getResourceType();
}
