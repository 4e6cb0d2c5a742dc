/*
 * Removes one RPM from the target machine through RpmUtils.remove, using the name held by the
 * action. Exit code 0 maps to SUCCESS and any other code to FAIL, each with matching log lines.
 */
package com.sap.businessone.installer.actions.linux.rpm;

import com.sap.businessone.installer.configuration.components.component.FeatureKey;
import com.sap.businessone.installer.machine.access.shell.ReturnValue;
import com.sap.businessone.installer.utils.RpmUtils;
import com.sap.businessone.installer.utils.logging.LoggerFactory;
import com.sap.businessone.installer.utils.logging.WizardLogger;
import com.sap.businessone.installer.wizard.context.WizardContext;

import java.util.logging.Level;

public final class RpmUninstallAction extends RpmAction {
    private static final WizardLogger LOGGER = LoggerFactory.getLogger(RpmUninstallAction.class);

    public RpmUninstallAction(FeatureKey key) {
        // Only the key string is handed to RpmAction; onExecute never looks at the attached
        // features.
        super(key.getKey());
    }

    @Override
    protected ActionProcessingStatus onExecute(WizardContext context) {
        LOGGER.log(context, Level.INFO, "Executing action: Uninstallation of RPM " + getRpmName());

        // Unlike install and upgrade, no version or file pattern is built; the package is
        // addressed by name alone.
        ReturnValue result = RpmUtils.remove(context.targetMachine(), getRpmName());

        if (!result.hasCode(0)) {
            LOGGER.log(context, Level.SEVERE, "Uninstallation of RPM " + getRpmName() + " failed!");
            LOGGER.log(context, Level.FINE, "Action result status: " + ActionProcessingStatus.FAIL + " (" + getRpmName() + " RPM uninstall)");
            return ActionProcessingStatus.FAIL;
        } else {
            LOGGER.log(context, Level.INFO, "Uninstallation of RPM " + getRpmName() + " succeeded.");
            LOGGER.log(context, Level.FINE, "Action result status: " + ActionProcessingStatus.SUCCESS + " (" + getRpmName() + " RPM uninstall)");
            return ActionProcessingStatus.SUCCESS;
        }
    }
}
