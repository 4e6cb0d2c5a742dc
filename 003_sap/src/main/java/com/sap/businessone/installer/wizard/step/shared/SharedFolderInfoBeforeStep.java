/*
 * Shows shared-folder information when the SERVER_SHARE feature is fully selected and
 * LandscapeServerType is op. onInitialize switches DoAccessibilityCheck on and marks it ASSUMED
 * when the share feature is not being installed. Validation requires DoAccessibilityCheck to have
 * a value, then runs check_samba_config from WizardChecks_server.sh with
 * B1S_SHARED_FOLDER_OVERWRITE taken from the overwrite parameter. That script check only applies
 * in installation wizards for SERVER_SHARE.
 */
package com.sap.businessone.installer.wizard.step.shared;

import com.sap.businessone.installer.configuration.components.component.FeatureKey;
import com.sap.businessone.installer.configuration.components.component.attribute.Purpose;
import com.sap.businessone.installer.configuration.components.component.attribute.Selection;
import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.machine.access.shell.ShellFunction;
import com.sap.businessone.installer.utils.translation.TString;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.collector.gui.swing.panel.SharedFolderInfoBeforePanel;
import com.sap.businessone.installer.wizard.context.WizardContext;
import com.sap.businessone.installer.wizard.requirement.ParameterRequirement;
import com.sap.businessone.installer.wizard.requirement.Requirements;
import com.sap.businessone.installer.wizard.requirement.WizardRequirement;
import com.sap.businessone.installer.wizard.requirement.component.PurposeRequirement;
import com.sap.businessone.installer.wizard.requirement.component.SelectionRequirement;
import com.sap.businessone.installer.wizard.step.DefaultInstallWizardStep;
import com.sap.businessone.installer.wizard.validator.configuration.ParameterValidator;
import com.sap.businessone.installer.wizard.validator.system.ScriptFunctionValidator;

public class SharedFolderInfoBeforeStep extends DefaultInstallWizardStep {
  /**
   * Runs SAMBA configuration check using the {@code check_samba_config} function found in
   * {@code WizardChecks_server.sh}, passing {@code B1S_SHARED_FOLDER_OVERWRITE}.
   */
  static final class SharedFolderValidator extends ScriptFunctionValidator {
    SharedFolderValidator() {
      super("/WizardChecks_server.sh", "check_samba_config");
      // This requirement limits only the script check; the step's own requirement does not
      // restrict the wizard purpose.
      addRequirement(Requirements.all(
          WizardRequirement.allowing(InstallWizard.WizardPurpose.INSTALLATION),
          new PurposeRequirement(FeatureKey.SERVER_SHARE)));
    }

    @Override
    protected void beforeValidate(WizardContext context, ShellFunction function) {
      // Set before the function runs so the script sees the chosen overwrite setting.
      function.setVariable("B1S_SHARED_FOLDER_OVERWRITE",
          context.parameters(), Parameter.B1ServerSharedFolderOverwrite);
    }
  }

  public SharedFolderInfoBeforeStep(InstallWizard wizard) {
    super(wizard, "installer-step-shared-folder-info-before");
    setRequirement(Requirements.all(
        new SelectionRequirement(FeatureKey.SERVER_SHARE).allowing(Selection.FULL),
        ParameterRequirement.allowingValue(Parameter.LandscapeServerType, "op")));
    setCollector(InstallWizard.WizardMode.GRAPHIC, () -> new SharedFolderInfoBeforePanel(wizard));
    // The message is an empty exact string.
    addValidator(ParameterValidator.expectingAnyValue(Parameter.DoAccessibilityCheck, TString.exact("")));
    addValidator(new SharedFolderValidator());
  }

  @Override // final to prevent overriding in inheriting steps
  protected final void onInitialize() {
    // Writing true here overwrites any earlier value of the parameter whenever onInitialize runs.
    wizard.configuration().parameters().setValue(Parameter.DoAccessibilityCheck, true);
    wizard.configuration().features().find(FeatureKey.SERVER_SHARE).ifPresent(feature -> {
      // When the share feature's purpose is not install, the value is marked ASSUMED instead of
      // being left as set.
      if (!feature.hasPurpose(Purpose.INSTALL)) {
        wizard.configuration().parameters()
            .setState(Parameter.DoAccessibilityCheck, Parameter.ParameterState.ASSUMED);
      }
    });
  }
}
