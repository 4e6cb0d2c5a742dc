/*
 * Upgrades the action's MSI product on the target machine, limited to the MSI features meant for
 * upgrade. When the product names a legacy uninstaller, that command runs first and a fresh
 * install follows only if it exits with 0; otherwise MsiUtils.upgrade does the work. The last exit
 * code obtained decides success or failure.
 */
package com.sap.businessone.installer.actions.windows.msi;

import com.sap.businessone.installer.configuration.components.component.Feature;
import com.sap.businessone.installer.configuration.components.component.MsiFeature;
import com.sap.businessone.installer.configuration.components.component.MsiProduct;
import com.sap.businessone.installer.configuration.components.component.attribute.Purpose;
import com.sap.businessone.installer.machine.access.shell.ReturnValue;
import com.sap.businessone.installer.utils.MsiUtils;
import com.sap.businessone.installer.utils.logging.LoggerFactory;
import com.sap.businessone.installer.utils.logging.WizardLogger;
import com.sap.businessone.installer.wizard.context.WizardContext;

import java.util.logging.Level;
import java.util.stream.Collectors;

public final class MsiUpgradeAction extends MsiAction {

	private static final WizardLogger LOGGER = LoggerFactory.getLogger(MsiUpgradeAction.class);

	/**
	 * @param product the MSI Product to upgrade
	 */
	public MsiUpgradeAction(final MsiProduct product) {
		super(product);
	}

	@Override
	protected ActionProcessingStatus onExecute(final WizardContext context) {
		// Same filtering as installation but on the UPGRADE purpose; matching keys are
		// comma-joined, for example "A,B".
		String featuresString = getFeatures().stream()//
				.filter(f -> f instanceof MsiFeature)//
				.filter(f -> f.hasPurpose(Purpose.UPGRADE))//
				.map(Feature::getKey)//
				.collect(Collectors.joining(","));

		String[] legacyUninstaller = product().getLegacyUninstaller();
		// Both branches assign this before it is checked, so the null start value never reaches
		// hasCode.
		ReturnValue result = null;
		if (legacyUninstaller == null) {
			result = MsiUtils.upgrade(context.targetMachine(), product(), featuresString);
		} else {
			// Legacy products might force us to uninstall and reinstall
			result = context.targetMachine().accessShell().execute(legacyUninstaller);
			// If the legacy uninstaller returns a non-zero code, the install is skipped and that
			// code makes the action fail.
			if (result.hasCode(0)) {
				result = MsiUtils.install(context.targetMachine(), product(), featuresString);
			}
		}

		if (result.hasCode(0)) {
			LOGGER.log(context, Level.INFO, "Upgrade of MSI " + productName() + " succeeded.");
			return ActionProcessingStatus.SUCCESS;
		} else {
			LOGGER.log(context, Level.SEVERE, "Upgrade of MSI " + productName() + " failed!");
			return ActionProcessingStatus.FAIL;
		}
	}

}
