/*
 * A step base class with empty bodies for all four lifecycle hooks. Subclasses override only the
 * hooks they need, and StepBuilder uses an anonymous subclass as a bare step.
 */
package com.sap.businessone.installer.wizard.step;

import com.sap.businessone.installer.wizard.InstallWizard;

public abstract class DefaultInstallWizardStep extends InstallWizardStep {

	public DefaultInstallWizardStep(InstallWizard wizard, String stepID) {
		super(wizard,stepID);
	}
	

	@Override
	protected void onPreInitialize() {
		// nothing to initialize by default
	}
	@Override
	protected void onInitialize() {
		// do nothing
	}

	@Override
	protected void onProcessData() {
		// do nothing		
	}
	@Override
	protected void afterValidate() {
	}
}
