/*
 * Chooses the IdpConfigService implementation. Callers start with create(), may set the
 * persistence flag, then call build(), which returns a new IdpConfigServiceSessionImpl when the
 * flag is true and a new IdpConfigServiceDBImpl otherwise.
 */
package com.sap.businessone.sld.saml2.idp;

import com.sap.businessone.sld.saml2.idp.impl.IdpConfigServiceDBImpl;
import com.sap.businessone.sld.saml2.idp.impl.IdpConfigServiceSessionImpl;

public final class IdpConfigServiceBuilder {
    private boolean isSessionPersist = false;

    public final IdpConfigService build() {
        if(isSessionPersist) {
            return new IdpConfigServiceSessionImpl();
        }else
            return new IdpConfigServiceDBImpl();
    }

    public final static IdpConfigServiceBuilder create() {
        return new IdpConfigServiceBuilder();
    }

    public IdpConfigServiceBuilder setIsSessionPersist(boolean inMemoryFlag) {
        this.isSessionPersist = inMemoryFlag;
        return this;
    }
}
