/*
 * Collects the SAP HANA server address, port, database user and password, and keeps them in the
 * matching configuration parameters. Each field gets a ReconfigurationListener bound to its
 * parameter. onInitialize loads port, user and password and, for installation or uninstallation
 * where a password was already stored, locks address, port and user. onDisplay picks an
 * explanatory text from the features being installed and reloads the address each time it runs.
 * collectData writes all four fields back. getTitle and onDisplay rank SLD over XAPP, and a help
 * link opens the first administrator guide found under ORIG_PATH.
 */
package com.sap.businessone.installer.wizard.collector.gui.swing.panel;

import com.sap.businessone.installer.configuration.components.FeatureAccess;
import com.sap.businessone.installer.configuration.components.component.FeatureKey;
import com.sap.businessone.installer.configuration.components.component.attribute.Purpose;
import com.sap.businessone.installer.configuration.configurations.Configuration;
import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.configuration.parameters.ParameterAccess;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.collector.gui.swing.component.HyperlinkPane;
import com.sap.businessone.installer.wizard.collector.gui.swing.listener.ReconfigurationListener;

import java.awt.Component;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;

public final class HanaDatabasePanel extends AbstractWizardPanel {

    @SuppressWarnings("unused")
    private static final long serialVersionUID = 1L;

    /**
     * Read-only explanation at the top; its text is chosen and rebuilt in onDisplay.
     */
    private final JTextArea txtrInfo;

    /**
     * The only field reloaded in onDisplay; the other three are loaded in onInitialize.
     */
    private final JTextField txtHanaServerAddress;

    private final JTextField txtHanaServerPort;

    private final JTextField txtHanaUserName;

    private final JPasswordField pwdHanaUserPassword;

