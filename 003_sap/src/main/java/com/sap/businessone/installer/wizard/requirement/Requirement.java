/*
 * Single-method test of the wizard context, usable as a lambda.
 */
package com.sap.businessone.installer.wizard.requirement;

import com.sap.businessone.installer.wizard.context.WizardContext;

@FunctionalInterface
public interface Requirement {
	public boolean evaluate(WizardContext context);
}
