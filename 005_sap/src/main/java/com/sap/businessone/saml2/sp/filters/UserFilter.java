/*
 * Tests the roles in a set of asserted SAML attributes against allowed role names and answers true
 * at the first match. It keeps no state, so one instance can serve any number of calls.
 */
package com.sap.businessone.saml2.sp.filters;

import com.sap.businessone.saml2.sp.SAML2SPSession;
import com.sap.security.saml2.commons.Attribute;

import java.util.Set;

/**
 * Decides whether a signed-on user may use this application: one of the roles the IDP asserted
 * (attribute user_roles) must be among the allowed roles. With no allowed roles configured, every
 * user may.
 */
public class UserFilter {

	public boolean filter(final Set<Attribute> attributes, final Set<String> allowRoles) {
		if (allowRoles == null || allowRoles.isEmpty()) {
			return true;
		}
		if (attributes == null) {
			return false;
		}
		for (Attribute attribute : attributes) {
			// Only attributes named by SAML2SPSession.USER_ROLES count; one with no values is
			// skipped rather than failing.
			if (SAML2SPSession.USER_ROLES.equals(attribute.getName()) && attribute.getValues() != null) {
				for (String role : attribute.getValues()) {
					if (allowRoles.contains(role)) {
						return true;
					}
				}
			}
		}
		return false;
	}
}
