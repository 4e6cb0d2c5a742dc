/*
 * Starts the SLD agent on a Linux target by running its init script, after checking that the
 * support feature has an installation folder. Every failure is reported as an
 * OperationFailedException.
 */
package com.sap.businessone.installer.actions.linux.web;

import com.sap.businessone.installer.actions.AgentStartAction;
import com.sap.businessone.installer.configuration.components.component.FeatureKey;
import com.sap.businessone.installer.exceptions.OperationFailedException;
import com.sap.businessone.installer.machine.Machine;
import com.sap.businessone.installer.machine.access.shell.ReturnValue;
import com.sap.businessone.installer.wizard.context.WizardContext;
import com.sap.businessone.sld.model.ILandscapeExecution;

public final class LinuxAgentStartAction extends AgentStartAction {

    public LinuxAgentStartAction(ILandscapeExecution landscape) {
        super(landscape);
    }

    @Override
    protected void onStart(WizardContext wizardContext, Machine targetMachine) {
        // An empty result means the feature is not installed. Failing here with ERROR_NOT_FOUND comes
        // before trying to start a service that does not exist.
        final String installDir = targetMachine.accessSoftware().findInstallationFolder(FeatureKey.SUPPORT.getKey());
        if (installDir.isEmpty()) {
            throw new OperationFailedException(ERROR_NOT_FOUND, "Software is not installed");
        }

        // The init script is called at a fixed path, not one built from installDir, so installDir
        // only serves as the installed check.
        ReturnValue result = targetMachine.accessShell().execute("/etc/init.d/sldagent", "start");
        // A non-zero exit code becomes an OperationFailedException carrying that same code, so
        // callers see the script's own status.
        result.hasCodeOrElseThrow(0, () ->
                new OperationFailedException(result.getCode(), "Failed to start SLD Agent"));
    }
}
