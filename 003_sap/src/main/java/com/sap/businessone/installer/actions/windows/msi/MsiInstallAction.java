/*
 * Installs the action's MSI product on the target machine with only the features meant for
 * installation, and maps the installer's exit code to the action status. Code 0 counts as success;
 * any other code is logged as severe and fails the action.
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

public final class MsiInstallAction extends MsiAction {

	private static final WizardLogger LOGGER = LoggerFactory.getLogger(MsiInstallAction.class);

	/**
	 * @param product the MSI Product to install
	 */
	public MsiInstallAction(final MsiProduct product) {
		super(product);
	}

	@Override
	protected ActionProcessingStatus onExecute(final WizardContext context) {
		// Keeps only MsiFeature instances that carry the INSTALL purpose and joins their keys with
		// commas; features keyed A and B give "A,B", in the order getFeatures() yields them.
		String featuresString = getFeatures().stream()//
				.filter(f -> f instanceof MsiFeature)//
				.filter(f -> f.hasPurpose(Purpose.INSTALL))//
				.map(Feature::getKey)//
				.collect(Collectors.joining(","));

		LOGGER.log(context, Level.INFO, "Executing action: Installation of MSI " + productName());
		// The product and the comma list go to MsiUtils.install together, and its return value
		// alone decides the outcome.
		ReturnValue result = MsiUtils.install(context.targetMachine(), product(), featuresString);
		if (result.hasCode(0)) {
			LOGGER.log(context, Level.INFO, "Installation of MSI " + productName() + " succeeded.");
			return ActionProcessingStatus.SUCCESS;
		} else {
			LOGGER.log(context, Level.SEVERE, "Installation of MSI " + productName() + " failed!");
			return ActionProcessingStatus.FAIL;
		}
	}

}
