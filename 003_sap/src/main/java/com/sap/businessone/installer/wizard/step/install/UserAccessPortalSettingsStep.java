package com.sap.businessone.installer.wizard.step.install;

import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.collector.gui.swing.panel.UserAccessPortalSettingsPanel;
import com.sap.businessone.installer.wizard.requirement.WizardRequirement;
import com.sap.businessone.installer.wizard.step.DefaultInstallWizardStep;
import com.sap.businessone.installer.wizard.validator.configuration.ParameterValidator;

/**
 * Collects the public URL of the cloud user access portal; installation runs only.
 */
public final class UserAccessPortalSettingsStep extends DefaultInstallWizardStep {

	// -------------------------------------------------------------------------------
	// Constructor
	
	public UserAccessPortalSettingsStep(final InstallWizard wizard) {
		super(wizard, "installer-step-cloud-uap-settings");
		setRequirement(WizardRequirement.allowing(InstallWizard.WizardPurpose.INSTALLATION));

		// Graphic collector
		setCollector(InstallWizard.WizardMode.GRAPHIC, () -> new UserAccessPortalSettingsPanel(wizard));

		// Validators
		addValidator(ParameterValidator.expectingAnyValue(Parameter.CloudUapPublicUrl, Translation.of("validation.cloud.uap.url.public.empty")));
		addValidator(ParameterValidator.expectingMatch(Parameter.CloudUapPublicUrl, "^((https|http)?://).+", Translation.of("validation.cloud.uap.url.public.notvalid")));
	}

}
