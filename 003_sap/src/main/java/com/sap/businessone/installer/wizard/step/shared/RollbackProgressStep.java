/*
 * Adds the rollback progress panel to installation and reconfiguration wizards. It is shown only
 * when the installation scenario reports that a rollback is needed and the rollback option is
 * ENABLED. All three conditions must hold, and the two lambdas read the context each time the
 * requirement is evaluated.
 */
package com.sap.businessone.installer.wizard.step.shared;

import com.sap.businessone.installer.configuration.options.OptionsAccess;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.collector.gui.swing.panel.RollbackProgressPanel;
import com.sap.businessone.installer.wizard.requirement.Requirements;
import com.sap.businessone.installer.wizard.requirement.WizardRequirement;
import com.sap.businessone.installer.wizard.step.DefaultInstallWizardStep;

public class RollbackProgressStep extends DefaultInstallWizardStep {
  public RollbackProgressStep(InstallWizard wizard) {
    super(wizard, "installer-step-rollback");
    setRequirement(Requirements.all(
        WizardRequirement.allowing(InstallWizard.WizardPurpose.INSTALLATION,
            InstallWizard.WizardPurpose.RECONFIGURATION),
        context -> context.getInstallationScenario().isRollbackNeeded(),
        context -> context.options().is(OptionsAccess.RollbackOption.ENABLED)));
    setCollector(InstallWizard.WizardMode.GRAPHIC, () -> new RollbackProgressPanel(wizard));
  }
}
