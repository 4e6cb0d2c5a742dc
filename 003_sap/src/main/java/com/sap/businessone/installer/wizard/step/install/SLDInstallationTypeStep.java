/*
 * Step that decides whether the install creates a new landscape (SLD) or connects to an existing
 * one. It applies to SLD installs, and to SLD upgrades whose landscape installation type is still
 * empty. onPreInitialize proposes a default type from the feature selection. onProcessData
 * proposes the landscape server address and port when "create" is chosen. Validators demand a
 * value and reject "create" in one license setup.
 */
package com.sap.businessone.installer.wizard.step.install;

import com.sap.businessone.installer.configuration.components.FeatureAccess;
import com.sap.businessone.installer.configuration.components.component.Feature;
import com.sap.businessone.installer.configuration.components.component.FeatureKey;
import com.sap.businessone.installer.configuration.components.component.attribute.Purpose;
import com.sap.businessone.installer.configuration.components.component.attribute.Selection;
import com.sap.businessone.installer.configuration.components.component.version.FeatureVersion;
import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.configuration.parameters.ParameterAccess;
import com.sap.businessone.installer.exceptions.ValidationException;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.collector.gui.swing.panel.SLDInstallationTypePanel;
import com.sap.businessone.installer.wizard.context.WizardContext;
import com.sap.businessone.installer.wizard.requirement.ParameterRequirement;
import com.sap.businessone.installer.wizard.requirement.Requirements;
import com.sap.businessone.installer.wizard.requirement.WizardRequirement;
import com.sap.businessone.installer.wizard.requirement.component.PurposeRequirement;
import com.sap.businessone.installer.wizard.requirement.component.SelectionRequirement;
import com.sap.businessone.installer.wizard.step.DefaultInstallWizardStep;
import com.sap.businessone.installer.wizard.validator.DefaultValidator;
import com.sap.businessone.installer.wizard.validator.configuration.ParameterValidator;

public final class SLDInstallationTypeStep extends DefaultInstallWizardStep {

	// -------------------------------------------------------------------------------
	// Constructor
	
	public SLDInstallationTypeStep(final InstallWizard wizard) {
		super(wizard, "installer-step-landscape-installation-type");

		// The upgrade branch requires an empty LandscapeInstallationType. An upgrade that already
		// carries a type skips the step, while a fresh SLD install always shows it.
		setRequirement(Requirements.all(
			WizardRequirement.allowing(InstallWizard.WizardPurpose.INSTALLATION),
			Requirements.any(
				new PurposeRequirement(FeatureKey.SLD).allowing(Purpose.INSTALL),
				Requirements.all(
					new PurposeRequirement(FeatureKey.SLD).allowing(Purpose.UPGRADE),
					ParameterRequirement.allowingAnyEmpty(Parameter.LandscapeInstallationType)
				)
			)
		));

		setCollector(InstallWizard.WizardMode.GRAPHIC, () -> new SLDInstallationTypePanel(wizard));

		addValidator(ParameterValidator.expectingAnyValue(Parameter.LandscapeInstallationType, Translation.of("SLDInstallationTypePanel.check.empty")));
		addValidator(new SLDCreateValidator());
	}

	@Override
	protected void onPreInitialize() {
		final ParameterAccess parameters = wizard.configuration().parameters();
		final FeatureAccess features = wizard.configuration().features();

		if (features.hasPurpose(FeatureKey.SLD, Purpose.INSTALL)) {
			// "connect" is the default only when LICENSE is selected and has purpose NOTHING, so
			// no license component is being changed. Otherwise the default is "create".
			final String defaultType = features.isSelected(FeatureKey.LICENSE) && features.hasPurpose(FeatureKey.LICENSE, Purpose.NOTHING) ? "connect" : "create";
			parameters.propose(Parameter.LandscapeInstallationType, defaultType);
		} else if (features.hasPurpose(FeatureKey.SLD, Purpose.UPGRADE) && parameters.isEmpty(Parameter.LandscapeInstallationType)) {
			// On upgrade, an unknown SLD version falls back to FeatureVersion.EMPTY. Only versions
			// below V920_HA get "create" proposed; newer ones keep the type empty, so the user
			// must choose and the empty-value validator enforces it.
			final FeatureVersion sldVersion = features.find(FeatureKey.SLD).map(Feature::getVersionInstalled).orElse(FeatureVersion.EMPTY);
			if (sldVersion.compareTo(FeatureVersion.V920_HA) < 0) {
				parameters.propose(Parameter.LandscapeInstallationType, "create");
			}
		} else {
			parameters.propose(Parameter.LandscapeInstallationType, "connect");
		}
	}

	@Override
	protected void onProcessData() {
		final ParameterAccess parameters = wizard.configuration().parameters();
		// With "create", this machine becomes the landscape server, so its own network address and
		// service port are proposed.
		if (parameters.compare(Parameter.LandscapeInstallationType, "create")) {
			parameters.propose(Parameter.LandscapeServerAddress, Parameter.LocalNetworkAddress);
			parameters.propose(Parameter.LandscapeServerPort, Parameter.ServicePort);
		}
	}

	// -------------------------------------------------------------------------------

	static final class SLDCreateValidator extends DefaultValidator {

		/**
		 * Active only when all three hold: LICENSE has purpose NOTHING, LICENSE selection is FULL,
		 * and the type is "create".
		 */
		SLDCreateValidator() {
			addRequirement(new PurposeRequirement(FeatureKey.LICENSE).allowing(Purpose.NOTHING));
			addRequirement(new SelectionRequirement(FeatureKey.LICENSE).allowing(Selection.FULL));
			addRequirement(ParameterRequirement.allowingValue(Parameter.LandscapeInstallationType, "create"));
		}

		@Override
		protected void onValidate(final WizardContext context) throws ValidationException {
			// It always throws. Whenever the requirements match, the translated warning is raised
			// as a ValidationException, without any further check.
			throw new ValidationException(Translation.getString("validation.sld.installationType.create.warning"));
		}
	}
	
}
