/*
 * Uninstalls the action's whole MSI product from the target machine with the UNINSTALL purpose and
 * turns the exit code into the action status: 0 gives success with an info log, and any other code
 * gives a severe log and failure.
 */
package com.sap.businessone.installer.actions.windows.msi;

import com.sap.businessone.installer.configuration.components.component.MsiProduct;
import com.sap.businessone.installer.configuration.components.component.attribute.Purpose;
import com.sap.businessone.installer.machine.access.shell.ReturnValue;
import com.sap.businessone.installer.utils.MsiUtils;
import com.sap.businessone.installer.utils.logging.LoggerFactory;
import com.sap.businessone.installer.utils.logging.WizardLogger;
import com.sap.businessone.installer.wizard.context.WizardContext;

import java.util.logging.Level;

/**
 * Uninstalls an MSI-Product
 *
 */
public final class MsiUninstallAction extends MsiAction {

	private static final WizardLogger LOGGER = LoggerFactory.getLogger(MsiUninstallAction.class);

	/**
	 * @param product the MSI Product to uninstall
	 */
	public MsiUninstallAction(final MsiProduct product) {
		super(product);
	}

	@Override
	protected ActionProcessingStatus onExecute(final WizardContext context) {
		// Unlike the install and upgrade actions, no feature list is built; the product alone is
		// handed to MsiUtils.uninstall.
		ReturnValue result = MsiUtils.uninstall(context.targetMachine(), product(), Purpose.UNINSTALL);
		if (result.hasCode(0)) {
			LOGGER.log(context, Level.INFO, "UnInstallation of MSI " + productName() + " succeeded.");
			return ActionProcessingStatus.SUCCESS;
		} else {
			LOGGER.log(context, Level.SEVERE, "UnInstallation of MSI " + productName() + " failed!");
			return ActionProcessingStatus.FAIL;
		}
	}
}
