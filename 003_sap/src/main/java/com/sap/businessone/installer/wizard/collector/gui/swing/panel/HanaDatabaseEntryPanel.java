/*
 * Edits one backup HANA server entry through two titled sections: the HANA database fields
 * (server, port, user, password) and the system credentials (user, password). onDisplay turns the
 * wizard's buttons into an OK/Cancel pair and fills the fields from the BackupHanaServerSelected
 * parameter, or clears them when that parameter has no value. collectData reads the fields back,
 * splits them into system and database credentials, and marshals the pair under
 * BackupHanaServerCreated, a different key from the one it was read from. The server address sits
 * in the HANA section but is stored in the system credentials.
 */
package com.sap.businessone.installer.wizard.collector.gui.swing.panel;

import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.configuration.parameters.ParameterAccess;
import com.sap.businessone.installer.configuration.parameters.xml.BackupHanaServer;
import com.sap.businessone.installer.configuration.parameters.xml.DatabaseCredentials;
import com.sap.businessone.installer.configuration.parameters.xml.SystemCredentials;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.collector.ButtonAccess;

import java.awt.Color;
import java.awt.Component;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

/**
 * Holds no state beyond its Swing components; the configuration parameters are the only input and
 * output.
 */
public final class HanaDatabaseEntryPanel extends AbstractWizardPanel {

    @SuppressWarnings("unused")
    private static final long serialVersionUID = 1L;

    private final JPanel panelSystemCredentials;
    /**
     * Built at declaration, unlike the other components, but configured in the constructor like
     * the rest.
     */
    private final JPanel panelHanaCredentials = new JPanel();
    private final JLabel lblServer;
    private final JLabel lblPort;
    private final JLabel lblUser;
    private final JLabel lblPassword;
    private final JLabel lblSystemUser;
    private final JLabel lblSystemPassword;
    /**
     * Shown in the HANA section, yet loaded from and saved to the system credentials' address, not
     * the database credentials.
     */
    private final JTextField txtServer;
    /**
     * Kept as free text; nothing here parses or range-checks the port.
     */
    private final JTextField txtPort;
    private final JTextField txtUser;
    private final JTextField txtSystemUser;
    private final JPasswordField pwdPassword;
    private final JPasswordField pwdSystemPassword;

    /**
     * Only builds and lays out components; field values are loaded later by onDisplay, so a fresh
     * panel shows empty fields.
     */
    public HanaDatabaseEntryPanel(InstallWizard wizard) {
        super(wizard);

        panelHanaCredentials.setBackground(Color.WHITE);
        // Both sections use the same border style and differ only in their translated title.
        panelHanaCredentials.setBorder(createBorder(Translation.getString("HanaDatabaseEntry.section.hana")));

        panelSystemCredentials = new JPanel();
        panelSystemCredentials.setBackground(Color.WHITE);
        panelSystemCredentials.setBorder(createBorder(Translation.getString("HanaDatabaseEntry.section.system")));

        lblServer = new JLabel(Translation.getString("HanaDatabaseEntry.credentials.server"));
        txtServer = new JTextField();

        lblPort = new JLabel(Translation.getString("HanaDatabaseEntry.credentials.port"));
        txtPort = new JTextField();

        lblUser = new JLabel(Translation.getString("HanaDatabaseEntry.credentials.user"));
        txtUser = new JTextField();

        lblPassword = new JLabel(Translation.getString("HanaDatabaseEntry.credentials.password"));
        pwdPassword = new JPasswordField();

        // The system user and password labels reuse the database label keys, so the two sections
        // are told apart only by their titles.
        lblSystemUser = new JLabel(Translation.getString("HanaDatabaseEntry.credentials.user"));
        txtSystemUser = new JTextField();

        lblSystemPassword = new JLabel(Translation.getString("HanaDatabaseEntry.credentials.password"));
        pwdSystemPassword = new JPasswordField();

        // Layout

        GroupLayout groupLayout = new GroupLayout(this);
        // Both sections sit left-aligned in one column at a fixed width of 450; the trailing gap
        // (at least 105) grows to take any extra width, so the sections never stretch.
        groupLayout.setHorizontalGroup(groupLayout.createParallelGroup(Alignment.TRAILING)
                .addGroup(Alignment.LEADING, groupLayout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
                                .addComponent(panelSystemCredentials, GroupLayout.PREFERRED_SIZE, 450, GroupLayout.PREFERRED_SIZE)
                                .addComponent(panelHanaCredentials, GroupLayout.PREFERRED_SIZE, 450, GroupLayout.PREFERRED_SIZE)
                        )
                        .addContainerGap(105, Short.MAX_VALUE))
        );
        // HANA section on top at 138 high, 26 pixels of space, then the system section at 87 high;
        // the bottom gap (at least 62) absorbs extra height.
        groupLayout.setVerticalGroup(groupLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(groupLayout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(panelHanaCredentials, GroupLayout.PREFERRED_SIZE, 138, GroupLayout.PREFERRED_SIZE)
                        .addGap(26)
                        .addComponent(panelSystemCredentials, GroupLayout.PREFERRED_SIZE, 87, GroupLayout.PREFERRED_SIZE)
                        .addContainerGap(62, Short.MAX_VALUE))
        );

