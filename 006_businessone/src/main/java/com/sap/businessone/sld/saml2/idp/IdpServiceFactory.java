/*
 * Hands out the IdP configuration and session services, passing one shared flag to both builders
 * so the two services make the same storage choice.
 */
package com.sap.businessone.sld.saml2.idp;

public final class IdpServiceFactory {
    /**
     * Fixed at false, so the configuration service is always IdpConfigServiceDBImpl.
     */
    private static final Boolean enableSessionStorage = Boolean.FALSE;

    public static IdpConfigService getIdpConfigService() {
        return IdpConfigServiceBuilder.create()
                .setIsSessionPersist(enableSessionStorage)
                .build ();
    }

    public static IdpSessionService getIdpSessionService() {
        return IdpSessionServiceBuilder.create()
                .setIsSessionPersist(enableSessionStorage)
                .build();
    }
}
