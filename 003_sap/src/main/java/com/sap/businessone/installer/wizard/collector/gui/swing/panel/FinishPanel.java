/*
 * Shows the last wizard page: whether the regular actions succeeded, optional extra content, and
 * links to the log file and log folder. It also turns Next into a Finish button that closes the
 * wizard. onInitialize fills the status label, calls the setContent hook, then points the log
 * links at paths read from shell environment variables. onDisplay adjusts the wizard buttons each
 * time the page appears. Subclasses supply extra content by overriding setContent. WindowsOnDemand
 * adds a link to a local UAP page when no rollback actions exist and the wizard is not
 * uninstalling.
 */
package com.sap.businessone.installer.wizard.collector.gui.swing.panel;

import com.sap.businessone.installer.actions.AbstractAction;
import com.sap.businessone.installer.actions.AbstractAction.ActionProcessingStatus;
import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.utils.translation.TString;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.InstallWizard.WizardPurpose;
import com.sap.businessone.installer.wizard.collector.ButtonAccess.ButtonKey;
import com.sap.businessone.installer.wizard.collector.gui.swing.component.HyperlinkPane;

import java.awt.Font;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JLabel;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;

/** Default final panel in Wizard */
public class FinishPanel extends AbstractWizardPanel {

    private static final long serialVersionUID = 1L;

    /**
     * Translation handles resolved to text through toString where each is used.
     */
    private static final TString TXT_DETAILS_TITLE = Translation.of("Finish.details.title");
    private static final TString TXT_LINK_LOG_FILE = Translation.of("Finish.details.hyperlink.log.file");
    private static final TString TXT_LINK_LOG_FOLDER = Translation.of("Finish.details.hyperlink.log.folder");
    private static final TString TXT_BTN_FINISH = Translation.of("InstallWizardFrame.btn.finish");

    /**
     * The placeholder text is always replaced by setCompletionStatus in onInitialize.
     */
    private final JLabel lblCompleted = new JLabel("<INSTALLER ACTIONS COMPLETED>");
    private final JLabel lblMoreDetails = new JLabel(TXT_DETAILS_TITLE.toString());

    private final HyperlinkPane txtContent;
    private final HyperlinkPane hlpnLogFolder;
    private final HyperlinkPane hlpnLogFile;

