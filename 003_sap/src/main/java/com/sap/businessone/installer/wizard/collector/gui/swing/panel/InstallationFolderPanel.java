/*
 * Wizard page where the user picks the installation folder by typing it, browsing for a directory
 * or restoring the default, and may ask for the folder's permissions to be corrected. Every change
 * to the path text, including changes made by code, runs a permissions check. That check shows the
 * fix-permissions box only when a non-empty folder fails it. onInitialize loads the stored or
 * default folder and the stored fix flag, and onDisplay reapplies the labels. collectData stores
 * the path, and stores the fix flag as true only while the box is visible and selected.
 */
package com.sap.businessone.installer.wizard.collector.gui.swing.panel;

import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.configuration.parameters.ParameterAccess;
import com.sap.businessone.installer.utils.translation.TString;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.collector.gui.swing.listener.FileSelectionListener;
import com.sap.businessone.installer.wizard.collector.gui.swing.listener.ReconfigurationListener;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.event.AncestorListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public final class InstallationFolderPanel extends AbstractWizardPanel {

    private static final long serialVersionUID = 1L;
    /**
     * An instance field rather than static because it calls configuration(); field initialisers
     * run after super(wizard) returns, so the call sees a constructed base.
     */
    private final TString TXT_INFO = configuration().translate("InstallationFolderPanel.txtr.info");
    private static final TString TXT_BUTTON_RESTORE = Translation.of("InstallationFolderPanel.btn.restore");
    private static final TString TXT_BUTTON_CHOOSE = Translation.of("InstallationFolderPanel.btn.choose");
    private static final TString TXT_PERMISSIONS_FIX = Translation.of("InstallationFolderPanel.chckbx.fixpermissions");

    private final JTextArea txtrInfo;
    private final JTextField txtInstallPath;
    private final JButton btnRestoreDefaultFolder, btnChooseFolder;
    private final JCheckBox chckbxFixPermissions;

    /**
     * Restricted to directories in the constructor before the choose button is wired to it.
     */
    private final JFileChooser fileChooser = new JFileChooser();

    /**
     * Create the panel.
     * 
     * @param wizard the wizard
     */
    public InstallationFolderPanel(InstallWizard wizard) {

        super(wizard);

        fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

        txtrInfo = new JTextArea();
        txtrInfo.setText(TXT_INFO.toString());
        txtrInfo.setEditable(false);

        // One listener instance is shared by the path field, both buttons and the checkbox, all
        // tied to the installation folder parameter.
        final AncestorListener reconfigurationListner = new ReconfigurationListener(wizard, Parameter.InstallationFolder);

        txtInstallPath = new JTextField();
        // The document listener keeps the checkbox visibility in step with the path; every setText
        // on this field, from the user or from code, goes through it.
        txtInstallPath.getDocument().addDocumentListener(new FolderTextFieldListener());
        txtInstallPath.addAncestorListener(reconfigurationListner);

        btnRestoreDefaultFolder = new JButton(TXT_BUTTON_RESTORE.toString());
        btnRestoreDefaultFolder.addAncestorListener(reconfigurationListner);
        btnRestoreDefaultFolder.addActionListener(new RestoreButtonListener());

        btnChooseFolder = new JButton(TXT_BUTTON_CHOOSE.toString());
        btnChooseFolder.addAncestorListener(reconfigurationListner);
        // The listener is handed both the directory chooser and the path field.
        btnChooseFolder.addActionListener(new FileSelectionListener(fileChooser, txtInstallPath));

        chckbxFixPermissions = new JCheckBox(TXT_PERMISSIONS_FIX.toString());
        chckbxFixPermissions.setBackground(Color.WHITE);
        chckbxFixPermissions.addAncestorListener(reconfigurationListner);

        final GroupLayout layoutOfMainPanel = new GroupLayout(this);
        layoutOfMainPanel.setHorizontalGroup(
                layoutOfMainPanel.createParallelGroup(Alignment.LEADING).addGroup(layoutOfMainPanel.createSequentialGroup().addContainerGap()
                        .addGroup(layoutOfMainPanel.createParallelGroup(Alignment.LEADING).addComponent(txtInstallPath, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 622, Short.MAX_VALUE)
                                .addGroup(Alignment.TRAILING,
                                        layoutOfMainPanel.createSequentialGroup().addComponent(btnRestoreDefaultFolder).addPreferredGap(ComponentPlacement.RELATED).addComponent(btnChooseFolder))
                                .addComponent(txtrInfo, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 622, Short.MAX_VALUE).addComponent(chckbxFixPermissions, GroupLayout.PREFERRED_SIZE, 439, GroupLayout.PREFERRED_SIZE))
                        .addContainerGap()));
        // Vertical order is the info text, the path field, the row of two buttons, then, after a
        // 116-pixel gap, the checkbox.
        layoutOfMainPanel.setVerticalGroup(layoutOfMainPanel.createParallelGroup(Alignment.LEADING).addGroup(layoutOfMainPanel.createSequentialGroup().addContainerGap()
                .addComponent(txtrInfo, GroupLayout.PREFERRED_SIZE, 55, GroupLayout.PREFERRED_SIZE).addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(txtInstallPath, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addGap(18)
                .addGroup(layoutOfMainPanel.createParallelGroup(Alignment.BASELINE).addComponent(btnChooseFolder).addComponent(btnRestoreDefaultFolder)).addGap(116)
                .addComponent(chckbxFixPermissions).addContainerGap(26, Short.MAX_VALUE)));

        setLayout(layoutOfMainPanel);
    }

    /**
     * Starts from the stored folder, or the default folder when none is stored. Setting the text
     * fires the document listener, so the permissions check also runs here.
     */
    @Override
    protected void onInitialize(InstallWizard.WizardPurpose purpose) {

        final ParameterAccess parameters = configuration().parameters();

        txtInstallPath.setText(parameters.getValue(Parameter.InstallationFolder, parameters.getDefaultValue(Parameter.InstallationFolder)));
        // Only the selection is restored; whether the box is visible is left to the permissions
        // check triggered by the path text set just above.
        chckbxFixPermissions.setSelected(parameters.asBoolean(Parameter.InstallationFolderCorrectPermissions));
    }

    @Override
    protected void onDisplay(InstallWizard.WizardPurpose purpose) {

        // Each text is read again from its TString on every display rather than kept from
        // construction.
        txtrInfo.setText(TXT_INFO.toString());
        btnRestoreDefaultFolder.setText(TXT_BUTTON_RESTORE.toString());
        btnChooseFolder.setText(TXT_BUTTON_CHOOSE.toString());
        chckbxFixPermissions.setText(TXT_PERMISSIONS_FIX.toString());
    }

    @Override
    public String getTitle() {

        return Translation.getString("InstallationFolderPanel.title");
    }

    @Override
    public void collectData() {

        final ParameterAccess parameters = configuration().parameters();
        parameters.setValue(Parameter.InstallationFolder, txtInstallPath.getText());
        // Example: the box is selected, then the path is changed to a folder that passes the
        // check; the box is hidden, so false is stored despite the selection.
        parameters.setValue(Parameter.InstallationFolderCorrectPermissions, chckbxFixPermissions.isVisible() && chckbxFixPermissions.isSelected());
    }

    private void verifyFolderPremissions(String folder) {

        // An empty path counts as passing, so the box stays hidden while the field is blank;
        // otherwise the file-system permissions check decides, and only a false result shows the
        // box.
        final boolean status = folder.isEmpty() || machine().accessFilesystem().permissionsCheck(folder);
        chckbxFixPermissions.setVisible(!status);
    }

    private class RestoreButtonListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent event) {

            final ParameterAccess parameters = InstallationFolderPanel.this.configuration().parameters();
            // Setting the default text goes through the document listener, so the permissions
            // check reruns for the default folder.
            InstallationFolderPanel.this.txtInstallPath.setText(parameters.getDefaultValue(Parameter.InstallationFolder));
        }

    }

    /**
     * All three events run the same check on the field's full current text. setText on a non-empty
     * field removes the old text and then inserts the new text. The check can therefore run once
     * on empty text, which hides the box, and again on the new path.
     */
    private class FolderTextFieldListener implements DocumentListener {

        @Override
        public void changedUpdate(DocumentEvent event) {
            // Attribute changes run the same check as text edits.
            InstallationFolderPanel.this.verifyFolderPremissions(InstallationFolderPanel.this.txtInstallPath.getText());
        }

        @Override
        public void insertUpdate(DocumentEvent event) {
            InstallationFolderPanel.this.verifyFolderPremissions(InstallationFolderPanel.this.txtInstallPath.getText());
        }

        @Override
        public void removeUpdate(DocumentEvent event) {
            InstallationFolderPanel.this.verifyFolderPremissions(InstallationFolderPanel.this.txtInstallPath.getText());
        }

    }
}
