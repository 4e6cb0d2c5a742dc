/*
 * Restarts the target Windows machine when a pending reboot is detected; the constructor registers
 * a ParameterRequirement on BootstrapRestartRemoteMachine with the value "true". onExecute always
 * returns SUCCESS, and a failed restart is only logged as severe.
 */
package com.sap.businessone.installer.actions.windows.web;

import com.sap.businessone.installer.actions.AbstractAction;
import com.sap.businessone.installer.actions.AbstractInstallerAction;
import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.machine.access.shell.ReturnValue;
import com.sap.businessone.installer.machine.access.shell.ShellAccess;
import com.sap.businessone.installer.machine.access.shell.ShellFunction;
import com.sap.businessone.installer.utils.logging.LoggerFactory;
import com.sap.businessone.installer.utils.logging.WizardLogger;
import com.sap.businessone.installer.wizard.context.WizardContext;
import com.sap.businessone.installer.wizard.requirement.ParameterRequirement;

public final class WindowsRebootAction extends AbstractInstallerAction {

	private final static WizardLogger LOGGER = LoggerFactory.getLogger(WindowsRebootAction.class);

	public WindowsRebootAction() {
		addRequirement(ParameterRequirement.allowingValue(Parameter.BootstrapRestartRemoteMachine, String.valueOf(true)));
	}
	
	@Override
	protected AbstractAction.ActionProcessingStatus onExecute(WizardContext context) {

		ShellAccess shell = context.targetMachine().accessShell();

		if (isRebootRequired(shell)) {
			if (!reboot(shell)) {
				LOGGER.severe(context, "Unable to restart machine");
			}
		}

		return AbstractAction.ActionProcessingStatus.SUCCESS;
	}

	private boolean isRebootRequired(ShellAccess shell) {

		// A reboot counts as pending only when Check-PendingReboot from WizardChecks_system.ps1
		// exits with 0 and its output contains the case-sensitive text True; any other exit code
		// means no reboot.
		ShellFunction function = new ShellFunction("\\WizardChecks_system.ps1",
												   "Check-PendingReboot");

		ReturnValue result = shell.execute(function);
		return result.hasCode(0) && result.getOutput().contains("True");
	}

	private boolean reboot(ShellAccess shell) {
		
		// shutdown /r requests a restart; only exit code 0 counts as success.
		ReturnValue result = shell.execute("shutdown", "/r");

		return result.hasCode(0);
	}
}
