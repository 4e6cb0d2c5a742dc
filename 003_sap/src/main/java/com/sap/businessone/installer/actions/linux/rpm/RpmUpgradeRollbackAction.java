/*
 * Rolls back RPM upgrades in one shell call unless the rollback option is disabled. It first runs
 * remove_unnecessary_spec for each selected feature that lacks the UPGRADE_ROLLBACK purpose. It
 * then pairs the current and former keys of selected features whose keys differ, and passes them
 * to rollback_rpm as two comma-joined lists. Only a zero exit code marks the rollback features
 * SUCCESS. Otherwise the action returns FAIL and leaves feature statuses unchanged.
 */
package com.sap.businessone.installer.actions.linux.rpm;

import com.sap.businessone.installer.actions.RollbackAction;
import com.sap.businessone.installer.configuration.components.component.Feature;
import com.sap.businessone.installer.configuration.components.component.attribute.ProcessingStatus;
import com.sap.businessone.installer.configuration.components.component.attribute.Purpose;
import com.sap.businessone.installer.configuration.options.OptionsAccess;
import com.sap.businessone.installer.machine.access.shell.ReturnValue;
import com.sap.businessone.installer.machine.access.shell.ShellFunction;
import com.sap.businessone.installer.utils.logging.LoggerFactory;
import com.sap.businessone.installer.utils.logging.WizardLogger;
import com.sap.businessone.installer.wizard.context.WizardContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.stream.Collectors;

public final class RpmUpgradeRollbackAction extends RollbackAction {
    private static final WizardLogger LOGGER = LoggerFactory.getLogger(RpmUpgradeRollbackAction.class);

    public RpmUpgradeRollbackAction() {
        super(Purpose.UPGRADE_ROLLBACK);
    }

    @Override
    protected ActionProcessingStatus onExecute(WizardContext context) {
        // The upgrade action only takes backups when rollback is enabled, so with it disabled
        // there is nothing to restore and success is reported.
        if (context.options().is(OptionsAccess.RollbackOption.DISABLED)) {
            return ActionProcessingStatus.SUCCESS;
        }
        ActionProcessingStatus actionStatus = ActionProcessingStatus.SUCCESS;
        // remove unnecessary specs of all selected features that are not purposed for rollback
        List<Feature> selectedFeatures = context.features().getSelectedFeatures();
        List<Feature> rollbackNotFeatures = selectedFeatures.stream()
                .filter(feature -> !feature.hasPurpose(Purpose.UPGRADE_ROLLBACK))
                .collect(Collectors.toList());
        for (Feature f : rollbackNotFeatures) {
            // The exit code of each call is ignored, so a failure here never changes the action
            // status.
            ShellFunction function = new ShellFunction("/ServerToolsUtils_generalutils.sh", "remove_unnecessary_spec");
            context.targetMachine().accessShell().execute(function, f.getKey());
        }

        // collect current and former keys of selected features whose key differs from the former one
        List<String> keysCurrent = new ArrayList<>();
        List<String> keysOld = new ArrayList<>();
        // Features with a null key or former key, or with equal keys, are skipped, and the two
        // lists stay aligned by position. Example: key pairs new1/old1 and new2/old2 yield
        // "new1,new2" and "old1,old2".
        context.features().getSelectedFeatures()
                .stream()
                .map(feature -> Arrays.asList(feature.getKey(), feature.getFormerFeatureKey()))
                .filter(data -> data.stream().allMatch(Objects::nonNull))
                .filter(data -> !data.get(0).equals(data.get(1)))
                .forEach(data -> {
                    keysCurrent.add(data.get(0));
                    keysOld.add(data.get(1));
                });

        // roll back all collected rpms in one call
        ShellFunction rollbackRpm = new ShellFunction("/ServerToolsUtils_generalutils.sh", "rollback_rpm");
        // The call is made even when no pair was collected, in which case two empty strings are
        // passed.
        ReturnValue result = context.targetMachine().accessShell()
                .execute(rollbackRpm, String.join(",", keysCurrent), String.join(",", keysOld));
        if (result.hasCode(0)) {
            // rollback succeeded - update process status of all features accordingly
            for (Feature feature : getFeaturesToRollback(context.configuration())) {
                feature.setProcessingStatus(ProcessingStatus.SUCCESS);
            }
        } else {
            LOGGER.log(context, Level.SEVERE, "Rollback failed!");
            actionStatus = ActionProcessingStatus.FAIL;
        }

        LOGGER.log(context, Level.FINE, "Action result status: " + actionStatus + " (" + toString() + ")");
        return actionStatus;
    }
}
