/*
 * Reverses an MSI upgrade by downgrading the rollback features that are still installed, in one
 * MsiUtils.downgrade call. The single exit code sets both the action status and the processing
 * status written onto every feature in the rollback list, so one failure marks them all as failed.
 */
package com.sap.businessone.installer.actions.windows.msi;

import com.sap.businessone.installer.actions.RollbackAction;
import com.sap.businessone.installer.configuration.components.component.Feature;
import com.sap.businessone.installer.configuration.components.component.MsiFeature;
import com.sap.businessone.installer.configuration.components.component.attribute.ProcessingStatus;
import com.sap.businessone.installer.configuration.components.component.attribute.Purpose;
import com.sap.businessone.installer.machine.access.shell.ReturnValue;
import com.sap.businessone.installer.utils.MsiUtils;
import com.sap.businessone.installer.utils.logging.LoggerFactory;
import com.sap.businessone.installer.utils.logging.WizardLogger;
import com.sap.businessone.installer.wizard.context.WizardContext;

import java.util.Set;
import java.util.logging.Level;
import java.util.stream.Collectors;

/**
 * Rolls back upgraded features.
 *
 */
public final class MsiUpgradeRollbackAction extends RollbackAction {

	private static final WizardLogger LOGGER = LoggerFactory.getLogger(MsiUpgradeRollbackAction.class);

	public MsiUpgradeRollbackAction() {
		super(Purpose.UPGRADE_ROLLBACK);
	}

	@Override
	protected ActionProcessingStatus onExecute(final WizardContext context) {
		ActionProcessingStatus actionStatus = ActionProcessingStatus.SUCCESS;
		ProcessingStatus featureStatus = ProcessingStatus.SUCCESS;
		// Only installed MsiFeature instances are downgraded; the call is made even if this set
		// ends up empty.
		Set<MsiFeature> featuresToDowngrade = getFeaturesToRollback(context.configuration()).stream()//
				.filter(Feature::isCurrentlyInstalled)//
				.filter(f -> f instanceof MsiFeature)//
				.map(f -> (MsiFeature) f)//
				.collect(Collectors.toSet());

		ReturnValue result = MsiUtils.downgrade(context.targetMachine(), featuresToDowngrade);
		if (!result.hasCode(0)) {
			featureStatus = ProcessingStatus.FAIL;
			actionStatus = ActionProcessingStatus.FAIL;
			// A failure is logged at info level with the set's toString, while success writes no
			// log.
			LOGGER.log(context, Level.INFO, "Rollback of " + featuresToDowngrade.toString() + " failed.");
		}

		// mark all features of the rollback with the overall result
		for (Feature feature : getFeaturesToRollback(context.configuration())) {
			// Iterates the full rollback list, so features skipped by the filter above also get
			// the shared status.
			feature.setProcessingStatus(featureStatus);
		}
		return actionStatus;
	}

}
