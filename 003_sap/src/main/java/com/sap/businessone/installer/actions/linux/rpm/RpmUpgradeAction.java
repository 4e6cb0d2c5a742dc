/*
 * Upgrades one RPM on the target machine by one of three paths. onExecute rejects more than one
 * feature and maps the exit code of upgrade to SUCCESS or FAIL. upgrade builds the same
 * ORIG_PATH/RPM/name-version*.rpm pattern as the install action. When useInstall matches, it
 * installs instead of upgrading. Otherwise, if rollback is enabled, it first backs up the
 * installed package through a shell function and only then calls RpmUtils.upgrade. A backup that
 * fails or finds nothing to back up aborts the upgrade with code -1.
 */
package com.sap.businessone.installer.actions.linux.rpm;

import com.sap.businessone.installer.configuration.components.component.Feature;
import com.sap.businessone.installer.configuration.components.component.FeatureKey;
import com.sap.businessone.installer.configuration.options.OptionsAccess;
import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.configuration.parameters.ParameterAccess;
import com.sap.businessone.installer.data.ZerogRegistry;
import com.sap.businessone.installer.machine.Machine;
import com.sap.businessone.installer.machine.access.shell.ReturnValue;
import com.sap.businessone.installer.machine.access.shell.ShellFunction;
import com.sap.businessone.installer.utils.RpmUtils;
import com.sap.businessone.installer.utils.logging.LoggerFactory;
import com.sap.businessone.installer.utils.logging.WizardLogger;
import com.sap.businessone.installer.wizard.context.WizardContext;

import java.util.Objects;
import java.util.Optional;
import java.util.logging.Level;
import java.util.stream.Stream;

public final class RpmUpgradeAction extends RpmAction {
    private static final WizardLogger LOGGER = LoggerFactory.getLogger(RpmInstallAction.class);

    public RpmUpgradeAction(FeatureKey key) {
        super(key.getKey());
    }

    @Override
    protected ActionProcessingStatus onExecute(WizardContext context) {
        // upgrade uses only the first feature, so more than one is rejected. An empty set makes
        // next() throw NoSuchElementException.
        if (getFeatures().size() > 1) {
            throw new IllegalStateException("Action cannot be associated with multiple Features");
        }
        LOGGER.log(context, Level.INFO, "Executing action: upgrade of RPM " + getRpmName());

        ReturnValue result = upgrade(context, getFeatures().iterator().next());

        if (!result.hasCode(0)) {
            LOGGER.log(context, Level.SEVERE, "Upgrade of RPM " + getRpmName() + " failed!");
            LOGGER.log(context, Level.FINE, "Action result status: " + ActionProcessingStatus.FAIL + " (" + getRpmName() + " RPM upgrade)");
            return ActionProcessingStatus.FAIL;
        } else {
            LOGGER.log(context, Level.INFO, "Upgrade of RPM " + getRpmName() + " succeeded.");
            LOGGER.log(context, Level.FINE, "Action result status: " + ActionProcessingStatus.SUCCESS + " (" + getRpmName() + " RPM upgrade)");
            return ActionProcessingStatus.SUCCESS;
        }
    }
    

    private ReturnValue upgrade(WizardContext context, Feature feature) {
        ParameterAccess parameters = context.parameters();
        String origPath = context.targetMachine().accessShell().getEnv("ORIG_PATH");
        String filePattern = String.format("%s/RPM/%s-%s*.rpm", origPath,
                getRpmName(), feature.getVersionNew().toRPMString());

        // if upgrade should be performed via install
        String prefix = parameters.getValue(Parameter.InstallationFolder);
        // This path skips the backup step even when rollback is enabled.
        if (useInstall()) {
            return RpmUtils.install(context.targetMachine(), filePattern, prefix);
        }

        if (context.options().is(OptionsAccess.RollbackOption.ENABLED)) {
            // Nulls are dropped and the current key is tried before the former key. The first key
            // that RpmUtils.info answers with code 0 is backed up. Example: for a feature whose
            // key changed from old to new, with only old installed, old is backed up.
            Optional<ReturnValue> backupResult = Stream.of(feature.getKey(), feature.getFormerFeatureKey())
                    .filter(Objects::nonNull)
                    .filter(key -> RpmUtils.info(context.targetMachine(), key).hasCode(0))
                    .findFirst()
                    .map(key -> createRpmBackups(context.targetMachine(), key, prefix))
                    .filter(result -> result.hasCode(0));
            // The Optional is empty when no key was found installed or the backup returned a
            // non-zero code. Returning -1 then makes onExecute report FAIL without attempting the
            // upgrade.
            if (!backupResult.isPresent()) {
                return ReturnValue.create(-1);
            }
        }
        return RpmUtils.upgrade(context.targetMachine(), filePattern, prefix);

    }

    // check if the upgrade should be made via install
    private boolean useInstall() {
        // Each check needs both the registry detection flag and the matching substring in the RPM
        // name; either match alone is enough to switch to install.
        boolean installAnalytics = ZerogRegistry.isB1ADetected() && getRpmName().contains("B1Analytics");
        boolean installServerTools = ZerogRegistry.isServerToolsDetected() && getRpmName().contains("B1ServerTools");
        return installAnalytics || installServerTools;
    }

    // create backup of current installed RPM
    private ReturnValue createRpmBackups(Machine machine, String rpmName, String rpmPrefix) {
        // Runs create_rpm_backup from the general utils script with the package name and the
        // install prefix as arguments. The caller checks the resulting ReturnValue for code 0.
        ShellFunction function = new ShellFunction("/ServerToolsUtils_generalutils.sh", "create_rpm_backup");
        return machine.accessShell().execute(function, rpmName, rpmPrefix);
    }

}
