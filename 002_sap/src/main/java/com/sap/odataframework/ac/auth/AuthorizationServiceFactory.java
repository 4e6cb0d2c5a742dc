/*
 * Gives static entry points to authorization. The enable flag comes from settings, and the service
 * is looked up in WebContext's bean factory on every call, so nothing is cached here.
 */
package com.sap.odataframework.ac.auth;

import com.sap.businessone.odata4j.enhance.WebContext;

/**
 * Static access to the application's authorization service bean, for code that is not itself a
 * bean.
 */
public final class AuthorizationServiceFactory {

	private AuthorizationServiceFactory() {
	}

	public static ISuperAuthorizationService getSuperAuthorizationService() {
		// Each call looks the bean up again, so the bean factory must be available at that moment.
		return getAuthorizationService().getSuperAuthorizationService();
	}

	/**
	 * Read from the settings, since it is asked while the application context is still being built.
	 */
	public static boolean isEnabled() {
		return com.sap.odataframework.Settings.getBoolean("odata4j.rac.enable");
	}

	private static AuthorizationService getAuthorizationService() {
		// The bean is looked up by the implementation class, not by an interface.
		return WebContext.getBeanFactory().getBean(AuthorizationServiceImpl.class);
	}
}
