/*
 * Undoes an install by removing, in one RpmUtils.remove call, the RPM of each rollback feature
 * that is currently installed. Each feature's key is used as the package name. The shell exit code
 * decides both the returned action status and the processing status written to every rollback
 * feature.
 */
package com.sap.businessone.installer.actions.linux.rpm;

import com.sap.businessone.installer.actions.RollbackAction;
import com.sap.businessone.installer.configuration.components.component.Feature;
import com.sap.businessone.installer.configuration.components.component.attribute.ProcessingStatus;
import com.sap.businessone.installer.configuration.components.component.attribute.Purpose;
import com.sap.businessone.installer.machine.access.shell.ReturnValue;
import com.sap.businessone.installer.utils.RpmUtils;
import com.sap.businessone.installer.utils.logging.LoggerFactory;
import com.sap.businessone.installer.utils.logging.WizardLogger;
import com.sap.businessone.installer.wizard.context.WizardContext;

import java.util.List;
import java.util.logging.Level;
import java.util.stream.Collectors;

public final class RpmInstallRollbackAction extends RollbackAction {
    private static final WizardLogger LOGGER = LoggerFactory.getLogger(RpmInstallRollbackAction.class);

    public RpmInstallRollbackAction() {
        super(Purpose.INSTALL_ROLLBACK);
    }

    @Override
    protected ActionProcessingStatus onExecute(WizardContext context) {
        ActionProcessingStatus actionStatus = ActionProcessingStatus.SUCCESS;

        ProcessingStatus featureStatus = ProcessingStatus.SUCCESS;
        // Features that are not currently installed are filtered out. The list may therefore be
        // empty, and it is still passed to remove.
        List<String> featuresToRemove = getFeaturesToRollback(context.configuration()).stream()
                .filter(Feature::isCurrentlyInstalled).map(Feature::getKey).collect(Collectors.toList());
        ReturnValue result = RpmUtils.remove(context.targetMachine(), featuresToRemove);
        if (!result.hasCode(0)) {
            featureStatus = ProcessingStatus.FAIL;
            actionStatus = ActionProcessingStatus.FAIL;
            LOGGER.log(context, Level.INFO, "Rollback of " + featuresToRemove.toString() + " failed.");
        }

        // The same status is written to every rollback feature, including those filtered out
        // above. A single non-zero exit code from remove therefore marks all of them FAIL.
        for (Feature feature : getFeaturesToRollback(context.configuration())) {
            feature.setProcessingStatus(featureStatus);
        }

        LOGGER.log(context, Level.FINE, "Action result status: " + actionStatus + " (" + toString() + ")");
        return actionStatus;
    }
}
