/* Stand-in for the database modelling SDK (model renew only): plain, in-memory, written from its callers in 004_sap. */
package com.sap.ndb.studio.sdk.repository.model;

import com.sap.ndb.studio.sdk.base.IStatusMessage;

import java.util.List;

public interface IRepositoryPackage {
	IStatusMessage create();

	IStatusMessage update();

	IStatusMessage delete();

	void refresh(boolean deep);

	String getName();

	void setDescription(String description);

	List<IRepositoryFile> getChildFiles(boolean deep);

	List<IRepositoryPackage> getChildPackages(boolean deep);
}
