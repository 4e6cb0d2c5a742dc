/*
 * Adds the variables for an install run: ALGO, a number from getAlgorithmKey, and the backup HANA
 * server list once more. getAlgorithmKey returns 2 without contacting anything when no
 * installation folder is set or when SLD is selected for installation. Otherwise it reads a
 * working directory from the target machine's shell environment. It then asks
 * SLDInstallerToolHandler for the key, passing the landscape server's address and port together
 * with the site user credentials.
 */
package com.sap.businessone.installer.actions.linux.script;

import com.sap.businessone.installer.configuration.components.component.Feature;
import com.sap.businessone.installer.configuration.components.component.FeatureKey;
import com.sap.businessone.installer.configuration.components.component.attribute.Purpose;
import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.configuration.parameters.ParameterAccess;
import com.sap.businessone.installer.configuration.parameters.xml.BackupHanaServer;
import com.sap.businessone.installer.configuration.parameters.xml.BackupHanaServers;
import com.sap.businessone.installer.machine.access.shell.ShellScript;
import com.sap.businessone.installer.utils.SLDInstallerToolHandler;
import com.sap.businessone.installer.wizard.context.WizardContext;

import java.util.List;
import java.util.stream.Collectors;

public final class LinuxScriptInstallAction extends LinuxScriptAction {
    public LinuxScriptInstallAction(final String scriptPath) {
        // Passes false as the run-once flag, so the install script is not limited to one run.
        super(scriptPath, false);
    }

    @Override
    protected void setExecutionVariables(final WizardContext context, final ShellScript script, final Feature feature) {
        final ParameterAccess access = context.parameters();
        script.setVariable("ALGO", String.valueOf(getAlgorithmKey(context)));

        final BackupHanaServers servers = access.unmarshalOrNew(Parameter.BackupHanaServers, BackupHanaServers.class);
        final List<String> bckpHanaAddresses = servers.getServers().stream()
                                                     .map(BackupHanaServer::toShellData)
                                                     .collect(Collectors.toList());
        // Sets the same comma-joined list the base class already set under this name, this time
        // with a third argument of true.
        script.setVariable("BCKP_HANA_ADDRESSES", String.join(",", bckpHanaAddresses), true);
    }

    private int getAlgorithmKey(final WizardContext context) {
        final ParameterAccess parameterAccess = context.parameters();

        // Both early returns give 2 without querying the landscape server or the target machine.
        if (parameterAccess.isEmpty(Parameter.InstallationFolder)) {
            return 2;
        }

        if (FeatureKey.SLD.isSelectedFor(context.configuration(), Purpose.INSTALL)) {
            return 2;
        }

        // The working directory comes from the INSTALL_SCRIPT_TEMP_DIR environment variable of the
        // target machine's shell, not from the configuration.
        final String workingDir = context.targetMachine().accessShell().getEnv("INSTALL_SCRIPT_TEMP_DIR");
        final String serverAddress = parameterAccess.getValue(Parameter.LandscapeServerAddress, " ");
        final String serverPort = parameterAccess.getValue(Parameter.LandscapeServerPort, " ");
        final String serverAdminUser = parameterAccess.getValue(Parameter.SiteUserID, " ");
        final String serverAdminPassword = parameterAccess.getValue(Parameter.SiteUserPassword, " ");
        final String server = serverAddress + ":" + serverPort;

        return SLDInstallerToolHandler.sldGetAlgoKey(context.targetMachine(), workingDir, server, serverAdminUser, serverAdminPassword);
    }
}
