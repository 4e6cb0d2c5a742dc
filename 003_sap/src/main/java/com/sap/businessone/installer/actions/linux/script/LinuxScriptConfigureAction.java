/*
 * Adds the variables for a configure run. The backup HANA server list is rebuilt from the
 * parameter's original value under a name ending in _OLD, and B1_VERSION is set from the installed
 * version.
 */
package com.sap.businessone.installer.actions.linux.script;

import com.sap.businessone.installer.configuration.components.component.Feature;
import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.configuration.parameters.ParameterAccess;
import com.sap.businessone.installer.configuration.parameters.xml.BackupHanaServer;
import com.sap.businessone.installer.configuration.parameters.xml.BackupHanaServers;
import com.sap.businessone.installer.machine.access.shell.ShellScript;
import com.sap.businessone.installer.utils.InstallerUtils;
import com.sap.businessone.installer.wizard.context.WizardContext;

import java.util.List;
import java.util.stream.Collectors;

public final class LinuxScriptConfigureAction extends LinuxScriptAction {
    public LinuxScriptConfigureAction(final String scriptPath) {
        // Passes true as the run-once flag.
        super(scriptPath, true);
    }

    /**
     * Suffix appended to BCKP_HANA_ADDRESSES to give BCKP_HANA_ADDRESSES_OLD. The script receives
     * both the original list and the current one set by the base class.
     */
    private static final String IDENTIFIER_OLD = "_OLD";

    @Override
    protected void setExecutionVariables(final WizardContext context, final ShellScript script, final Feature feature) {
        final ParameterAccess access = context.parameters();

        final String original = access.getOriginalValue(Parameter.BackupHanaServers);
        // The original text is unmarshalled through InstallerUtils rather than ParameterAccess,
        // then converted and comma-joined the same way as the current list.
        final BackupHanaServers serversOld = InstallerUtils.unmarshalOrNew(BackupHanaServers.class, original);
        final List<String> bckpHanaAddressesOld = serversOld.getServers().stream()
                .map(BackupHanaServer::toShellData)
                .collect(Collectors.toList());
        script.setVariable("BCKP_HANA_ADDRESSES" + IDENTIFIER_OLD, String.join(",", bckpHanaAddressesOld));

        // Runs after the base class set B1_VERSION from the new version; this call uses the
        // installed version instead.
        script.setVariable("B1_VERSION", feature.getVersionInstalled().toRPMString());
    }
}
