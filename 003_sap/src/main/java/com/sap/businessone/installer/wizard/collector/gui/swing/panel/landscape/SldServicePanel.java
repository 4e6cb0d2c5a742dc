/*
 * Collects the SLD service URL and the site user's ID and password. The constructor builds a fixed
 * info text, three labelled inputs and their GroupLayout. onInitialize fills the inputs from the
 * configuration's parameters, and collectData writes all three back with no mode-dependent
 * branches. All visible texts come from TString constants resolved through Translation.
 */
package com.sap.businessone.installer.wizard.collector.gui.swing.panel.landscape;

import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.configuration.parameters.ParameterAccess;
import com.sap.businessone.installer.utils.translation.TString;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.InstallWizard.WizardPurpose;
import com.sap.businessone.installer.wizard.collector.gui.swing.listener.ReconfigurationListener;
import com.sap.businessone.installer.wizard.collector.gui.swing.panel.AbstractWizardPanel;

import java.awt.Component;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;

/**
 * Wizard panel to enter URL and credentials for SLD service
 */
public final class SldServicePanel extends AbstractWizardPanel {

    private static final long serialVersionUID = 1L;

    /**
     * Translation handles are created once per class; toString() is called where text is needed,
     * in the constructor and in getTitle.
     */
    private static final TString TEXT_TITLE = Translation.of("SldService.title");
    private static final TString TEXT_INFO = Translation.of("SldService.info");
    private static final TString TEXT_URL = Translation.of("SldService.location.url");
    private static final TString TEXT_USER = Translation.of("SldService.credentials.user");
    private static final TString TEXT_PASSWORD = Translation.of("SldService.credentials.password");
    // Input fields
    private final JTextField txtLandscapeUrl;
    private final JTextField txtSiteUserId;
    private final JPasswordField pwdSiteUserPassword;

    /**
     * Create the panel.
     * @param wizard Wizard
     */
    public SldServicePanel(final InstallWizard wizard) {
        
        super(wizard);

        // The info text is set once here and not changed later; it wraps at word boundaries and
        // cannot be edited.
        final JTextArea txtrInfo = new JTextArea();
        txtrInfo.setLineWrap(true);
        txtrInfo.setWrapStyleWord(true);
        txtrInfo.setText(TEXT_INFO.toString());
        txtrInfo.setEditable(false);

        final JLabel lblLandscapeServer = new JLabel(TEXT_URL.toString());

        this.txtLandscapeUrl = new JTextField();
        // Each input gets a ReconfigurationListener bound to the Parameter that collectData writes
        // from it: LandscapeServiceUrl, SiteUserID or SiteUserPassword.
        this.txtLandscapeUrl.addAncestorListener(
                new ReconfigurationListener(wizard, Parameter.LandscapeServiceUrl));

        final JLabel lblSiteUserId = new JLabel(TEXT_USER.toString());

        this.txtSiteUserId = new JTextField();
        this.txtSiteUserId.addAncestorListener(new ReconfigurationListener(wizard, Parameter.SiteUserID));

        final JLabel lblPassword =  new JLabel(TEXT_PASSWORD.toString());

        this.pwdSiteUserPassword = new JPasswordField();
        this.pwdSiteUserPassword.addAncestorListener(
                new ReconfigurationListener(wizard, Parameter.SiteUserPassword));

        final GroupLayout layoutOfMainPanel = new GroupLayout(this);
        // Horizontal layout: the info area spans the width. Below it sit a label column, with the
        // URL label fixed at 70 px, and a non-resizable input column. The URL field is fixed at
        // 350 px, and the user and password fields sit in a nested group where the user field
        // prefers 175 px.
        layoutOfMainPanel.setHorizontalGroup(layoutOfMainPanel.createParallelGroup(Alignment.LEADING).addGroup(
                layoutOfMainPanel.createSequentialGroup().addContainerGap()
                    .addGroup(layoutOfMainPanel.createParallelGroup(Alignment.LEADING).addComponent(txtrInfo)
                    .addGroup(layoutOfMainPanel.createSequentialGroup().addGroup(layoutOfMainPanel
                        .createParallelGroup(Alignment.LEADING).addComponent(lblLandscapeServer,
                            GroupLayout.PREFERRED_SIZE, 70, GroupLayout.PREFERRED_SIZE)
                        .addComponent(lblSiteUserId).addComponent(lblPassword))
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addGroup(layoutOfMainPanel.createParallelGroup(Alignment.LEADING, false)
                        .addComponent(this.txtLandscapeUrl, GroupLayout.PREFERRED_SIZE, 350,
                            GroupLayout.PREFERRED_SIZE)
                    .addGroup(layoutOfMainPanel.createParallelGroup(Alignment.TRAILING, false)
                        .addComponent(this.pwdSiteUserPassword, Alignment.LEADING)
                        .addComponent(this.txtSiteUserId, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 175,
                            Short.MAX_VALUE))))).addContainerGap()));
        // Vertical layout: info area fixed at 60 px, then three baseline-aligned label-and-field
        // rows 18 px apart, with the URL label fixed at 20 px high.
        layoutOfMainPanel.setVerticalGroup(layoutOfMainPanel.createParallelGroup(Alignment.LEADING)
            .addGroup(layoutOfMainPanel.createSequentialGroup().addContainerGap()
            .addComponent(txtrInfo, GroupLayout.PREFERRED_SIZE, 60, GroupLayout.PREFERRED_SIZE).addGap(18)
            .addGroup(layoutOfMainPanel.createParallelGroup(Alignment.BASELINE)
                .addComponent(lblLandscapeServer, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                .addComponent(this.txtLandscapeUrl, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
                    GroupLayout.PREFERRED_SIZE))
            .addGap(18).addGroup(layoutOfMainPanel.createParallelGroup(Alignment.BASELINE)
                .addComponent(lblSiteUserId).addComponent(this.txtSiteUserId, GroupLayout.PREFERRED_SIZE,
                    GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
            .addGap(18).addGroup(layoutOfMainPanel.createParallelGroup(Alignment.BASELINE)
                .addComponent(lblPassword).addComponent(this.pwdSiteUserPassword, GroupLayout.PREFERRED_SIZE,
                    GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addContainerGap()));
        // Linking horizontal size gives the user and password fields one common width, the larger
        // of their preferred widths.
        layoutOfMainPanel.linkSize(SwingConstants.HORIZONTAL,
            new Component[] {this.txtSiteUserId, this.pwdSiteUserPassword});
        setLayout(layoutOfMainPanel);
    }

    @Override
    protected void onInitialize(final WizardPurpose purpose) {
        
        final ParameterAccess parameters = this.configuration().parameters();

        // No getValue call here passes a second argument, including the user ID read.
        this.txtLandscapeUrl.setText(parameters.getValue(Parameter.LandscapeServiceUrl));
        this.txtSiteUserId.setText(parameters.getValue(Parameter.SiteUserID));
        this.pwdSiteUserPassword.setText(parameters.getValue(Parameter.SiteUserPassword));
    }

    @Override
    public String getTitle() {
        return TEXT_TITLE.toString();
    }

    @Override
    public void collectData() {
        
        final ParameterAccess parameters = this.configuration().parameters();

        // All three values are written every time; the password is passed as the char array from
        // getPassword, not as a String.
        parameters.setValue(Parameter.LandscapeServiceUrl, this.txtLandscapeUrl.getText());
        parameters.setValue(Parameter.SiteUserID, this.txtSiteUserId.getText());
        parameters.setValue(Parameter.SiteUserPassword, this.pwdSiteUserPassword.getPassword());
    }
}
