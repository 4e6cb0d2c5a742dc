/*
 * Removes the server tools and B1A entries that ZerogRegistry detects, each only when present, and
 * always reports SUCCESS. The nested requirement holds when at least one of the two is detected,
 * matching the checks in onExecute.
 */
package com.sap.businessone.installer.actions.linux;

import com.sap.businessone.installer.actions.AbstractInstallerAction;
import com.sap.businessone.installer.data.ZerogRegistry;
import com.sap.businessone.installer.utils.logging.LoggerFactory;
import com.sap.businessone.installer.utils.logging.WizardLogger;
import com.sap.businessone.installer.wizard.context.WizardContext;
import com.sap.businessone.installer.wizard.requirement.Requirement;

import java.util.logging.Level;

public final class RemoveZerogAction extends AbstractInstallerAction {

    private static final WizardLogger LOGGER = LoggerFactory.getLogger(RemoveZerogAction.class);

    public RemoveZerogAction() {
        // The registered requirement checks the same two detections that onExecute acts on.
        addRequirement(new ZerogRemovalRequirement());
    }

    @Override
    protected ActionProcessingStatus onExecute(WizardContext context) {
        if (ZerogRegistry.isServerToolsDetected()) {
            ZerogRegistry.removeB1ServerTools(context);
        }

        if (ZerogRegistry.isB1ADetected()) {
            ZerogRegistry.removeB1A(context);
        }

        // Removal results are not inspected, so SUCCESS is returned whenever the removal calls
        // complete without throwing.
        LOGGER.log(context, Level.FINE, "Action result status: " + ActionProcessingStatus.SUCCESS + " (" + this + ")");
        return ActionProcessingStatus.SUCCESS;
    }

    @Override
    public String toString() {
        return "RemoveZerogAction";
    }

    static class ZerogRemovalRequirement implements Requirement {
        @Override
        public boolean evaluate(WizardContext context) {
            // True if either entry is detected, and false only when neither is.
            return ZerogRegistry.isServerToolsDetected() || ZerogRegistry.isB1ADetected();
        }
    }
}
