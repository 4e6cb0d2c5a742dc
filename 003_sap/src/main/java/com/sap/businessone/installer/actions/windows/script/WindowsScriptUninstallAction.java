/*
 * Defines the uninstall variant of the Windows script action, which adds no variables beyond the
 * common set; runOnlyOnce is chosen by the caller or defaults to false.
 */
package com.sap.businessone.installer.actions.windows.script;

import com.sap.businessone.installer.configuration.components.component.Feature;
import com.sap.businessone.installer.machine.access.shell.ShellScript;
import com.sap.businessone.installer.wizard.context.WizardContext;

public final class WindowsScriptUninstallAction extends WindowsScriptAction {

	public WindowsScriptUninstallAction(String scriptPath, boolean runOnlyOnce) {
		super(scriptPath, runOnlyOnce);
	}

	/**
	 * Defaults runOnlyOnce to false through the two-argument constructor.
	 */
	public WindowsScriptUninstallAction(String scriptPath) {
		this(scriptPath, false);
	}

	@Override
	protected void setExecutionVariables(WizardContext context, ShellScript script, Feature feature) {
	}

}
