/* Stand-in for the database modelling SDK (model renew only): plain, in-memory, written from its callers in 004_sap. */
package com.sap.ndb.studio.sdk.repository;

import java.net.URI;

public interface IRepositoryInput {
	URI getSystemUri();
}
