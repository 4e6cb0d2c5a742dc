/*
 * Shows the SSH host key fingerprint of a Linux target before credentials are entered.
 * Initialization makes a RemoteLinuxMachine the target, built from the entered address with empty
 * user and password. The panel reads the "HostFingerPrint" environment value from that machine's
 * shell. When the value is empty, the field shows an "undetected" text and the Next button is
 * disabled, so the wizard cannot continue past this panel.
 */
package com.sap.businessone.installer.wizard.step.bootstrap;

import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.configuration.parameters.ParameterAccess;
import com.sap.businessone.installer.configuration.parameters.xml.SystemCredentials;
import com.sap.businessone.installer.machine.RemoteLinuxMachine;
import com.sap.businessone.installer.machine.access.shell.ShellAccess;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.collector.ButtonAccess;
import com.sap.businessone.installer.wizard.collector.gui.web.panel.AbstractWebPanel;
import com.sap.businessone.installer.wizard.gui.WebTableLayout;
import com.sap.businessone.installer.wizard.gui.component.WebLabel;
import com.sap.businessone.installer.wizard.gui.component.WebTextbox;
import com.sap.businessone.installer.wizard.requirement.ParameterRequirement;
import com.sap.businessone.installer.wizard.requirement.Requirements;
import com.sap.businessone.installer.wizard.requirement.WizardRequirement;
import com.sap.businessone.installer.wizard.step.DefaultInstallWizardStep;

public final class CredentialsLinuxFingerprintStep extends DefaultInstallWizardStep {

    public CredentialsLinuxFingerprintStep(InstallWizard wizard) {
        super(wizard, "bootstrap-hostkey-fingerprint");
        // The step applies only when the detected type is exactly "Linux", so Windows and
        // undetected hosts skip it.
        setRequirement(Requirements.all(
                WizardRequirement.allowing(InstallWizard.WizardPurpose.INSTALLATION),
                WizardRequirement.allowing(InstallWizard.WizardMode.WEB),
                ParameterRequirement.allowingValue(Parameter.BootstrapRemoteMachineType, "Linux")));
        setCollector(InstallWizard.WizardMode.WEB, () -> new LinuxFingerprintPanel(wizard));
    }

    @Override
    protected void onInitialize() {
        ParameterAccess parameters = wizard.configuration().parameters();
        // Empty user and password are enough here. CredentialsLinuxStep replaces this target with
        // one holding the entered credentials.
        SystemCredentials credentials = new SystemCredentials(
                parameters.getValue(Parameter.BootstrapRemoteMachineAddress),
                "", "");
        wizard.getMachines().setTarget(new RemoteLinuxMachine(wizard, credentials));
    }

    static final class LinuxFingerprintPanel extends AbstractWebPanel {
        
        private final WebTextbox txtFingerprint = new WebTextbox();
        
        LinuxFingerprintPanel(InstallWizard wizard) {
            super(wizard);
            setTitle(Translation.getString("Bootstrap.Fingerprint.linux.title"));
            txtFingerprint.setName("fingerprint");
            // The field is for display only and is never read back into parameters.
            txtFingerprint.setEditable(false);
            addLayout(new WebTableLayout(2))
                .addEmptyRow()
                .addRow((row) -> row.add(new WebLabel(Translation.of("Bootstrap.Fingerprint.linux.info")), Integer.MAX_VALUE))
                .addEmptyRow()
                .addRow((row) -> {
                    row.add(new WebLabel(Translation.of("Bootstrap.Fingerprint.linux.fingerprint")));
                    row.add(txtFingerprint);
                });
        }

        @Override
        protected void onDisplay() {
            // The value comes from the shell of the current wizard machine, meaning the remote
            // Linux target set in onInitialize.
            ShellAccess shell = wizard.getMachine().accessShell();
            String fingerprint = shell.getEnv("HostFingerPrint");
            if (fingerprint.isEmpty()) {
                txtFingerprint.setText(Translation.of("Bootstrap.Fingerprint.linux.fingerprint.undetected").toString());
                // Next is disabled only in this branch, and the other branch does not change the
                // button.
                setupButton(ButtonAccess.ButtonKey.NEXT, (button) -> button.setEnabled(false));
            } else {
                txtFingerprint.setText(fingerprint);
            }
        }
    }
}
