/*
 * Configures a Windows script action that passes true as runOnlyOnce and adds no variables beyond
 * the common set from WindowsScriptAction.
 */
package com.sap.businessone.installer.actions.windows.script;

import com.sap.businessone.installer.configuration.components.component.Feature;
import com.sap.businessone.installer.machine.access.shell.ShellScript;
import com.sap.businessone.installer.wizard.context.WizardContext;

public final class WindowsScriptConfigureAction extends WindowsScriptAction {

	public WindowsScriptConfigureAction(String scriptPath) {
		super(scriptPath, true);
	}

	/**
	 * Left empty, so only the base class variables reach the script.
	 */
	@Override
	protected void setExecutionVariables(WizardContext context, ShellScript script, Feature feature) {
	}

}
