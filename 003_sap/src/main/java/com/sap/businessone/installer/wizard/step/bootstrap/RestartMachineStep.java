/*
 * Asks whether the remote computer may be restarted automatically and stores the answer as a
 * boolean parameter. The step runs for web-mode installations with no condition on the remote
 * machine type. Its only collector is a web panel with one checkbox and its label.
 */
package com.sap.businessone.installer.wizard.step.bootstrap;

import com.sap.businessone.installer.utils.translation.TString;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.InstallWizard.WizardMode;
import com.sap.businessone.installer.wizard.InstallWizard.WizardPurpose;
import com.sap.businessone.installer.wizard.collector.gui.web.panel.AbstractWebPanel;
import com.sap.businessone.installer.wizard.gui.WebTableLayout;
import com.sap.businessone.installer.wizard.gui.component.WebCheckBox;
import com.sap.businessone.installer.wizard.gui.component.WebLabel;
import com.sap.businessone.installer.wizard.requirement.Requirements;
import com.sap.businessone.installer.wizard.requirement.WizardRequirement;
import com.sap.businessone.installer.wizard.step.DefaultInstallWizardStep;

import static com.sap.businessone.installer.configuration.parameters.Parameter.BootstrapRestartRemoteMachine;

/**
 * This step asks whether the remote computer may be restarted automatically.
 */
public final class RestartMachineStep
        extends DefaultInstallWizardStep {
    public RestartMachineStep(final InstallWizard wizard) {
        super(wizard, "bootstrap-machine-restart");
        // Unlike the credential and share steps, there is no condition on the remote machine type
        // here.
        setRequirement(Requirements.all
                (WizardRequirement.allowing(WizardPurpose.INSTALLATION)
                        , WizardRequirement.allowing(WizardMode.WEB)
                ));

        setCollector(WizardMode.WEB, () -> new RestartMachinePanel(wizard));
    }

    /**
     * Panel for collecting data.
     */
    static final class RestartMachinePanel
            extends AbstractWebPanel {
        private static final TString TXT_TITLE = Translation.of("Bootstrap.RestartMachine.title");
        private static final TString TXT_INFO = Translation.of("Bootstrap.RestartMachine.info");
        private static final TString TXT_OPTION_AUTOMATIC = Translation.of("Bootstrap.RestartMachine.option.automatic");

        private final WebCheckBox optionAutomatic = new WebCheckBox();

        RestartMachinePanel(final InstallWizard wizard) {
            super(wizard);

            setTitle(TXT_TITLE.toString());

            final WebLabel labelAutomatic = new WebLabel(TXT_OPTION_AUTOMATIC);
            // The label is 300 wide and the checkbox 25, so the narrow box sits before the wider
            // text in the row below.
            labelAutomatic.setWidth(300);
            optionAutomatic.setName("option-restart-automatic");
            optionAutomatic.setWidth(25);

            addLayout(new WebTableLayout(2))
                    .addEmptyRow()
                    .addRow(row -> row.add(new WebLabel(TXT_INFO), Integer.MAX_VALUE))
                    .addEmptyRow()
                    .addRow(row -> {
                        row.add(optionAutomatic);
                        row.add(labelAutomatic);
                    });
        }

        @Override
        public void collectData() {
            // An unchecked box stores false, so the parameter is written on every collection and
            // not only when the box is ticked.
            configuration()
                    .parameters(params -> params.setValue(BootstrapRestartRemoteMachine, optionAutomatic.isSelected()));
        }
    }
}
