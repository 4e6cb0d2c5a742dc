/*
 * Final summary step, shown for installations, reconfigurations and verifications alike. Only a
 * graphic collector is registered, and it has no validators or initialization of its own.
 */
package com.sap.businessone.installer.wizard.step.install;

import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.collector.gui.swing.panel.InstallResultPanel;
import com.sap.businessone.installer.wizard.requirement.WizardRequirement;
import com.sap.businessone.installer.wizard.step.DefaultInstallWizardStep;

public class ResultStep extends DefaultInstallWizardStep {

	public ResultStep(final InstallWizard wizard) {
		super(wizard, "installer-step-debrief");
		setRequirement(
			WizardRequirement.allowing(
				InstallWizard.WizardPurpose.INSTALLATION,
				InstallWizard.WizardPurpose.RECONFIGURATION,
				InstallWizard.WizardPurpose.VERIFICATION
			)
		);

		setCollector(InstallWizard.WizardMode.GRAPHIC, () -> new InstallResultPanel(wizard));
	}
}
