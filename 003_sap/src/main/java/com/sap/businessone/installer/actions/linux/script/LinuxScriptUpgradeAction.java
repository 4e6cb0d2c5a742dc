/*
 * Adds the variables for an upgrade run. UPGRADE_FROM and UPGRADE_TO get the feature's installed
 * and new versions. Landscape server values come from this machine when SLD is selected. It also
 * sets the old analytics install folder and whether a license feature is installed.
 */
package com.sap.businessone.installer.actions.linux.script;

import com.sap.businessone.installer.configuration.components.FeatureAccess;
import com.sap.businessone.installer.configuration.components.component.Feature;
import com.sap.businessone.installer.configuration.components.component.FeatureKey;
import com.sap.businessone.installer.configuration.configurations.Configuration;
import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.machine.access.shell.ShellScript;
import com.sap.businessone.installer.wizard.context.WizardContext;

public final class LinuxScriptUpgradeAction extends LinuxScriptAction {
    public LinuxScriptUpgradeAction(final String scriptPath, final boolean runOnlyOnce) {
        super(scriptPath, runOnlyOnce);
    }

    /**
     * The single-argument form sets the run-once flag to false.
     */
    public LinuxScriptUpgradeAction(final String scriptPath) {
        this(scriptPath, false);
    }

    @Override
    protected void setExecutionVariables(final WizardContext context, final ShellScript script, final Feature feature) {
        final Configuration configuration = context.configuration();
        final FeatureAccess features = context.features();

        script.setVariable("UPGRADE_FROM", feature.getVersionInstalled().toRPMString())
            .setVariable("UPGRADE_TO", feature.getVersionNew().toRPMString());

        // When SLD is selected, LANDSCAPE_SERVER_ADDRESS and LANDSCAPE_SERVER_PORT are set again,
        // after the base class set them from the landscape parameters. This time they come from
        // the local network address and the service port.
        if (features.isSelected(FeatureKey.SLD)) {
            script.setVariable("LANDSCAPE_SERVER_ADDRESS", configuration, Parameter.LocalNetworkAddress)
                .setVariable("LANDSCAPE_SERVER_PORT", configuration, Parameter.ServicePort, " ");
        }

        // LS_AVAILABLE is true only when a LICENSE feature is found and is installed; when find
        // yields nothing, it is false.
        final boolean licenseAvailable = features.find(FeatureKey.LICENSE).map(Feature::isInstalled).orElse(false);
        script.setVariable("INSTALLATION_FOLDER_B1A_OLD", configuration, Parameter.AnalyticsInstallFolderB1AOld, "")
                .setVariable("LS_AVAILABLE", Boolean.toString(licenseAvailable));
    }
}