        GroupLayout layoutPanelSystemCredentials = new GroupLayout(panelSystemCredentials);
        // Each row is a label followed by a field that prefers 435 pixels and may grow without
        // limit inside the section.
        layoutPanelSystemCredentials.setHorizontalGroup(
                layoutPanelSystemCredentials.createParallelGroup(Alignment.LEADING)
                        .addGroup(layoutPanelSystemCredentials.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layoutPanelSystemCredentials.createParallelGroup(Alignment.LEADING)
                                        .addGroup(layoutPanelSystemCredentials.createSequentialGroup()
                                                .addComponent(lblSystemUser)
                                                .addPreferredGap(ComponentPlacement.RELATED)
                                                .addComponent(txtSystemUser, GroupLayout.DEFAULT_SIZE, 435, Short.MAX_VALUE))
                                        .addGroup(layoutPanelSystemCredentials.createSequentialGroup()
                                                .addComponent(lblSystemPassword, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE)
                                                .addPreferredGap(ComponentPlacement.RELATED)
                                                .addComponent(pwdSystemPassword, GroupLayout.DEFAULT_SIZE, 435, Short.MAX_VALUE)))
                                .addContainerGap())
        );
        // Label and field of each row share a baseline; the bottom gap starts at 19 and can grow.
        layoutPanelSystemCredentials.setVerticalGroup(
                layoutPanelSystemCredentials.createParallelGroup(Alignment.LEADING)
                        .addGroup(layoutPanelSystemCredentials.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layoutPanelSystemCredentials.createParallelGroup(Alignment.BASELINE)
                                        .addComponent(lblSystemUser)
                                        .addComponent(txtSystemUser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addGroup(layoutPanelSystemCredentials.createParallelGroup(Alignment.BASELINE)
                                        .addComponent(lblSystemPassword)
                                        .addComponent(pwdSystemPassword, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addContainerGap(19, Short.MAX_VALUE))
        );
        // Gives both labels one shared width (the password label asks for 100), so both fields
        // start at the same x.
        layoutPanelSystemCredentials.linkSize(SwingConstants.HORIZONTAL, new Component[]{lblSystemUser, lblSystemPassword});
        panelSystemCredentials.setLayout(layoutPanelSystemCredentials);


        // Same row pattern as the system section, with four rows; the server label asks for a
        // width of 100.
        GroupLayout layoutPanelHanaCredentials = new GroupLayout(panelHanaCredentials);
        layoutPanelHanaCredentials.setHorizontalGroup(
                layoutPanelHanaCredentials.createParallelGroup(Alignment.LEADING)
                        .addGroup(layoutPanelHanaCredentials.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layoutPanelHanaCredentials.createParallelGroup(Alignment.LEADING)
                                        .addGroup(layoutPanelHanaCredentials.createSequentialGroup()
                                                .addComponent(lblServer, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE)
                                                .addPreferredGap(ComponentPlacement.RELATED)
                                                .addComponent(txtServer, GroupLayout.DEFAULT_SIZE, 435, Short.MAX_VALUE))
                                        .addGroup(layoutPanelHanaCredentials.createSequentialGroup()
                                                .addComponent(lblPort)
                                                .addPreferredGap(ComponentPlacement.RELATED)
                                                .addComponent(txtPort, GroupLayout.DEFAULT_SIZE, 435, Short.MAX_VALUE))
                                        .addGroup(layoutPanelHanaCredentials.createSequentialGroup()
                                                .addComponent(lblUser)
                                                .addPreferredGap(ComponentPlacement.RELATED)
                                                .addComponent(txtUser, GroupLayout.DEFAULT_SIZE, 435, Short.MAX_VALUE))
                                        .addGroup(layoutPanelHanaCredentials.createSequentialGroup()
                                                .addComponent(lblPassword)
                                                .addPreferredGap(ComponentPlacement.RELATED)
                                                .addComponent(pwdPassword, GroupLayout.DEFAULT_SIZE, 435, Short.MAX_VALUE)))
                                .addContainerGap())
        );
        // The password field is pinned to 19 pixels high, while the other fields keep their
        // default height.
        layoutPanelHanaCredentials.setVerticalGroup(
                layoutPanelHanaCredentials.createParallelGroup(Alignment.LEADING)
                        .addGroup(layoutPanelHanaCredentials.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layoutPanelHanaCredentials.createParallelGroup(Alignment.BASELINE)
                                        .addComponent(lblServer)
                                        .addComponent(txtServer, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addGroup(layoutPanelHanaCredentials.createParallelGroup(Alignment.BASELINE)
                                        .addComponent(lblPort)
                                        .addComponent(txtPort, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addGroup(layoutPanelHanaCredentials.createParallelGroup(Alignment.BASELINE)
                                        .addComponent(lblUser)
                                        .addComponent(txtUser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addGroup(layoutPanelHanaCredentials.createParallelGroup(Alignment.BASELINE)
                                        .addComponent(lblPassword)
                                        .addComponent(pwdPassword, GroupLayout.PREFERRED_SIZE, 19, GroupLayout.PREFERRED_SIZE))
                                .addContainerGap(22, Short.MAX_VALUE))
        );
        // All four labels share one width, so the four fields line up in one column.
        layoutPanelHanaCredentials.linkSize(SwingConstants.HORIZONTAL, new Component[]{lblServer, lblPort, lblUser, lblPassword});
        panelHanaCredentials.setLayout(layoutPanelHanaCredentials);
        // Set last, after both sections have their own layouts, so the outer layout works with
        // fully configured children.
        setLayout(groupLayout);
    }

    /**
     * Passing null for the border, font and colour lets TitledBorder fall back to the
     * look-and-feel defaults; the title is drawn at the top, leading edge.
     */
    private static Border createBorder(String title) {
        return new TitledBorder(null, title, TitledBorder.LEADING, TitledBorder.TOP, null, null);
    }

    @Override
    public String getTitle() {
        // Fixed title; it does not depend on features or parameters.
        return Translation.getString("HanaDatabaseEntry.title");
    }

    @Override
    protected void onDisplay(InstallWizard.WizardPurpose purpose) {
        // Only changes visibility and captions, not the buttons' actions: next is captioned OK and
        // previous Cancel, while the real cancel button is hidden.
        setupButton(ButtonAccess.ButtonKey.CANCEL, button -> button.setVisible(false));
        setupButton(ButtonAccess.ButtonKey.PREVIOUS, button -> button.setText(Translation.getString("HanaDatabaseEntry.button.cancel")));
        setupButton(ButtonAccess.ButtonKey.NEXT, button -> button.setText(Translation.getString("HanaDatabaseEntry.button.ok")));

        // Runs on every display, so earlier unsaved edits are replaced with the stored selection
        // each time the panel is shown.
        ParameterAccess parameters = configuration().parameters();
        BackupHanaServer server;

        // With no selection, an entry made of empty strings stands in, so every field below is
        // cleared rather than left with old text.
        if (parameters.hasValue(Parameter.BackupHanaServerSelected)) {
            server = parameters.unmarshal(Parameter.BackupHanaServerSelected, BackupHanaServer.class);
        } else {
            server = new BackupHanaServer(new SystemCredentials("", "", ""), new DatabaseCredentials("", "", ""));
        }

        // Address comes from the system part; port, user and password of the first section come
        // from the database part.
        txtServer.setText(server.getSystem().getAddress());
        txtPort.setText(server.getDatabase().getPort());
        txtUser.setText(server.getDatabase().getUser());
        pwdPassword.setText(server.getDatabase().getPassword());
        txtSystemUser.setText(server.getSystem().getUser());
        pwdSystemPassword.setText(server.getSystem().getPassword());
    }

    /**
     * Builds the entry from whatever the fields hold; nothing here validates it, and a blank form
     * still produces an entry.
     */
    @Override
    public void collectData() {
        // The emptiness test runs before trimming, so only a truly empty user becomes null: ""
        // gives null, but "  " passes the test and trims to "".
        String user = txtSystemUser.getText();
        // A password left empty becomes null; any other password is kept exactly as typed, spaces
        // included.
        String pass = String.valueOf(pwdSystemPassword.getPassword());

        // The address is trimmed but never turned into null, so a blank address is stored as "".
        SystemCredentials sysCred = new SystemCredentials(
                txtServer.getText().trim(),
                user.isEmpty() ? null : user.trim(),
                pass.isEmpty() ? null : pass);
        // Database values are trimmed but kept as empty strings when blank, unlike the system
        // credentials. The password is not trimmed.
        DatabaseCredentials dbCred = new DatabaseCredentials(
                txtPort.getText().trim(),
                txtUser.getText().trim(),
                String.valueOf(pwdPassword.getPassword()));

        ParameterAccess parameters = configuration().parameters();
        // Written under the created key, not the selected key read in onDisplay, so the two
        // entries stay separate parameters.
        parameters.marshal(Parameter.BackupHanaServerCreated, new BackupHanaServer(sysCred, dbCred));
    }
}
