/*
 * Asks for the landscape server address in an installation wizard when BOD_SLD has a purpose,
 * using a graphic panel. Initialization proposes the local network address as the default, a
 * validator rejects an empty address, and data processing fills the landscape server port from the
 * service port, so the panel never collects a port.
 */
package com.sap.businessone.installer.wizard.step.landscape;

import com.sap.businessone.installer.configuration.components.component.FeatureKey;
import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.utils.translation.TString;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.collector.gui.swing.panel.landscape.SldHostnamePanel;
import com.sap.businessone.installer.wizard.requirement.Requirements;
import com.sap.businessone.installer.wizard.requirement.WizardRequirement;
import com.sap.businessone.installer.wizard.requirement.component.PurposeRequirement;
import com.sap.businessone.installer.wizard.step.DefaultInstallWizardStep;
import com.sap.businessone.installer.wizard.validator.configuration.ParameterValidator;

public final class SldHostnameStep extends DefaultInstallWizardStep {
	
	public SldHostnameStep(InstallWizard wizard) {
		super(wizard, "installer-step-sld-hostname");
		setRequirement(Requirements.all(
				WizardRequirement.allowing(InstallWizard.WizardPurpose.INSTALLATION),
				new PurposeRequirement(FeatureKey.BOD_SLD))
		);
		setCollector(InstallWizard.WizardMode.GRAPHIC, () -> new SldHostnamePanel(wizard));
		addValidator(ParameterValidator.expectingAnyValue(Parameter.LandscapeServerAddress, TString.exact("No SLD address was provided!")));
	}

	@Override
	protected void onInitialize() {
		// A proposal only supplies the default shown in the panel, which the user can overwrite
		// before validation.
		wizard.configuration().parameters().propose(Parameter.LandscapeServerAddress, Parameter.LocalNetworkAddress);
	}

	@Override
	protected void onProcessData() {
		// The port is not asked for; it is set from Parameter.ServicePort each time the step
		// processes its data.
		wizard.configuration().parameters().setValue(Parameter.LandscapeServerPort, Parameter.ServicePort);
	}
	
}
