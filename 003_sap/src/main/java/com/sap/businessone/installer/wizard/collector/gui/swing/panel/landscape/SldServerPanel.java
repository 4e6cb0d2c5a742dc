/*
 * Collects the SLD landscape server's address and port and, unless the landscape installation type
 * is "create", the site user's ID and password. The constructor builds two read-only info areas,
 * labelled inputs and a GroupLayout. onInitialize copies stored parameters into the inputs,
 * onDisplay picks the info texts and hides the credential rows, and collectData writes the inputs
 * back. onDisplay and collectData both test whether LandscapeInstallationType equals "create", and
 * in that case the credentials are neither shown nor stored.
 */
package com.sap.businessone.installer.wizard.collector.gui.swing.panel.landscape;

import com.sap.businessone.installer.configuration.components.component.FeatureKey;
import com.sap.businessone.installer.configuration.components.component.attribute.Purpose;
import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.configuration.parameters.ParameterAccess;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.InstallWizard.WizardPurpose;
import com.sap.businessone.installer.wizard.collector.gui.swing.listener.ReconfigurationListener;
import com.sap.businessone.installer.wizard.collector.gui.swing.panel.AbstractWizardPanel;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;

/**
 * Wizard panel to enter address, port and credentials for SLD server
 */
public final class SldServerPanel extends AbstractWizardPanel {

    private static final long serialVersionUID = 1L;

    // Input fields
    private final JTextField txtLandscapeServerAddress;
    private final JTextField txtLandscapeServerPort;
    private final JTextField txtSiteUserId;
    private final JPasswordField pwdSiteUserPassword;
    /**
     * These labels are fields, unlike the server and port labels, because onDisplay switches their
     * visibility together with the credential inputs.
     */
    private JLabel lblSiteUserId;
    private JLabel lblPassword;
    /**
     * Read-only info areas whose text is not set at construction; onDisplay chooses it from the
     * installation type and the SLD feature selection.
     */
    private JTextArea txtrInfo1 = new JTextArea();
    private JTextArea txtrInfo2;

