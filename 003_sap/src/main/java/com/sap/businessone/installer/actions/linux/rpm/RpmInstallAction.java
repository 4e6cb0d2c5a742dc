/*
 * Installs one RPM package on the target machine as a single wizard action. onExecute allows at
 * most one attached feature and hands it to install. install builds a file pattern from the target
 * shell's ORIG_PATH environment variable, the RPM name and the feature's new version in RPM form.
 * It then calls RpmUtils.install with that pattern and the InstallationFolder parameter. Exit code
 * 0 becomes SUCCESS and any other code becomes FAIL, each logged at INFO or SEVERE and then as a
 * FINE status line.
 */
package com.sap.businessone.installer.actions.linux.rpm;

import com.sap.businessone.installer.configuration.components.component.Feature;
import com.sap.businessone.installer.configuration.components.component.FeatureKey;
import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.configuration.parameters.ParameterAccess;
import com.sap.businessone.installer.machine.access.shell.ReturnValue;
import com.sap.businessone.installer.utils.RpmUtils;
import com.sap.businessone.installer.utils.logging.LoggerFactory;
import com.sap.businessone.installer.utils.logging.WizardLogger;
import com.sap.businessone.installer.wizard.context.WizardContext;

import java.util.logging.Level;

public class RpmInstallAction extends RpmAction {
    private static final WizardLogger LOGGER = LoggerFactory.getLogger(RpmInstallAction.class);

    public RpmInstallAction(FeatureKey key) {
        super(key.getKey());
    }

    @Override
    protected final ActionProcessingStatus onExecute(WizardContext context) {
        // More than one feature is rejected because only the first is used below. With an empty
        // feature set, iterator().next() throws NoSuchElementException instead.
        if (getFeatures().size() > 1) {
            throw new IllegalStateException("Action cannot be associated with multiple Features");
        }
        LOGGER.log(context, Level.INFO, "Executing action: Installation of RPM " + getRpmName());

        ReturnValue result = install(context, getFeatures().iterator().next());

        if (!result.hasCode(0)) {
            LOGGER.log(context, Level.SEVERE, "Installation of RPM " + getRpmName() + " failed!");
            LOGGER.log(context, Level.FINE, "Action result status: " + ActionProcessingStatus.FAIL + " (" + getRpmName() + " RPM install)");
            return ActionProcessingStatus.FAIL;
        } else {
            LOGGER.log(context, Level.INFO, "Installation of RPM of " + getRpmName() + " succeeded.");
            LOGGER.log(context, Level.FINE, "Action result status: " + ActionProcessingStatus.SUCCESS + " (" + getRpmName() + " RPM install)");
            return ActionProcessingStatus.SUCCESS;
        }
    }

    private ReturnValue install(WizardContext context, Feature feature) {
        ParameterAccess parameters = context.parameters();
        String origPath = context.targetMachine().accessShell().getEnv("ORIG_PATH");
        // Example: ORIG_PATH /inst, RPM name foo and RPM version string 1.0-2 give
        // /inst/RPM/foo-1.0-2*.rpm. The trailing wildcard matches any suffix after the version.
        String filePattern = String.format("%s/RPM/%s-%s*.rpm", origPath,
                getRpmName(), feature.getVersionNew().toRPMString());
        // The InstallationFolder parameter is passed as the install prefix.
        return RpmUtils.install(context.targetMachine(),
                filePattern,
                parameters.getValue(Parameter.InstallationFolder));
    }
}
