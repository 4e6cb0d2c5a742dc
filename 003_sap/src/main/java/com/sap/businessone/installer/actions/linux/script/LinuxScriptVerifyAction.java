/*
 * Adds the variables for a verify run, mostly depending on which features the configuration
 * selects. HANA_AFL and USER_INSTALL_DIR are always set again straight from their parameters.
 * Backup paths and compression are added only when the backup service is selected. HANA
 * connection, site user, client path and the list of features needing the common database are
 * added when any of the service layer, XAPP or B1A common features is selected.
 */
package com.sap.businessone.installer.actions.linux.script;

import com.sap.businessone.installer.configuration.components.FeatureAccess;
import com.sap.businessone.installer.configuration.components.component.Feature;
import com.sap.businessone.installer.configuration.components.component.FeatureKey;
import com.sap.businessone.installer.configuration.configurations.Configuration;
import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.machine.access.shell.ShellScript;
import com.sap.businessone.installer.wizard.context.WizardContext;

public final class LinuxScriptVerifyAction extends LinuxScriptAction {
    public LinuxScriptVerifyAction(final String scriptPath) {
        // Passes true as the run-once flag.
        super(scriptPath, true);
    }

    @Override
    protected void setExecutionVariables(final WizardContext context, final ShellScript script, final Feature feature) {
        final Configuration configuration = context.configuration();
        // Features are read from the configuration here, whereas the upgrade action reads them
        // from context.features().
        final FeatureAccess features = configuration.features();

        // HANA_AFL here is the HanaSupportsAFL value alone, while the base class combined it with
        // script server support.
        script.setVariable("HANA_AFL", configuration, Parameter.HanaSupportsAFL);
        script.setVariable("USER_INSTALL_DIR", configuration, Parameter.InstallationFolder);

        // Compression goes under COMPRESS, not BCKP_BACKUP_COMPRESS as in the base class, and
        // BCKP_INSTALL is set to false.
        if (features.isSelected(FeatureKey.BCK_BackupService)) {
            script.setVariable("BCKP_PATH_TARGET", configuration, Parameter.BackupServicePathTarget, " ")
                .setVariable("BCKP_PATH_WORKING", configuration, Parameter.BackupServicePathWorking, " ")
                .setVariable("BCKP_PATH_LOG", configuration, Parameter.BackupServicePathLog, " ")
                .setVariable("BCKP_INSTALL", "false", " ")
                .setVariable("COMPRESS", configuration, Parameter.BackupServiceBackupCompression, " ");
        }

        if (features.isAnySelected(FeatureKey.B1_SERVICE_LAYER_COMPONENT, FeatureKey.XAPP, FeatureKey.B1A_COMMON)) {
            script.setVariable("HANA_SERVER_ADDRESS", configuration, Parameter.HanaDatabaseServer);
            script.setVariable("HANA_SERVER_PORT", configuration, Parameter.HanaDatabaseServerPort);
            script.setVariable("HANA_SERVER_USER", configuration, Parameter.HanaDatabaseUserID);
            script.setVariable("HANA_SERVER_PASSWD", configuration, Parameter.HanaDatabasePassword);
            script.setVariable("SITE_USER", configuration, Parameter.SiteUserID);
            script.setVariable("SITE_PASSWD", configuration, Parameter.SiteUserPassword);
            script.setVariable("HDB_CLIENT_PATH", configuration, Parameter.HanaClient64Path);

            // Joins the names of whichever of the three keys are selected with "; " as separator,
            // so two selected features give their two names with "; " between them.
            script.setVariable("COMMONDB_REQUIRED_BY", FeatureKey.getSeparatedNamesForSelectedKeys(configuration, "; ",
                                                                        FeatureKey.B1A_COMMON,
                                                                        FeatureKey.B1_SERVICE_LAYER_COMPONENT,
                                                                        FeatureKey.XAPP));
        }
    }
}
