/*
 * Shows the finishing messages and runs the installation scenario's actions as soon as the panel
 * is displayed. onDisplay first hides cancel and previous and gives the next button the close text
 * and WIZARD_CLOSE command, then hands processActions a new WebProgressReporter. The reporter
 * ignores progress values and messages. Its only job is to bind the execution to a web thread
 * context: it creates a context id when constructed, sets it in onStart and releases it in
 * onFinish. collectData stores nothing.
 */
package com.sap.businessone.installer.wizard.collector.gui.web.panel.information;

import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.collector.ButtonAccess;
import com.sap.businessone.installer.wizard.collector.gui.swing.component.IProgressReporter;
import com.sap.businessone.installer.wizard.collector.gui.web.panel.AbstractWebPanel;
import com.sap.businessone.installer.wizard.gui.WebTableLayout;
import com.sap.businessone.installer.wizard.gui.component.WebLabel;
import com.sap.businessone.sld.model.ILandscapeExecution;

public final class JobProgressWebPanel extends AbstractWebPanel {
    /**
     * Source of the web thread contexts that each reporter creates, sets and releases.
     */
    private final ILandscapeExecution execution;

    public JobProgressWebPanel(final InstallWizard wizard, final ILandscapeExecution execution) {
        super(wizard);
        this.execution = execution;
        this.setTitle(configuration().translate("Finish.Web.title").toString());

        this.addLayout(new WebTableLayout(1))
                .addEmptyRow()
                .addRow(row -> row.add(new WebLabel(configuration().translate("Finish.Web.message.1"))))
                .addEmptyRow()
                .addRow(row -> row.add(new WebLabel(configuration().translate("Finish.Web.message.2"))));
    }

    @Override
    public void collectData() {
        // Nothing to do
    }

    /**
     * Unlike cancel and previous, the next button's visibility is left as it was; only its text
     * and command change.
     */
    private void setupButtons() {
        setupButton(ButtonAccess.ButtonKey.CANCEL, button -> button.setVisible(false));
        setupButton(ButtonAccess.ButtonKey.NEXT, button -> {
            button.setText(Translation.getString("InstallWizardFrame.btn.close"));
            button.setActionCommand("WIZARD_CLOSE");
        });
        setupButton(ButtonAccess.ButtonKey.PREVIOUS, button -> button.setVisible(false));
    }

    @Override
    protected void onDisplay() {
        setupButtons();
        // Buttons are configured before processActions is called. A fresh reporter, and so a fresh
        // context, is made on every display.
        this.wizard.getInstallationScenario().processActions(new WebProgressReporter(), false);
    }

    /**
     * Inner class so it can reach the panel's execution field.
     */
    final class WebProgressReporter implements IProgressReporter {
        private final int contextId;

        WebProgressReporter() {
            // The context is created when the reporter is built in onDisplay, before
            // processActions receives it.
            this.contextId = execution.createWebThreadContext();
        }

        @Override
        public void setValue(final int value) {
            // Nothing to do
        }

        @Override
        public void setMaximum(final int maximum) {
            // Nothing to do
        }

        @Override
        public void report(final String message) {
            // Nothing to do
        }

        @Override
        public void onStart() {
            // onStart and onFinish use the same id from the constructor, so each reporter works
            // with exactly one context.
            execution.setWebThreadContext(contextId);
        }

        @Override
        public void onFinish() {
            execution.releaseWebThreadContext(contextId);
        }
    }
}
