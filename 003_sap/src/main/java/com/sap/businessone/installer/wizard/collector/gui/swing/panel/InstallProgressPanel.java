/*
 * Progress page for the wizard's forward run, never the rollback run, with a title picked by the
 * wizard's purpose. Its hooks drive the shared wizard buttons. Previous is hidden and Next
 * disabled at initialisation, and Cancel is disabled at progress start during an uninstallation.
 * At the finish Next is enabled and Cancel hidden, with a rollback-and-show-log variant when a
 * rollback is both needed and enabled in the options.
 */
package com.sap.businessone.installer.wizard.collector.gui.swing.panel;

import com.sap.businessone.installer.configuration.options.OptionsAccess;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.collector.ButtonAccess;

public final class InstallProgressPanel extends ActionProgressPanel {

    private static final long serialVersionUID = 1L;

    /**
     * Create the panel.
     */
    public InstallProgressPanel(InstallWizard wizard) {

        super(wizard);
    }

    @Override
    protected boolean isRollback() {

        // Returning false marks this panel as the forward run rather than the rollback run.
        return false;
    }

    @Override
    public String getTitle() {

        switch (configuration().options().wizardPurpose()) {
        case INSTALLATION:
            return Translation.getString("InstallProgressPanel.title.install");
        case UNINSTALLATION:
            return Translation.getString("InstallProgressPanel.title.uninstall");
        case RECONFIGURATION:
            return Translation.getString("InstallProgressPanel.title.reconfig");
        case VERIFICATION:
            return Translation.getString("InstallProgressPanel.title.verify");
        default:
            // Any purpose not listed above gives an empty title instead of an error.
            return "";
        }
    }

    @Override
    protected void onInitialize(InstallWizard.WizardPurpose purpose) {

        setupButton(ButtonAccess.ButtonKey.PREVIOUS, button -> {
            button.setVisible(false);
        });
        setupButton(ButtonAccess.ButtonKey.NEXT, button -> {
            button.setEnabled(false);
        });
    }

    @Override
    protected void onProgressStart() {

        if (InstallWizard.WizardPurpose.UNINSTALLATION.isSelected(wizard)) {
            setupButton(ButtonAccess.ButtonKey.CANCEL, button -> {
                button.setEnabled(false);
            });
        }
    }

    @Override
    protected void onProgressFinish() {

        // Both conditions must hold; otherwise Next keeps its label and Previous stays hidden.
        if (wizard.getInstallationScenario().isRollbackNeeded() && configuration().options().is(OptionsAccess.RollbackOption.ENABLED)) {
            setupButton(ButtonAccess.ButtonKey.NEXT, button -> {
                button.setText(Translation.getString("InstallWizardFrame.btn.rollback"));
            });
            setupButton(ButtonAccess.ButtonKey.PREVIOUS, button -> {
                button.setEnabled(true);
                button.setVisible(true);
                // Previous is given the log-opening action command together with a matching label,
                // so a click on it opens the log.
                button.setActionCommand("WIZARD_OPEN_LOG");
                button.setText(Translation.getString("InstallWizardFrame.btn.showlog"));
            });
        }
        // Runs after the rollback block, so in the rollback case Next is both relabelled and
        // enabled.
        setupButton(ButtonAccess.ButtonKey.NEXT, button -> {
            button.setEnabled(true);
        });
        setupButton(ButtonAccess.ButtonKey.CANCEL, button -> {
            button.setVisible(false);
        });
    }
}
