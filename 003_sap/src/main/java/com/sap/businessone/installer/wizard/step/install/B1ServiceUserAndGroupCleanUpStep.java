/*
 * Graphical wizard step that shows B1ServiceUserAndGroupCleanUpPanel. Its combined requirement
 * covers the INSTALLATION purpose and the two cleanup parameters that B1ServiceUserAndGroupStep
 * fills with leftover numbered service user and group names.
 */
package com.sap.businessone.installer.wizard.step.install;

import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.collector.gui.swing.panel.B1ServiceUserAndGroupCleanUpPanel;
import com.sap.businessone.installer.wizard.requirement.ParameterRequirement;
import com.sap.businessone.installer.wizard.requirement.Requirements;
import com.sap.businessone.installer.wizard.requirement.WizardRequirement;
import com.sap.businessone.installer.wizard.step.DefaultInstallWizardStep;

public final class B1ServiceUserAndGroupCleanUpStep extends DefaultInstallWizardStep {

  public B1ServiceUserAndGroupCleanUpStep(InstallWizard wizard) {
    super(wizard, "installer-step-b1-service-user-group-cleanup");
    setRequirement(Requirements.all(
        WizardRequirement.allowing(InstallWizard.WizardPurpose.INSTALLATION),
        ParameterRequirement.allowingAnyValue(Parameter.B1ServiceUsersCleanUp, Parameter.B1ServiceGroupsCleanUp)
    ));
    // Only GRAPHIC mode gets a collector, so this step has no web or other-mode page.
    setCollector(InstallWizard.WizardMode.GRAPHIC, () -> new B1ServiceUserAndGroupCleanUpPanel(wizard));
  }
}
