/*
 * Wizard page that lets the user choose between restarting now or later. It asks for a user and
 * password only when "now" is chosen and the configured database server address is reported as
 * remote. Both radio buttons share one listener that re-evaluates that condition on every click.
 * The listener either shows the credentials section, filled from stored parameters, or hides it
 * and clears its fields. onInitialize selects a button from the stored restart flag and decides
 * the section itself, and collectData writes the flag, user and password back to the parameters.
 */
package com.sap.businessone.installer.wizard.collector.gui.swing.panel;

import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.configuration.parameters.ParameterAccess;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.border.TitledBorder;

public final class HanaRestartPanel extends AbstractWizardPanel {

    private static final long serialVersionUID = 1L;
    /**
     * After onInitialize exactly one of these is selected, because both belong to
     * radioButtonGroup.
     */
    private final JRadioButton rdbtnRestartNow, rdbtnRestartLater;
    private final ButtonGroup radioButtonGroup;
    /**
     * Titled container for the user and password rows; its visibility follows the radio choice and
     * the server address, not the user directly.
     */
    private final JPanel panel;
    private final JLabel lblUser, lblPassword;
    private final JTextField txtUser;
    private final JPasswordField pwdPassword;

    public HanaRestartPanel(InstallWizard wizard) {

        super(wizard);
        setBackground(Color.WHITE);

        JTextArea txtrRestartInfo = new JTextArea();
        txtrRestartInfo.setWrapStyleWord(true);
        txtrRestartInfo.setLineWrap(true);
        txtrRestartInfo.setEditable(false);
        txtrRestartInfo.setText(Translation.getString("HanaRestartPanel.lbl.reboot.xapp"));

        // A single listener instance serves both buttons; it never looks at which one fired and
        // recomputes everything from the current selection.
        ActionListener buttonListener = new ButtonListener();

        rdbtnRestartLater = new JRadioButton(Translation.getString("HanaRestartPanel.rdbtn.reboot.xapp.later"));
        rdbtnRestartLater.setBackground(Color.WHITE);
        rdbtnRestartLater.addActionListener(buttonListener);

        rdbtnRestartNow = new JRadioButton(Translation.getString("HanaRestartPanel.rdbtn.reboot.xapp.now"));
        rdbtnRestartNow.setBackground(Color.WHITE);
        rdbtnRestartNow.addActionListener(buttonListener);

        // The group makes the buttons mutually exclusive, so checking isSelected on
        // rdbtnRestartNow alone is enough to decide the restart flag.
        radioButtonGroup = new ButtonGroup();
        radioButtonGroup.add(rdbtnRestartNow);
        radioButtonGroup.add(rdbtnRestartLater);

        panel = new JPanel();
        panel.setBackground(Color.WHITE);
        panel.setBorder(new TitledBorder(null, Translation.getString("HanaRestartPanel.section.credentials"), TitledBorder.LEADING,
                TitledBorder.TOP, null, null));

        lblUser = new JLabel(Translation.getString("HanaRestartPanel.section.credentials.user"));
        lblPassword = new JLabel(Translation.getString("HanaRestartPanel.section.credentials.password"));
        txtUser = new JTextField();
        pwdPassword = new JPasswordField();

        // Vertical order is info text, the later option, the now option, then the credentials
        // panel; horizontally the panel is indented 33 pixels and fixed at 300 wide.
        GroupLayout groupLayout = new GroupLayout(this);
        groupLayout.setHorizontalGroup(groupLayout.createParallelGroup(Alignment.LEADING).addGroup(groupLayout.createSequentialGroup().addGroup(
                groupLayout.createParallelGroup(Alignment.LEADING).addGroup(groupLayout.createSequentialGroup().addContainerGap().addGroup(
                        groupLayout.createParallelGroup(Alignment.LEADING).addComponent(rdbtnRestartNow, GroupLayout.PREFERRED_SIZE, 250, GroupLayout.PREFERRED_SIZE)
                        .addComponent(rdbtnRestartLater, GroupLayout.PREFERRED_SIZE, 250, GroupLayout.PREFERRED_SIZE))).addGroup(
                                groupLayout.createSequentialGroup().addGap(33).addComponent(panel, GroupLayout.PREFERRED_SIZE, 300, GroupLayout.PREFERRED_SIZE)).addGroup(
                                        groupLayout.createSequentialGroup().addContainerGap().addComponent(txtrRestartInfo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
                                                Short.MAX_VALUE)))
                .addContainerGap()));
        groupLayout.setVerticalGroup(groupLayout.createParallelGroup(Alignment.LEADING).addGroup(groupLayout.createSequentialGroup().addContainerGap().addComponent(txtrRestartInfo,
                GroupLayout.PREFERRED_SIZE, 47, GroupLayout.PREFERRED_SIZE).addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(rdbtnRestartLater, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE).addPreferredGap(ComponentPlacement.UNRELATED).addComponent(rdbtnRestartNow,
                        GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(ComponentPlacement.UNRELATED).addComponent(panel, GroupLayout.PREFERRED_SIZE, 85, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(102, Short.MAX_VALUE)));

        // Inside the panel the labels sit right-aligned in a 100-pixel column and the fields grow
        // from 154 pixels to fill the remaining width.
        GroupLayout layoutPanel = new GroupLayout(panel);
        layoutPanel.setHorizontalGroup(layoutPanel.createParallelGroup(Alignment.LEADING).addGroup(layoutPanel.createSequentialGroup().addContainerGap()
                .addGroup(layoutPanel.createParallelGroup(Alignment.TRAILING).addComponent(lblUser, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE).addComponent(lblPassword,
                        GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(layoutPanel.createParallelGroup(Alignment.LEADING).addComponent(pwdPassword, GroupLayout.DEFAULT_SIZE, 154, Short.MAX_VALUE)
                        .addComponent(txtUser, GroupLayout.DEFAULT_SIZE, 154, Short.MAX_VALUE))
                .addContainerGap()));
        layoutPanel.setVerticalGroup(layoutPanel.createParallelGroup(Alignment.LEADING).addGroup(layoutPanel.createSequentialGroup().addContainerGap()
                .addGroup(layoutPanel.createParallelGroup(Alignment.BASELINE).addComponent(lblUser, GroupLayout.PREFERRED_SIZE, 19, GroupLayout.PREFERRED_SIZE).addComponent(txtUser,
                        GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(layoutPanel.createParallelGroup(Alignment.LEADING).addComponent(lblPassword, GroupLayout.PREFERRED_SIZE, 19, GroupLayout.PREFERRED_SIZE)
                        .addComponent(pwdPassword, GroupLayout.PREFERRED_SIZE, 19, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
        panel.setLayout(layoutPanel);
        setLayout(groupLayout);
    }

    @Override
    public String getTitle() {

        return Translation.getString("HanaRestartPanel.title");
    }

    /**
     * Starts with the choice taken from Parameter.HanaShouldRestart. setSelected fires no action
     * event, so the credentials section is shown here when that choice requires it.
     */
    @Override
    protected void onInitialize(InstallWizard.WizardPurpose purpose) {

        // Hidden first so a section left visible from an earlier pass does not stay shown when the
        // current state no longer calls for it; the field contents are not touched here.
        panel.setVisible(false);
        selectRadioButton();
        if (shouldDisplayCredentials()) {
            displayCredentials();
        }
    }

    private void selectRadioButton() {

        // True selects the now option, false selects the later one.
        final boolean now = configuration().parameters().asBoolean(Parameter.HanaShouldRestart);
        (now ? rdbtnRestartNow : rdbtnRestartLater).setSelected(true);
    }

    private boolean shouldDisplayCredentials() {

        // Both checks must hold: with the later option selected, or with an address the access
        // system does not report as remote, no credentials are asked for.
        final String address = configuration().parameters().getValue(Parameter.HanaDatabaseServer);
        return rdbtnRestartNow.isSelected() && machine().accessSystem().isAddressRemote(address);
    }

    private void displayCredentials() {

        panel.setVisible(true);
        final ParameterAccess parameters = configuration().parameters();
        // The fields are filled only when a user ID is stored; otherwise they keep their current
        // text, which is empty if hideCredentials ran before.
        if (parameters.hasValue(Parameter.HanaSystemUserID)) {
            txtUser.setText(parameters.getValue(Parameter.HanaSystemUserID));
            // The stored password is copied together with the user, without a separate check that
            // it has a value.
            pwdPassword.setText(parameters.getValue(Parameter.HanaSystemPassword));
        }
    }

    private void hideCredentials() {

        panel.setVisible(false);
        // Clearing here means that a later collectData, run while the section is hidden, writes
        // empty user and password values instead of earlier input.
        txtUser.setText("");
        pwdPassword.setText("");
    }

    @Override
    public void collectData() {

        final ParameterAccess parameters = configuration().parameters();
        // Written on every collect, whether or not the credentials section is visible.
        parameters.setValue(Parameter.HanaShouldRestart, rdbtnRestartNow.isSelected());
        parameters.setValue(Parameter.HanaSystemUserID, txtUser.getText());
        // getPassword returns a char array, so the password reaches setValue as characters rather
        // than as a String.
        parameters.setValue(Parameter.HanaSystemPassword, pwdPassword.getPassword());
    }

    /**
     * Reacts to a click on either option by showing or hiding the credentials section; the event
     * object itself is not inspected.
     */
    private final class ButtonListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent event) {

            if (HanaRestartPanel.this.shouldDisplayCredentials()) {
                HanaRestartPanel.this.displayCredentials();
            } else {
                HanaRestartPanel.this.hideCredentials();
            }
        }
    }

}
