/*
 * Step for configuring the server shared folder during installation. It needs the SERVER_SHARE and
 * SLD purpose requirement and an "op" landscape server type. onPreInitialize proposes a generated
 * technical user password. onInitialize proposes defaults of no folder overwrite and "none" for
 * Samba autostart. A shell-script validator checks the chosen autostart setting.
 */
package com.sap.businessone.installer.wizard.step.install;

import com.sap.businessone.installer.configuration.components.component.FeatureKey;
import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.machine.access.shell.ShellFunction;
import com.sap.businessone.installer.utils.InstallerUtils;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.collector.gui.swing.panel.SharedFolderPanel;
import com.sap.businessone.installer.wizard.context.WizardContext;
import com.sap.businessone.installer.wizard.requirement.ParameterRequirement;
import com.sap.businessone.installer.wizard.requirement.Requirements;
import com.sap.businessone.installer.wizard.requirement.WizardRequirement;
import com.sap.businessone.installer.wizard.requirement.component.PurposeRequirement;
import com.sap.businessone.installer.wizard.step.DefaultInstallWizardStep;
import com.sap.businessone.installer.wizard.validator.system.ScriptFunctionValidator;

public final class SharedFolderConfigurationStep extends DefaultInstallWizardStep {

	// -------------------------------------------------------------------------------
	// Constructor
	
	public SharedFolderConfigurationStep(final InstallWizard wizard) {
		super(wizard, "installer-step-b1s-shared-folder-configuration");

		// Each condition must hold. A LandscapeServerType other than "op" hides the step even
		// during an installation.
		setRequirement(
			Requirements.all(
				WizardRequirement.allowing(InstallWizard.WizardPurpose.INSTALLATION),
				new PurposeRequirement(FeatureKey.SERVER_SHARE, FeatureKey.SLD),
				ParameterRequirement.allowingValue(Parameter.LandscapeServerType, "op")
			)
		);

		// Graphic collector
		setCollector(InstallWizard.WizardMode.GRAPHIC, () -> new SharedFolderPanel(wizard));

		// Validators
		addValidator(new B1SSambaAutostartValidator());
	}

	@Override
	protected void onPreInitialize() {
		// A generated password is proposed here, alongside the constant defaults proposed in
		// onInitialize.
		wizard.configuration().parameters().propose(Parameter.B1TechUserPassword, InstallerUtils.generatePassword(10));
	}

	@Override
	protected void onInitialize() {
		// Defaults are not to overwrite an existing shared folder and not to set Samba autostart.
		wizard.configuration().parameters().propose(Parameter.B1ServerSharedFolderOverwrite, false);
		wizard.configuration().parameters().propose(Parameter.B1SetAutostartForSamba, "none");
	}

	// -------------------------------------------------------------------------------

	static final class B1SSambaAutostartValidator extends ScriptFunctionValidator {

		B1SSambaAutostartValidator() {
			// Calls check_samba_autostart from the share checks script. It has no extra
			// requirement, so it runs whenever the step is validated.
			super("/WizardChecks_shr.sh", "check_samba_autostart");
		}

		@Override
		protected void beforeValidate(final WizardContext context, final ShellFunction function) {
			// The selected autostart value, "none" by default, reaches the script as
			// B1S_SAMBA_AUTOSTART.
			function.setVariable("B1S_SAMBA_AUTOSTART", context.parameters(), Parameter.B1SetAutostartForSamba);
		}
		
	}
	
}
