/*
 * Builds an IdpSessionService with a fluent builder: create() returns a fresh builder,
 * setIsSessionPersist sets its single flag, and build() picks the implementation from that flag.
 */
package com.sap.businessone.sld.saml2.idp;

import com.sap.businessone.sld.saml2.idp.impl.IdpSessionServiceDBImpl;
import com.sap.businessone.sld.saml2.idp.impl.IdpSessionServiceSessionImpl;

public final class IdpSessionServiceBuilder {

	private boolean isSessionPersist = false;

	public final IdpSessionService build() {
		// True yields IdpSessionServiceSessionImpl; false, the default, yields
		// IdpSessionServiceDBImpl.
		if (isSessionPersist) {
			return new IdpSessionServiceSessionImpl();
		} else {
			return new IdpSessionServiceDBImpl();
		}
	}

	public static final IdpSessionServiceBuilder create() {
		return new IdpSessionServiceBuilder();
	}

	public IdpSessionServiceBuilder setIsSessionPersist(boolean inMemoryFlag) {
		this.isSessionPersist = inMemoryFlag;

		return this;
	}
}
