/*
 * Lets the user choose between an existing certificate store file and a self-signed certificate
 * for SLD security. Two radio buttons in one ButtonGroup carry the action commands "self" and
 * "p12", and their item listeners tie a CertificatePanel for the store file and password to the
 * choice. onInitialize selects a button from the stored SldSecurityCertificateAction and, for any
 * value other than "self", fills the subpanel. collectData reverses this, saving the action and,
 * for the existing option, the file and password.
 */
package com.sap.businessone.installer.wizard.collector.gui.swing.panel.landscape;

import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.configuration.parameters.ParameterAccess;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.InstallWizard.WizardPurpose;
import com.sap.businessone.installer.wizard.collector.gui.swing.listener.ReconfigurationListener;
import com.sap.businessone.installer.wizard.collector.gui.swing.listener.SelectionListener;
import com.sap.businessone.installer.wizard.collector.gui.swing.panel.AbstractWizardPanel;
import com.sap.businessone.installer.wizard.collector.gui.swing.subpanel.CertificatePanel;

import java.awt.Color;

import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle.ComponentPlacement;

/**
 * Panel with universal radio button approach what certificate shall be used.
 */
public final class UniversalCertificateSelectionPanel extends AbstractWizardPanel {

    private static final long serialVersionUID = 1L;

    // Input fields
    private final JRadioButton rdbtnUseExisting;
    private final JRadioButton rdbtnUseSelfSigned;
    private final ButtonGroup radioButtonGroup;
    /**
     * The subpanel holding store file and password is created with the field, so the constructor
     * can hand it to listeners and to the layout.
     */
    private final CertificatePanel panelCertificate = new CertificatePanel();

