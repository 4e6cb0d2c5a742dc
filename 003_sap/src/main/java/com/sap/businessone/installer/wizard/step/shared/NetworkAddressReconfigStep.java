/*
 * Reuses NetworkAddressStep's proposal logic and validator under its own step id for
 * reconfiguration wizards, with no feature-purpose or parameter-change condition.
 */
package com.sap.businessone.installer.wizard.step.shared;

import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.collector.gui.swing.panel.NetworkAddressPanel;
import com.sap.businessone.installer.wizard.requirement.WizardRequirement;

public final class NetworkAddressReconfigStep extends NetworkAddressStep {
  public NetworkAddressReconfigStep(InstallWizard wizard) {
    super(wizard, "installer-step-network-address-reconfig");
    setRequirement(WizardRequirement.allowing(InstallWizard.WizardPurpose.RECONFIGURATION));
    setCollector(InstallWizard.WizardMode.GRAPHIC, () -> new NetworkAddressPanel(wizard));
    addValidator(new NetworkAddressValidator());
  }
}
