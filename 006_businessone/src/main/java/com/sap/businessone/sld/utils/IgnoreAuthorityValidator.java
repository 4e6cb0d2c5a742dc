/*
 * A RegexValidator whose isValid override returns true for every value, null included, so nothing
 * is rejected.
 */
package com.sap.businessone.sld.utils;

import org.apache.commons.validator.routines.RegexValidator;

public class IgnoreAuthorityValidator extends RegexValidator {

	private static final long serialVersionUID = -1401030029333083788L;
	
	public IgnoreAuthorityValidator() {
		// The pattern only satisfies the superclass constructor; the overridden isValid never
		// consults it.
		super("ignore");
	}
	
	@Override
	public boolean isValid(String value) {
		return true;
	}
	
}
