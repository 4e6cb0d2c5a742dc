/* Stand-in for the database modelling SDK (model renew only): plain, in-memory, written from its callers in 004_sap. */
package com.sap.ndb.studio.sdk.repository.model;

import com.sap.ndb.studio.sdk.base.IStatusMessage;

import java.net.URI;

public interface IRepositoryFile {
	IStatusMessage create(String content);

	IStatusMessage delete();

	String getName();

	String getPackageName();

	URI getUri();
}
