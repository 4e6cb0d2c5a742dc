/*
 * Wizard step that, in an installation creating a new landscape, gathers where the software
 * repository and the central log folder live and which accounts share them. The constructor joins
 * three requirements, registers a Swing panel and adds two shell-script validators.
 * onPreInitialize proposes "none" for both the repository action and the central log action.
 * onInitialize fills in the paths, network shares, user names and passwords.
 * RepositoryCreationRequirement limits the step to SLD installs and to upgrades from older SLD
 * versions. Both validators check RepositoryPath, and they take part only while CdRepositaryAction
 * is "create".
 */
package com.sap.businessone.installer.wizard.step.install;

import com.sap.businessone.installer.configuration.components.component.Feature;
import com.sap.businessone.installer.configuration.components.component.FeatureKey;
import com.sap.businessone.installer.configuration.components.component.attribute.Purpose;
import com.sap.businessone.installer.configuration.components.component.version.FeatureVersion;
import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.configuration.parameters.ParameterAccess;
import com.sap.businessone.installer.machine.access.shell.ShellFunction;
import com.sap.businessone.installer.utils.InstallerUtils;
import com.sap.businessone.installer.utils.RepositoryManager;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.collector.gui.swing.panel.RepositoryPanel;
import com.sap.businessone.installer.wizard.context.WizardContext;
import com.sap.businessone.installer.wizard.requirement.ParameterRequirement;
import com.sap.businessone.installer.wizard.requirement.Requirement;
import com.sap.businessone.installer.wizard.requirement.Requirements;
import com.sap.businessone.installer.wizard.requirement.WizardRequirement;
import com.sap.businessone.installer.wizard.step.DefaultInstallWizardStep;
import com.sap.businessone.installer.wizard.validator.system.ScriptFunctionValidator;

public final class RepositoryStep extends DefaultInstallWizardStep {

	// -------------------------------------------------------------------------------
	// Constants

	private static final String ACTION_NONE = "none";  
	/**
	 * Used in two places: LandscapeInstallationType must hold this value for the step to apply,
	 * and CdRepositaryAction must hold it for the script validators to run.
	 */
	private static final String ACTION_CREATE = "create";  
	
	// -------------------------------------------------------------------------------
	// Constructor

	public RepositoryStep(final InstallWizard wizard) {
		super(wizard, "repository-step");
		
		// All three must hold: the wizard is installing, the landscape installation type is
		// exactly "create", and the SLD feature is being installed or upgraded from an old enough
		// version.
		setRequirement(
			Requirements.all(
				WizardRequirement.allowing(InstallWizard.WizardPurpose.INSTALLATION), 
				ParameterRequirement.allowingValue(Parameter.LandscapeInstallationType, ACTION_CREATE), 
				new RepositoryCreationRequirement()
			)
		);
		
		// Graphic Collector
		setCollector(InstallWizard.WizardMode.GRAPHIC, () -> new RepositoryPanel(wizard));

		// Validators
		addValidator(new RepositoryPermissionsValidator());
		addValidator(new RepositoryContentValidator());
	}
	
	@Override
	protected void onPreInitialize() {
		final ParameterAccess parameters = wizard.configuration().parameters();
		// Both actions start as "none", so the two "create"-gated validators stay inactive until
		// the user picks creation in the panel.
		parameters.propose(Parameter.CdRepositaryAction, ACTION_NONE);
		parameters.propose(Parameter.CentralLogAction, ACTION_NONE);
	}

	@Override
	protected void onInitialize() {
		final ParameterAccess parameters = wizard.configuration().parameters();

		// The repository path is two directories above ORIG_PATH. For example, /media/dvd/Linux
		// gives "/media/dvd/Linux/../../" before it goes through the filesystem's normalize.
		final String origPath = getMachine().accessShell().getEnv("ORIG_PATH");
		parameters.setValue(Parameter.RepositoryPath, getMachine().accessFilesystem().normalize(origPath + "/../../"));
		parameters.setValue(Parameter.NetworkRepositoryPath, parameters.toString("\\\\%s\\%s", Parameter.LocalNetworkAddress, RepositoryManager.ShareType.SOFTWARE.getDefaultName()));
		parameters.setValue(Parameter.RepositoryUser, "b1RepositoryUser");
		// A new password is generated whenever onInitialize runs, so a repeated initialization
		// replaces any earlier value.
		parameters.setValue(Parameter.RepositoryPassword, InstallerUtils.generatePassword(10));

		// The central log folder sits under the installation folder. For example, an installation
		// folder /usr/sap/B1 yields /usr/sap/B1/ServerTools/SLD/CentralLogFolder.
		parameters.setValue(Parameter.CentralLogPath, parameters.toString("%s/ServerTools/SLD/CentralLogFolder", Parameter.InstallationFolder));
		parameters.setValue(Parameter.NetworkCentralLogPath, parameters.toString("\\\\%s\\%s", Parameter.LocalNetworkAddress, RepositoryManager.ShareType.LOGS.getDefaultName()));
		parameters.setValue(Parameter.CentralLogUser, "b1LogUser");
		parameters.setValue(Parameter.CentralLogPassword, InstallerUtils.generatePassword(10));
	}

	// -------------------------------------------------------------------------------

	static final class RepositoryCreationRequirement implements Requirement {

		@Override
		public boolean evaluate(final WizardContext context) {
			
			// Applies to new SLD installations and to SLD upgrades from versions before 9.3 PL00
			final Purpose sldPurpose = context.features().find(FeatureKey.SLD).map(Feature::getPurpose).orElse(Purpose.NOTHING);
			// If the SLD feature is absent, purpose falls back to NOTHING and version to a new
			// FeatureVersion. The requirement then evaluates to false through the default branch.
			final FeatureVersion sldVersion = context.features().find(FeatureKey.SLD).map(Feature::getVersionInstalled).orElseGet(FeatureVersion::new);
			
			// INSTALL always qualifies. UPGRADE qualifies only when the installed version sorts
			// below V930_PL00. Any other purpose excludes the step.
			switch (sldPurpose) {
				case INSTALL:
					return true;
				case UPGRADE:
					return sldVersion.compareTo(FeatureVersion.V930_PL00) < 0;
				default:
					return false;
			}
		}
	}

	// -------------------------------------------------------------------------------

	static final class RepositoryPermissionsValidator extends ScriptFunctionValidator {

		RepositoryPermissionsValidator() {
			// Runs the named function from the server checks script. Its outcome decides whether
			// the repository folder's permissions pass.
			super("/WizardChecks_server.sh", "check_software_repository_permissions");
			addRequirement(ParameterRequirement.allowingValue(Parameter.CdRepositaryAction, ACTION_CREATE));
		}

		@Override
		protected void beforeValidate(final WizardContext context, final ShellFunction function) {
			// The script receives the chosen repository folder through the TARGET_FOLDER variable.
			// Both validators pass this same variable.
			function.setVariable("TARGET_FOLDER", context.parameters(), Parameter.RepositoryPath);
		}
		
	}

	// -------------------------------------------------------------------------------

	static final class RepositoryContentValidator extends ScriptFunctionValidator {

		RepositoryContentValidator() {
			// Same script and gating as the permissions check, but it calls the function that
			// inspects the repository folder's content.
			super("/WizardChecks_server.sh", "check_software_repository_content");
			addRequirement(ParameterRequirement.allowingValue(Parameter.CdRepositaryAction, ACTION_CREATE));
		}
		
		@Override
		protected void beforeValidate(final WizardContext context, final ShellFunction function) {
			function.setVariable("TARGET_FOLDER", context.parameters(), Parameter.RepositoryPath);
		}
		
	}

}