    /** Common panel constructor */
    public FinishPanel(final InstallWizard wizard) {
        super(wizard);
        lblMoreDetails.setFont(new Font("Dialog", Font.BOLD, 14));
        // Each hyperlink pane is given the wizard's machine.
        hlpnLogFile = new HyperlinkPane(wizard.getMachine());
        hlpnLogFile.setText(TXT_LINK_LOG_FILE.toString());
        hlpnLogFolder = new HyperlinkPane(wizard.getMachine());
        hlpnLogFolder.setText(TXT_LINK_LOG_FOLDER.toString());

        // The content pane stays empty unless a subclass's setContent fills it.
        txtContent = new HyperlinkPane(wizard.getMachine());

        final GroupLayout layoutOfMainPanel = new GroupLayout(this);
        // The status label and content pane stretch from 200 px to the panel width, while both log
        // links stay at 200 px.
        layoutOfMainPanel.setHorizontalGroup(layoutOfMainPanel.createParallelGroup(Alignment.LEADING).addGroup(layoutOfMainPanel
                .createSequentialGroup().addContainerGap()
                .addGroup(layoutOfMainPanel.createParallelGroup(Alignment.LEADING).addComponent(txtContent, GroupLayout.DEFAULT_SIZE, 200, Short.MAX_VALUE)
                        .addComponent(lblCompleted, GroupLayout.DEFAULT_SIZE, 200, Short.MAX_VALUE)
                        .addComponent(lblMoreDetails)
                        .addComponent(hlpnLogFolder, GroupLayout.PREFERRED_SIZE, 200, GroupLayout.PREFERRED_SIZE)
                        .addComponent(hlpnLogFile, GroupLayout.PREFERRED_SIZE, 200, GroupLayout.PREFERRED_SIZE))
                .addContainerGap()));
        layoutOfMainPanel.setVerticalGroup(layoutOfMainPanel.createParallelGroup(Alignment.LEADING).addGroup(layoutOfMainPanel
                .createSequentialGroup().addContainerGap()
                .addComponent(lblCompleted).addGap(4)
                .addComponent(txtContent, GroupLayout.DEFAULT_SIZE, 180, Short.MAX_VALUE)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(lblMoreDetails)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(hlpnLogFile, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(hlpnLogFolder, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap()));
        // Linking vertical sizes makes the log-folder link take the 20 px height given to the
        // log-file link.
        layoutOfMainPanel.linkSize(SwingConstants.VERTICAL, hlpnLogFile, hlpnLogFolder);
        setLayout(layoutOfMainPanel);
    }

    @Override
    public final String getTitle() {
        // The purpose's toString in lower case fills the %s; a purpose printing as INSTALLATION
        // gives the key Finish.title.installation.
        final String purposeKey = configuration().options().wizardPurpose().toString().toLowerCase();
        return Translation.getString("Finish.title.%s", purposeKey);
    }

    @Override
    protected final void onInitialize(final WizardPurpose purpose) {
        setCompletionStatus(lblCompleted, purpose);

        setContent(txtContent);

        // Each link is "file:" followed by the raw value of the named environment variable.
        hlpnLogFolder.setHyperlink("file:" + machine().accessShell().getEnv("DEFAULT_LOG_DIR"));
        hlpnLogFile.setHyperlink("file:" + machine().accessShell().getEnv("DEFAULT_LOG_FILE"));
    }

    @Override
    protected final void onDisplay(final WizardPurpose purpose) {
        // Cancel is always hidden. Previous is shown only for installation. Next keeps its role
        // but is relabelled Finish and sends WIZARD_CLOSE.
        setupButton(ButtonKey.CANCEL, c -> c.setVisible(false));
        setupButton(ButtonKey.PREVIOUS, c -> c.setVisible(purpose == WizardPurpose.INSTALLATION));
        setupButton(ButtonKey.NEXT, c -> {
            c.setText(TXT_BTN_FINISH.toString());
            c.setActionCommand("WIZARD_CLOSE");
        });
    }

    /** Sets completion status in UI */
    protected final void setCompletionStatus(final JLabel component, final WizardPurpose purpose) {
        // A single FAIL among the regular actions makes the status FAIL. Any other mix, including
        // an empty list, counts as SUCCESS.
        final ActionProcessingStatus status =
                configuration().features().getRegularActions().stream().map(AbstractAction::getStatus).filter(ActionProcessingStatus.FAIL::equals).findFirst()
                        .orElse(ActionProcessingStatus.SUCCESS);
        // The key combines purpose and status, e.g. installation with a failed action gives
        // Finish.message.installation.fail.
        final String message = Translation.getString("Finish.message.%s.%s", purpose.toString().toLowerCase(), status.toString().toLowerCase());
        component.setText(message);
    }

    /** To be overwritten by subclass with specialized content */
    protected void setContent(final HyperlinkPane component) {
        // overwrite this method
    }

    /** Specialized for Windows on-demand installation */
    public static final class WindowsOnDemand extends FinishPanel {

        private static final long serialVersionUID = 1L;
        /**
         * These are instance fields, so the keys are resolved once for each panel instance.
         */
        private final TString TXT_CONTENT = Translation.of("Finish.content.windows.od");
        private final TString TXT_CONTENT_LINK = Translation.of("Finish.content.link.windows.od");

        public WindowsOnDemand(final InstallWizard wizard) {
            super(wizard);
        }

        @Override
        protected void setContent(final HyperlinkPane component) {
            // Content appears only when UAP is reachable and the wizard is not uninstalling;
            // otherwise the content pane stays empty.
            if (isUapAccessible() && InstallWizard.WizardPurpose.UNINSTALLATION.isNotSelected(wizard)) {
                component.setText(TXT_CONTENT.toString());
                // The UAP address is formatted from the ServicePort parameter into the %s
                // placeholder.
                component.setHyperlink(TXT_CONTENT_LINK.toString(), configuration().parameters().toString("https://localhost:%s/UAP", Parameter.ServicePort));
            }
        }

        /**
         * UAP counts as reachable only when no rollback actions are recorded.
         */
        private boolean isUapAccessible() {
            return configuration().features().getRollbackActions().isEmpty();
        }
    }
}