    /**
     * Create the panel.
     * @param wizard Wizard
     */
    public SldServerPanel(final InstallWizard wizard) {
        
        super(wizard);

        // Word-boundary line wrapping lets long translated texts flow within the width the layout
        // gives the area, and setEditable(false) keeps them as display text.
        this.txtrInfo1.setWrapStyleWord(true);
        this.txtrInfo1.setLineWrap(true);
        this.txtrInfo1.setEditable(false);        

        this.txtrInfo2 = new JTextArea();
        this.txtrInfo2.setWrapStyleWord(true);
        this.txtrInfo2.setLineWrap(true);
        this.txtrInfo2.setEditable(false);
        

        final JLabel lblLandscapeServer = new JLabel(Translation.getString("SldServer.location.server"));

        this.txtLandscapeServerAddress = new JTextField();
        // Each input registers a ReconfigurationListener as ancestor listener, paired with the
        // same Parameter that collectData later writes from that input.
        this.txtLandscapeServerAddress.addAncestorListener(new ReconfigurationListener(wizard,
                Parameter.LandscapeServerAddress));

        final JLabel lblPort = new JLabel(Translation.getString("SldServer.location.port"));

        this.txtLandscapeServerPort = new JTextField();
        this.txtLandscapeServerPort.addAncestorListener(new ReconfigurationListener(wizard,
                Parameter.LandscapeServerPort));

        this.lblSiteUserId = new JLabel(Translation.getString("SldServer.credentials.user"));

        this.txtSiteUserId = new JTextField();
        this.txtSiteUserId.addAncestorListener(new ReconfigurationListener(wizard, Parameter.SiteUserID));

        this.lblPassword =  new JLabel(Translation.getString("SldServer.credentials.password"));

        this.pwdSiteUserPassword = new JPasswordField();
        this.pwdSiteUserPassword.addAncestorListener(new ReconfigurationListener(wizard,
                Parameter.SiteUserPassword));

        final GroupLayout layoutOfMainPanel = new GroupLayout(this);
        // Horizontal layout: both info areas span the full width. Below them run a label column,
        // then the input column, then a 55 px gap, the port label, a port field fixed at 87 px and
        // 62 px of trailing space. The address field prefers 217 px and may stretch, and the
        // non-resizable parallel group lets the user and password fields follow its width.
        layoutOfMainPanel.setHorizontalGroup(layoutOfMainPanel.createParallelGroup(Alignment.LEADING).addGroup(
                Alignment.TRAILING,
                layoutOfMainPanel.createSequentialGroup().addContainerGap().addGroup(layoutOfMainPanel
                        .createParallelGroup(Alignment.TRAILING).addComponent(txtrInfo2, Alignment.LEADING)
                        .addComponent(txtrInfo1, Alignment.LEADING).addGroup(Alignment.LEADING,
                                layoutOfMainPanel.createSequentialGroup().addGroup(layoutOfMainPanel
                                        .createParallelGroup(Alignment.LEADING).addComponent(lblLandscapeServer)
                                        .addComponent(lblSiteUserId).addComponent(lblPassword))
                                        .addPreferredGap(ComponentPlacement.RELATED)
                                        .addGroup(layoutOfMainPanel.createParallelGroup(Alignment.LEADING, false)
                                                .addComponent(txtLandscapeServerAddress,
                                                        GroupLayout.DEFAULT_SIZE, 217, Short.MAX_VALUE)
                                                .addComponent(txtSiteUserId).addComponent(pwdSiteUserPassword))
                                        .addGap(55).addComponent(lblPort).addPreferredGap(ComponentPlacement.UNRELATED)
                                        .addComponent(txtLandscapeServerPort, GroupLayout.PREFERRED_SIZE, 87,
                                                GroupLayout.PREFERRED_SIZE)
                                        .addGap(62)))
                        .addGap(1)));
        // Vertical layout: info areas fixed at 43 and 32 px high, then three baseline-aligned rows
        // 18 px apart, with the port sharing the address row. The last container gap prefers 191
        // px but can grow, so extra height collects at the bottom.
        layoutOfMainPanel
                .setVerticalGroup(layoutOfMainPanel.createParallelGroup(Alignment.LEADING).addGroup(layoutOfMainPanel
                        .createSequentialGroup().addContainerGap().addComponent(txtrInfo1, GroupLayout.PREFERRED_SIZE,
                            43, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(txtrInfo2, GroupLayout.PREFERRED_SIZE, 32, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addGroup(layoutOfMainPanel.createParallelGroup(Alignment.BASELINE)
                                .addComponent(lblLandscapeServer)
                                .addComponent(txtLandscapeServerAddress, GroupLayout.PREFERRED_SIZE,
                                        GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addComponent(lblPort).addComponent(txtLandscapeServerPort,
                                        GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
                                        GroupLayout.PREFERRED_SIZE))
                        .addGap(18)
                        .addGroup(layoutOfMainPanel
                                .createParallelGroup(Alignment.BASELINE).addComponent(lblSiteUserId).addComponent(
                                        txtSiteUserId, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
                                        GroupLayout.PREFERRED_SIZE))
                        .addGap(18)
                        .addGroup(layoutOfMainPanel
                                .createParallelGroup(Alignment.BASELINE).addComponent(lblPassword).addComponent(
                                        pwdSiteUserPassword, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
                                        GroupLayout.PREFERRED_SIZE))
                        .addContainerGap(191, Short.MAX_VALUE)));
        setLayout(layoutOfMainPanel);
    }

    @Override
    protected void onInitialize(final WizardPurpose purpose) {
        // Only the user ID read passes a second argument to getValue, "B1SiteUser"; address, port
        // and password are read with the one-argument form.
        ParameterAccess parameters = this.configuration().parameters();

        txtLandscapeServerAddress.setText(parameters.getValue(Parameter.LandscapeServerAddress));
        txtLandscapeServerPort.setText(parameters.getValue(Parameter.LandscapeServerPort));
        txtSiteUserId.setText(parameters.getValue(Parameter.SiteUserID, "B1SiteUser"));
        pwdSiteUserPassword.setText(parameters.getValue(Parameter.SiteUserPassword));
    }

    @Override
    protected void onDisplay(final WizardPurpose purpose) {
        ParameterAccess parameters = wizard.configuration().parameters();
        boolean createSLD = parameters.compare(Parameter.LandscapeInstallationType, "create");
        // Three cases pick the texts. Type "create" uses the createSLD pair. Otherwise, if the SLD
        // feature is selected for INSTALL, the panel uses the connectSLD first text with the
        // generic second one. Otherwise it uses both generic texts.
        if (parameters.compare(Parameter.LandscapeInstallationType, "create")){
            txtrInfo1.setText(Translation.getString("SLDServerPanel.txtr.info1_createSLD"));
            txtrInfo2.setText(Translation.getString("SLDServerPanel.txtr.info2_createSLD"));
        }else{
            if (FeatureKey.SLD.isSelectedFor(wizard.configuration(), Purpose.INSTALL)){
                txtrInfo1.setText(Translation.getString("SLDServerPanel.txtr.info1_connectSLD"));
                txtrInfo2.setText(Translation.getString("SLDServerPanel.txtr.info2"));
            }
            else{
                txtrInfo1.setText(Translation.getString("SLDServerPanel.txtr.info1"));
                txtrInfo2.setText(Translation.getString("SLDServerPanel.txtr.info2"));                
            }
        }
        // In create mode all four credential components are hidden, and collectData then skips
        // SiteUserID and SiteUserPassword. Example: type "create" hides them, and any other value
        // shows them.
        lblSiteUserId.setVisible(!createSLD);
        txtSiteUserId.setVisible(!createSLD);
        lblPassword.setVisible(!createSLD);
        pwdSiteUserPassword.setVisible(!createSLD);
    }
    
    @Override
    public String getTitle() {
        return Translation.getString("SldServer.title");
    }

    @Override
    public void collectData() {
        ParameterAccess parameters = this.configuration().parameters();
        boolean createSLD = parameters.compare(Parameter.LandscapeInstallationType, "create");

        // Address and port are stored as typed in every mode; the port is kept as text and not
        // parsed here.
        parameters.setValue(Parameter.LandscapeServerAddress, txtLandscapeServerAddress.getText());
        parameters.setValue(Parameter.LandscapeServerPort, txtLandscapeServerPort.getText());

        // Credentials are written back only when their rows were visible, so a "create" run leaves
        // the SiteUserID and SiteUserPassword parameters as the configuration already held them.
        if (!createSLD){
            parameters.setValue(Parameter.SiteUserID, txtSiteUserId.getText());
            parameters.setValue(Parameter.SiteUserPassword, pwdSiteUserPassword.getPassword());
        }
    }
}
