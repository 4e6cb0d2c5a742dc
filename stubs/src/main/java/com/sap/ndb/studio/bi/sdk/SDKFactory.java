/* Stand-in for the database modelling SDK (model renew only): plain, in-memory, written from its callers in 004_sap. */
package com.sap.ndb.studio.bi.sdk;

import com.sap.ndb.studio.sdk.repository.exception.AuthorizationException;

/** Hands out the modeler SDK for the system an SDK input points to. */
public class SDKFactory {

	private SDKFactory() {
	}

	public static SDK getSDK(ISDKInput input) throws AuthorizationException {
		if (input.getSystemURI() == null) {
			throw new AuthorizationException("No system to connect to");
		}
		return new SDK(input);
	}
}