    /**
     * Create the panel.
     */
    public HanaDatabasePanel(InstallWizard wizard) {
        super(wizard);

        // Wraps at word boundaries and cannot be edited, so it behaves as a multi-line label.
        txtrInfo = new JTextArea();
        txtrInfo.setWrapStyleWord(true);
        txtrInfo.setLineWrap(true);
        txtrInfo.setEditable(false);

        JLabel lblSapHanaServer = new JLabel(Translation.getString("HanaDatabasePanel.lbl.server"));
        txtHanaServerAddress = new JTextField();
        // Registered as an AncestorListener, so it receives Swing's added, moved and removed
        // events for this field, together with the configuration and the parameter it belongs to.
        txtHanaServerAddress.addAncestorListener(new ReconfigurationListener(this.configuration(),
                Parameter.HanaDatabaseServer));
        // Links the label to its field, so the label's mnemonic and accessibility refer to that
        // field.
        lblSapHanaServer.setLabelFor(txtHanaServerAddress);

        JLabel lblPort = new JLabel(Translation.getString("HanaDatabasePanel.lbl.port"));
        txtHanaServerPort = new JTextField();
        txtHanaServerPort.addAncestorListener(new ReconfigurationListener(this.configuration(),
                Parameter.HanaDatabaseServerPort));
        lblPort.setLabelFor(txtHanaServerPort);

        JLabel lblDatabaseUserName = new JLabel(Translation.getString("HanaDatabasePanel.lbl.user"));
        txtHanaUserName = new JTextField();
        txtHanaUserName.addAncestorListener(new ReconfigurationListener(this.configuration(),
                Parameter.HanaDatabaseUserID));
        lblDatabaseUserName.setLabelFor(txtHanaUserName);

        JLabel lblDatabaseUserPassword = new JLabel(Translation.getString("HanaDatabasePanel.lbl.password"));
        pwdHanaUserPassword = new JPasswordField();
        pwdHanaUserPassword.addAncestorListener(new ReconfigurationListener(this.configuration(),
                Parameter.HanaDatabasePassword));
        lblDatabaseUserPassword.setLabelFor(pwdHanaUserPassword);

        // Its link text runs openAdminGuide when clicked; the pane itself is read-only.
        HyperlinkPane hlpnAdminGuide = new HyperlinkPane(machine());
        hlpnAdminGuide.setText(Translation.getString("HanaDatabasePanel.hlpn.warning.privileges"));
        hlpnAdminGuide.setHyperlink(Translation.getString("HanaDatabasePanel.hlpn.warning.link"), this::openAdminGuide);
        hlpnAdminGuide.setEditable(false);

        GroupLayout groupLayout = new GroupLayout(this);
        // Labels form a left column and fields a right column; the first row also carries the port
        // label (52) and port field (85) after a 40-pixel gap, and the info text and help link
        // span the full width from 500 upward.
        groupLayout.setHorizontalGroup(
                groupLayout.createParallelGroup(Alignment.LEADING)
                        .addGroup(groupLayout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
                                        .addComponent(hlpnAdminGuide, GroupLayout.DEFAULT_SIZE, 500, Short.MAX_VALUE)
                                        .addGroup(groupLayout.createSequentialGroup()
                                                .addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
                                                        .addComponent(lblSapHanaServer, GroupLayout.PREFERRED_SIZE, 135, GroupLayout.PREFERRED_SIZE)
                                                        .addComponent(lblDatabaseUserName, GroupLayout.PREFERRED_SIZE, 160, GroupLayout.PREFERRED_SIZE)
                                                        .addComponent(lblDatabaseUserPassword))
                                                .addPreferredGap(ComponentPlacement.RELATED)
                                                .addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
                                                        .addGroup(groupLayout.createSequentialGroup()
                                                                .addComponent(txtHanaServerAddress, GroupLayout.PREFERRED_SIZE, 190, GroupLayout.PREFERRED_SIZE)
                                                                .addGap(40)
                                                                .addComponent(lblPort, GroupLayout.PREFERRED_SIZE, 52, GroupLayout.PREFERRED_SIZE)
                                                                .addPreferredGap(ComponentPlacement.RELATED)
                                                                .addComponent(txtHanaServerPort, GroupLayout.PREFERRED_SIZE, 85, GroupLayout.PREFERRED_SIZE))
                                                        .addComponent(txtHanaUserName, GroupLayout.PREFERRED_SIZE, 190, GroupLayout.PREFERRED_SIZE)
                                                        .addComponent(pwdHanaUserPassword, GroupLayout.PREFERRED_SIZE, 190, GroupLayout.PREFERRED_SIZE)))
                                        .addComponent(txtrInfo, GroupLayout.DEFAULT_SIZE, 500, Short.MAX_VALUE))
                                .addContainerGap())
        );
        // Labels and fields are stacked as two separate columns, and their rows line up only
        // because both use 20-pixel heights and the same UNRELATED and RELATED gaps; changing one
        // side alone will misalign them. A gap of at least 163 that can grow pushes the help link
        // to the bottom.
        groupLayout.setVerticalGroup(
                groupLayout.createParallelGroup(Alignment.LEADING)
                        .addGroup(groupLayout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(txtrInfo, GroupLayout.PREFERRED_SIZE, 46, GroupLayout.PREFERRED_SIZE)
                                .addGap(18)
                                .addGroup(groupLayout.createParallelGroup(Alignment.TRAILING)
                                        .addGroup(groupLayout.createSequentialGroup()
                                                .addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
                                                        .addComponent(lblSapHanaServer, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                                                        .addComponent(lblPort)
                                                        .addComponent(txtHanaServerPort, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
                                                .addPreferredGap(ComponentPlacement.UNRELATED)
                                                .addComponent(lblDatabaseUserName, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                                                .addPreferredGap(ComponentPlacement.RELATED)
                                                .addComponent(lblDatabaseUserPassword, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
                                        .addGroup(groupLayout.createSequentialGroup()
                                                .addComponent(txtHanaServerAddress, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                                                .addPreferredGap(ComponentPlacement.UNRELATED)
                                                .addComponent(txtHanaUserName, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                                                .addPreferredGap(ComponentPlacement.RELATED)
                                                .addComponent(pwdHanaUserPassword, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)))
                                .addPreferredGap(ComponentPlacement.RELATED, 163, Short.MAX_VALUE)
                                .addComponent(hlpnAdminGuide, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE)
                                .addContainerGap())
        );
        // The three left labels share one width, so the address, user and password fields start at
        // the same x.
        groupLayout.linkSize(SwingConstants.HORIZONTAL, new Component[]{lblSapHanaServer, lblDatabaseUserName, lblDatabaseUserPassword});
        setLayout(groupLayout);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTitle() {

        Configuration config = wizard.configuration();

        // Counts a feature only when it is being installed or upgraded.
        boolean installingSLD = FeatureKey.SLD.hasPurpose(config, Purpose.INSTALL, Purpose.UPGRADE);
        boolean installingXAPP = FeatureKey.XAPP.hasPurpose(config, Purpose.INSTALL, Purpose.UPGRADE);
        // A license server on the standalone node does not count here.
        boolean installingLICENSE = FeatureKey.LICENSE.hasPurpose(config, Purpose.INSTALL, Purpose.UPGRADE) && !config.parameters().compare(Parameter.LicenseServerNode, "standalone");

        // Checked in order, so SLD wins: with both SLD and XAPP being installed, the SLD title is
        // shown.
        if (installingSLD) {
            return Translation.getString("HanaDatabasePanel.title.sld");
        } else if (installingXAPP) {
            return Translation.getString("HanaDatabasePanel.title.xapp");
        } else if (installingLICENSE) {
            return Translation.getString("HanaDatabasePanel.title.license");
        } else {
            return Translation.getString("HanaDatabasePanel.title.default");
        }
    }

    /**
     * Opens the first existing administrator guide below ORIG_PATH, or warns if none is found.
     */
    private void openAdminGuide() {

        // Each guide entry is joined to this value by plain concatenation, with no separator
        // added: "/inst" and "/docs/guide.pdf" give "/inst/docs/guide.pdf".
        String origPath = wizard.getMachine().accessShell().getEnv("ORIG_PATH");
        List<String> paths = configuration().parameters().asList(Parameter.PathToAdminGuide);

        // findFirst stops at the first path that exists, so the order of the PathToAdminGuide list
        // sets the priority.
        Optional<String> guidePath = paths.stream()
                                          .map(path -> origPath + path)
                                          .filter(wizard.getMachine().accessFilesystem()::exists)
                                          .findFirst();

        if (guidePath.isPresent()) {

            wizard.getMachine().accessFilesystem().open(guidePath.get());

        } else {

            // Reached when the list is empty or none of the joined paths exists.
            wizard.getCollectorHandler().reportWarning(
                    Translation.getString("notification.generic.warning.title"),
                    Translation.getString("notification.admin_guide.missing"));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onInitialize(InstallWizard.WizardPurpose purpose) {

        // Loads port, user and password only; the address is filled by onDisplay.
        ParameterAccess parameters = configuration().parameters();

        txtHanaServerPort.setText(parameters.getValue(Parameter.HanaDatabaseServerPort));
        txtHanaUserName.setText(parameters.getValue(Parameter.HanaDatabaseUserID));
        pwdHanaUserPassword.setText(parameters.getValue(Parameter.HanaDatabasePassword));

        switch (purpose) {

        case INSTALLATION:
        case UNINSTALLATION:

            // A non-empty original password marks a database that was configured earlier. Address,
            // port and user are locked, while the password field stays editable.
            if (!parameters.getOriginalValue(Parameter.HanaDatabasePassword).isEmpty()) {

                // Safeguard :  don't let the user change previous settings
                Stream.of(txtHanaServerAddress, txtHanaServerPort, txtHanaUserName).forEach(field -> field.setEnabled(false));
            }

            break;

        // Other purposes leave the fields as they are; nothing here enables fields that were
        // locked earlier.
        default:
            break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDisplay(InstallWizard.WizardPurpose purpose) {

        Configuration config = wizard.configuration();
        FeatureAccess features = config.features();
        ParameterAccess parameters = config.parameters();

        boolean installingSLD = FeatureKey.SLD.hasPurpose(config, Purpose.INSTALL, Purpose.UPGRADE);
        boolean installingXAPP = FeatureKey.XAPP.hasPurpose(config, Purpose.INSTALL, Purpose.UPGRADE);

        // Unlike getTitle, this tests selection with isSelectedFor. It also requires SLD not to be
        // selected and the license node not to be standalone.
        boolean isLicSrvSeparateBox = FeatureKey.LICENSE.isSelectedFor(config, Purpose.INSTALL, Purpose.UPGRADE)
                && !features.isSelected(FeatureKey.SLD)
                && !parameters.compare(Parameter.LicenseServerNode, "standalone"); // separate license server

        // Only affects the SLD text, choosing the connect variant of the message.
        boolean connectSLDInstallationAction = parameters.compare(Parameter.LandscapeInstallationType, "connect");

        // Same ranking as getTitle, SLD then XAPP then default. There is no license text of its
        // own; the license note is appended below instead.
        if (installingSLD) {

            if (connectSLDInstallationAction) {

                txtrInfo.setText(Translation.getString("HanaDatabasePanel.txtr.info.sld.connect"));

            } else {

                txtrInfo.setText(Translation.getString("HanaDatabasePanel.txtr.info.sld"));
            }

        } else if (installingXAPP) {

            txtrInfo.setText(Translation.getString("HanaDatabasePanel.txtr.info.xapp"));

        } else {

            txtrInfo.setText(Translation.getString("HanaDatabasePanel.txtr.info.default"));
        }

        // Refreshed from the parameter on every display, so the address shown always matches the
        // last stored value.
        txtHanaServerAddress.setText(parameters.getValue(Parameter.HanaDatabaseServer));

        // setText above has just replaced the whole text, so this note appears once per display
        // and does not pile up over repeated displays.
        if (isLicSrvSeparateBox) {

            txtrInfo.append(Translation.getString("HanaDatabasePanel.txt.license.info"));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void collectData() {

        // Writes every field back unconditionally, including fields locked in onInitialize.
        ParameterAccess parameters = configuration().parameters();

        // Address, port and user are trimmed before storing; an empty field is stored as "".
        parameters.setValue(Parameter.HanaDatabaseServer, txtHanaServerAddress.getText().trim());
        parameters.setValue(Parameter.HanaDatabaseServerPort, txtHanaServerPort.getText().trim());
        parameters.setValue(Parameter.HanaDatabaseUserID, txtHanaUserName.getText().trim());
        // The password goes in as the character array from the field, untrimmed, so surrounding
        // spaces are kept.
        parameters.setValue(Parameter.HanaDatabasePassword, pwdHanaUserPassword.getPassword());
    }
}
