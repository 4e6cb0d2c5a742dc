/*
 * Shows the closing messages and, on each display, hides the cancel and previous buttons and turns
 * the next button into a visible close button carrying the WIZARD_CLOSE command.
 */
package com.sap.businessone.installer.wizard.collector.gui.web.panel.information;

import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.collector.ButtonAccess;
import com.sap.businessone.installer.wizard.collector.gui.web.panel.AbstractWebPanel;
import com.sap.businessone.installer.wizard.gui.WebTableLayout;
import com.sap.businessone.installer.wizard.gui.component.WebLabel;

public final class FinishWebPanel extends AbstractWebPanel {
    public FinishWebPanel(final InstallWizard wizard) {
        super(wizard);
        // The title is set to an empty string, so only the two messages appear.
        this.setTitle("");

        this.addLayout(new WebTableLayout(1))
                .addEmptyRow()
                .addRow(row -> row.add(new WebLabel(Translation.getString("Finish.Web.message.1"))))
                .addEmptyRow()
                .addRow(row -> row.add(new WebLabel(Translation.getString("Finish.Web.message.2"))));
    }

    @Override
    protected void onDisplay() {
        setupButton(ButtonAccess.ButtonKey.CANCEL, button -> button.setVisible(false));
        // Text, command and visibility are all set here, so the close button appears even if an
        // earlier panel hid the next button.
        setupButton(ButtonAccess.ButtonKey.NEXT, button -> {
            button.setText(Translation.getString("InstallWizardFrame.btn.close"));
            button.setActionCommand("WIZARD_CLOSE");
            button.setVisible(true);
        });
        setupButton(ButtonAccess.ButtonKey.PREVIOUS, button -> button.setVisible(false));
    }
}
