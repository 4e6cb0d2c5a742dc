/*
 * Adds an upgrade-time step whose panel lets the user resolve differing landscape server and
 * HanaDatabaseServer addresses. Every requirement must hold: an installation or verification
 * wizard, features with the upgrade purpose, the two addresses comparing unequal, and each address
 * passing LocalAddressRequirement. The step only shows the panel and sets no validator or
 * initialization hooks.
 */
package com.sap.businessone.installer.wizard.step.shared;

import com.sap.businessone.installer.configuration.components.component.FeatureKey;
import com.sap.businessone.installer.configuration.components.component.attribute.Purpose;
import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.collector.gui.swing.panel.NetworkAddressConflictPanel;
import com.sap.businessone.installer.wizard.context.WizardContext;
import com.sap.businessone.installer.wizard.requirement.Requirement;
import com.sap.businessone.installer.wizard.requirement.Requirements;
import com.sap.businessone.installer.wizard.requirement.WizardRequirement;
import com.sap.businessone.installer.wizard.requirement.component.PurposeRequirement;
import com.sap.businessone.installer.wizard.requirement.system.LocalAddressRequirement;
import com.sap.businessone.installer.wizard.step.DefaultInstallWizardStep;

/**
 * Lets the user resolve differing local landscape server and database server addresses on upgrade.
 */
public final class NetworkAddressConflictStep extends DefaultInstallWizardStep {
  public NetworkAddressConflictStep(InstallWizard wizard) {
    super(wizard, "installer-step-network-address-conflict-reconfig");
    setRequirement(Requirements.all(
        WizardRequirement.allowing(InstallWizard.WizardPurpose.INSTALLATION,
            InstallWizard.WizardPurpose.VERIFICATION),
        new PurposeRequirement(FeatureKey.values()).allowing(Purpose.UPGRADE),
        new NetworkAddressConflictStepRequirement(),
        new LocalAddressRequirement(Parameter.LandscapeServerAddress),
        new LocalAddressRequirement(Parameter.HanaDatabaseServer)));
    setCollector(InstallWizard.WizardMode.GRAPHIC, () -> new NetworkAddressConflictPanel(wizard));
  }

  /**
   * Holds when ParameterAccess.compare reports the two parameter values as different; equal
   * addresses hide the step.
   */
  static final class NetworkAddressConflictStepRequirement implements Requirement {
    @Override
    public boolean evaluate(WizardContext context) {
      return !context.parameters().compare(Parameter.LandscapeServerAddress,
          Parameter.HanaDatabaseServer);
    }
  }
}