    /**
     * Create the panel.
     * @param wizard Wizard
     */
    public UniversalCertificateSelectionPanel(final InstallWizard wizard) {
        
        super(wizard);

        // Changes to the store file and the password are routed through ReconfigurationListeners
        // bound to the certificate file and certificate password parameters.
        this.panelCertificate.setTitle(Translation.of("CertificatePanel.title.p12"));
        this.panelCertificate.addStoreFileListener(
                new ReconfigurationListener(wizard, Parameter.SldSecurityCertificateFile));
        this.panelCertificate.addPasswordListener(
                new ReconfigurationListener(wizard, Parameter.SldSecurityCertificatePassword));

        final JTextArea txtrInfo = new JTextArea();
        txtrInfo.setEditable(false);
        txtrInfo.setWrapStyleWord(true);
        txtrInfo.setLineWrap(true);
        txtrInfo.setText(Translation.getString("CertificateSelection.universal.info"));

        final JLabel lblRequest = new JLabel(Translation.getString("CertificateSelection.universal.request"));

        this.rdbtnUseExisting = new JRadioButton(
                Translation.getString("CertificateSelection.universal.option.existing"));
        this.rdbtnUseExisting.setBackground(Color.WHITE);
        // The two buttons get opposite listeners on the same subpanel, shouldShow for the existing
        // option and shouldHide for self-signed.
        this.rdbtnUseExisting.addItemListener(SelectionListener.shouldShow(this.panelCertificate));
        // Both radio buttons register a ReconfigurationListener on SldSecurityCertificateAction,
        // the parameter their action command ends up in.
        this.rdbtnUseExisting.addAncestorListener(
                new ReconfigurationListener(wizard, Parameter.SldSecurityCertificateAction));
        // The action command "p12" equals the value collectData stores for this choice, and "self"
        // below does the same for the other button; collectData reads the command back from the
        // group's selected model.
        this.rdbtnUseExisting.setActionCommand("p12");

        this.rdbtnUseSelfSigned = new JRadioButton(
                Translation.getString("CertificateSelection.universal.option.selfsigned"));
        this.rdbtnUseSelfSigned.setBackground(Color.WHITE);
        this.rdbtnUseSelfSigned.addItemListener(SelectionListener.shouldHide(this.panelCertificate));
        this.rdbtnUseSelfSigned.addAncestorListener(
                new ReconfigurationListener(wizard, Parameter.SldSecurityCertificateAction));
        this.rdbtnUseSelfSigned.setActionCommand("self");

        // The group makes the two options mutually exclusive, and collectData reads the choice
        // from the group rather than from either button.
        this.radioButtonGroup = new ButtonGroup();
        this.radioButtonGroup.add(this.rdbtnUseSelfSigned);
        this.radioButtonGroup.add(this.rdbtnUseExisting);

        final GroupLayout layoutOfMainPanel = new GroupLayout(this);
        // Horizontal layout: the radio buttons, the info area and the request label share one
        // left-aligned column, with the info area preferring 653 px and stretchable. The
        // certificate subpanel sits 33 px in from the left at a fixed 550 px width.
        layoutOfMainPanel.setHorizontalGroup(layoutOfMainPanel.createParallelGroup(Alignment.LEADING).addGroup(
                layoutOfMainPanel.createSequentialGroup().addGroup(layoutOfMainPanel
                        .createParallelGroup(Alignment.LEADING).addGroup(layoutOfMainPanel.createSequentialGroup()
                                .addContainerGap().addGroup(layoutOfMainPanel.createParallelGroup(Alignment.LEADING)
                                        .addComponent(this.rdbtnUseExisting).addComponent(this.rdbtnUseSelfSigned)
                                        .addComponent(txtrInfo, GroupLayout.DEFAULT_SIZE, 653, Short.MAX_VALUE)
                                        .addComponent(lblRequest)))
                .addGroup(layoutOfMainPanel.createSequentialGroup().addGap(33)
                        .addComponent(this.panelCertificate, GroupLayout.PREFERRED_SIZE, 550,
                                GroupLayout.PREFERRED_SIZE)))
                .addContainerGap()));
        // Vertical order: info area (fixed 42 px), request label, self-signed, existing, an 18 px
        // gap, then the subpanel fixed at 80 px high. The final gap prefers 67 px and absorbs
        // extra height.
        layoutOfMainPanel.setVerticalGroup(layoutOfMainPanel.createParallelGroup(Alignment.LEADING)
                .addGroup(layoutOfMainPanel.createSequentialGroup().addContainerGap()
                        .addComponent(txtrInfo, GroupLayout.PREFERRED_SIZE, 42, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(ComponentPlacement.RELATED).addComponent(lblRequest)
                        .addPreferredGap(ComponentPlacement.UNRELATED).addComponent(this.rdbtnUseSelfSigned)
                        .addPreferredGap(ComponentPlacement.UNRELATED).addComponent(this.rdbtnUseExisting).addGap(18)
                        .addComponent(this.panelCertificate, GroupLayout.PREFERRED_SIZE, 80,
                                GroupLayout.PREFERRED_SIZE)
                        .addContainerGap(67, Short.MAX_VALUE)));
        setLayout(layoutOfMainPanel);
    }

    @Override
    protected void onInitialize(final WizardPurpose purpose) {
        
        final ParameterAccess parameters = this.configuration().parameters();

        // Only "self" selects the self-signed option. Any other stored value falls to the default
        // case, which selects the existing option and loads file and password into the subpanel.
        // Example: "p12" and an unrecognised value both show the existing-certificate choice.
        switch (parameters.getValue(Parameter.SldSecurityCertificateAction)) {
            case "self":
                this.rdbtnUseSelfSigned.setSelected(true);
                break;
            default:
                this.rdbtnUseExisting.setSelected(true);
                this.panelCertificate.setStoreFile(parameters.getValue(Parameter.SldSecurityCertificateFile));
                this.panelCertificate.setPassword(parameters.getValue(Parameter.SldSecurityCertificatePassword));
                break;
        }
    }

    @Override
    public String getTitle() {
        return Translation.getString("CertificateSelection.universal.title");
    }

    /**
     * Collects all the data entered into the panel.
     */
    @Override
    public void collectData() {
        
        final ParameterAccess parameters = this.configuration().parameters();

        // getSelection() must return a model here, and each branch of onInitialize selects one of
        // the two buttons. The "self" case stores only the action and leaves the file and password
        // parameters as they were. The default case stores "p12" plus the subpanel's file and
        // password.
        switch (this.radioButtonGroup.getSelection().getActionCommand()) {
            case "self":
                parameters.setValue(Parameter.SldSecurityCertificateAction, "self");
                break;
            default:
                parameters.setValue(Parameter.SldSecurityCertificateAction, "p12");
                parameters.setValue(Parameter.SldSecurityCertificateFile, this.panelCertificate.getStoreFile());
                parameters.setValue(Parameter.SldSecurityCertificatePassword, this.panelCertificate.getPassword());
                break;
        }
    }
}
