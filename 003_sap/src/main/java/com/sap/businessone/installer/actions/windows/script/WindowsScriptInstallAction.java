/*
 * Defines the install variant of the Windows script action: it passes false as runOnlyOnce and,
 * after the common variables, adds the service account, the landscape server protocol, address and
 * port, and the local network address. Each of these calls passes a single-space fourth argument,
 * like the certificate variables in the base class.
 */
package com.sap.businessone.installer.actions.windows.script;

import com.sap.businessone.installer.configuration.components.component.Feature;
import com.sap.businessone.installer.configuration.configurations.Configuration;
import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.machine.access.shell.ShellScript;
import com.sap.businessone.installer.wizard.context.WizardContext;

public final class WindowsScriptInstallAction extends WindowsScriptAction {

	public WindowsScriptInstallAction(String scriptPath) {
		super(scriptPath, false);
	}

	@Override
	protected void setExecutionVariables(WizardContext context, ShellScript script, Feature feature) {
		Configuration config = context.configuration();

		// These run after the base class variables, so they are the last ones set before the
		// script executes.
		script.setVariable("SERVICE_USER", config, Parameter.B1ServiceUser, " ")
		      .setVariable("SERVICE_PASSWORD", config, Parameter.B1ServiceUserPassword, " ")
		      .setVariable("LANDSCAPE_SERVER_PROTOCOL", config, Parameter.LandscapeServerProtocol, " ")
		      .setVariable("LANDSCAPE_SERVER_ADDRESS", config, Parameter.LandscapeServerAddress, " ")
		      .setVariable("LANDSCAPE_SERVER_PORT", config, Parameter.LandscapeServerPort, " ")
		      .setVariable("LOCAL_ADDRESS", config, Parameter.LocalNetworkAddress, " ");
	}

}
