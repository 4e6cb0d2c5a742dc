/*
 * Package-private base for Machine implementations; it stores the owning InstallWizard and returns
 * it from a final getWizard that subclasses cannot override.
 */
package com.sap.businessone.installer.machine;

import com.sap.businessone.installer.wizard.InstallWizard;

abstract class AbstractMachine implements Machine
{
	private final InstallWizard wizard;

	AbstractMachine(final InstallWizard wizard)
	{
		this.wizard = wizard;
	}

	@Override
	public final InstallWizard getWizard()
	{
		return this.wizard;
	}
}
