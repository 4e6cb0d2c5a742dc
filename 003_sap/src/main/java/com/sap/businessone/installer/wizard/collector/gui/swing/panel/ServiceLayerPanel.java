/*
 * Shows and edits the Service Layer settings of the installation wizard: whether a load balancer
 * is installed, its port, the threads per server and the list of member servers. onInitialize
 * copies the stored parameters, or built-in defaults, into the widgets. collectData writes the
 * widget state back to the same four parameters. The load balancer checkbox drives the rest of the
 * panel through CheckBoxListener. Turning it off disables the port field, passes false to the
 * members panel's allowRemoteAddresses and, after a confirmation, drops remote members already
 * listed.
 */
package com.sap.businessone.installer.wizard.collector.gui.swing.panel;

import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.configuration.parameters.ParameterAccess;
import com.sap.businessone.installer.utils.translation.TString;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.InstallWizard.WizardPurpose;
import com.sap.businessone.installer.wizard.collector.gui.swing.listener.ReconfigurationListener;
import com.sap.businessone.installer.wizard.collector.gui.swing.subpanel.ServiceLayerMembersPanel;

import java.awt.Color;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;

public final class ServiceLayerPanel extends AbstractWizardPanel {

    private static final long serialVersionUID = 1L;

    /**
     * These defaults are used by onInitialize only when the matching parameter has no value.
     * collectData stores whatever the fields hold, not these constants.
     */
    private static final String DEFAULT_SL_PORT = "50000";
    private static final String DEFAULT_SL_THREADS = "24";
    private static final String DEFAULT_SL_SERVERS = "127.0.0.1:50001,127.0.0.1:50002,127.0.0.1:50003,127.0.0.1:50004";

    /**
     * Selected means a load balancer is installed. The stored parameter ServiceLayerMemberOnly
     * holds the inverse of this state.
     */
    private final JCheckBox chckbxInstallLoadBalancer;
    private final JLabel lblServiceLayerPortNumber;
    private final JTextField txtPortNumber;
    private final JLabel lblThreadsPerServer;
    private final JTextField txtThreadsPerServer;
    /**
     * Holds the member server list. This panel only passes it to and from the parameters as one
     * string and asks it about remote addresses.
     */
    private final ServiceLayerMembersPanel panelOfMembers;

    public ServiceLayerPanel(final InstallWizard wizard) {
        super(wizard);

        // Read-only wrapped description. It is a local variable because nothing updates it after
        // construction.
        JTextArea txtrInfo = new JTextArea();
        txtrInfo.setEditable(false);
        txtrInfo.setWrapStyleWord(true);
        txtrInfo.setLineWrap(true);
        txtrInfo.setText(Translation.getString("ServiceLayerPanel.txtr.info"));

        chckbxInstallLoadBalancer = new JCheckBox(Translation.getString("ServiceLayerPanel.chckbx.loadbalancer"));
        chckbxInstallLoadBalancer.setBackground(Color.WHITE);
        // Registered before the setSelected(true) at the end of the constructor, so that call
        // already runs the listener and sets up the dependent widgets.
        chckbxInstallLoadBalancer.addItemListener(new CheckBoxListener());
        // Each editable widget is paired with a ReconfigurationListener for the parameter it
        // edits. As an AncestorListener it reacts when the widget is added to, removed from or
        // moved within a shown hierarchy.
        chckbxInstallLoadBalancer.addAncestorListener(
                new ReconfigurationListener(wizard, Parameter.ServiceLayerMemberOnly));

        lblServiceLayerPortNumber = new JLabel(Translation.getString("ServiceLayerPanel.lbl.port"));
        lblThreadsPerServer = new JLabel(Translation.getString("ServiceLayerPanel.lbl.threads"));
        txtPortNumber = new JTextField();
        txtPortNumber.addAncestorListener(new ReconfigurationListener(wizard, Parameter.ServiceLayerPortNumber));
        txtThreadsPerServer = new JTextField();
        txtThreadsPerServer.addAncestorListener(new ReconfigurationListener(wizard, Parameter.ServiceLayerThreadPerServer));

        // Built with the wizard. Its content is filled in onInitialize and read back in
        // collectData.
        panelOfMembers = new ServiceLayerMembersPanel(wizard);


        // Horizontal layout: a 12-pixel left indent, then one leading-aligned column holding the
        // info text, the members panel (preferred 350, growing), the threads row and the checkbox
        // row. The threads field is fixed at 90 pixels, and the port field prefers 90 followed by
        // a 15-pixel gap.
        GroupLayout layoutOfMainPanel = new GroupLayout(this);
        layoutOfMainPanel.setHorizontalGroup(layoutOfMainPanel.createParallelGroup(Alignment.LEADING)
                .addGroup(
                        layoutOfMainPanel.createSequentialGroup()
                                .addGap(12)
                                .addGroup(
                                        layoutOfMainPanel.createParallelGroup(Alignment.LEADING)
                                                .addComponent(txtrInfo,
                                                              GroupLayout.PREFERRED_SIZE,
                                                              -1,
                                                              Short.MAX_VALUE)
                                                .addComponent(panelOfMembers,
                                                              GroupLayout.DEFAULT_SIZE,
                                                              350,
                                                              Short.MAX_VALUE)
                                                .addGroup(layoutOfMainPanel.createSequentialGroup()
                                                                  .addComponent(lblThreadsPerServer,
                                                                                GroupLayout.PREFERRED_SIZE,
                                                                                360,
                                                                                GroupLayout.PREFERRED_SIZE
                                                                  )
                                                                  .addPreferredGap(ComponentPlacement.UNRELATED)
                                                                  .addComponent(txtThreadsPerServer, 90, 90, 90))
                                                .addGroup(layoutOfMainPanel.createSequentialGroup()
                                                                  .addComponent(chckbxInstallLoadBalancer,
                                                                                GroupLayout.PREFERRED_SIZE,
                                                                                320,
                                                                                GroupLayout.PREFERRED_SIZE
                                                                  )
                                                                  .addPreferredGap(ComponentPlacement.UNRELATED)
                                                                  .addComponent(lblServiceLayerPortNumber,
                                                                                GroupLayout.PREFERRED_SIZE,
                                                                                35,
                                                                                GroupLayout.PREFERRED_SIZE
                                                                  )
                                                                  .addPreferredGap(ComponentPlacement.RELATED)
                                                                  .addComponent(txtPortNumber,
                                                                                GroupLayout.PREFERRED_SIZE,
                                                                                90,
                                                                                GroupLayout.PREFERRED_SIZE
                                                                  )
                                                                  .addGap(15)))
                                .addContainerGap()));
        // The vertical order is info text, then the checkbox row with the port label and field
        // aligned on their baseline at 20 pixels high, then the members panel at a fixed 135
        // pixels, then the threads row.
        layoutOfMainPanel.setVerticalGroup(layoutOfMainPanel.createParallelGroup(Alignment.LEADING)
                .addGroup(
                        layoutOfMainPanel.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(txtrInfo, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(ComponentPlacement.UNRELATED)
                                .addGroup(
                                        layoutOfMainPanel.createParallelGroup(Alignment.BASELINE)
                                                .addComponent(chckbxInstallLoadBalancer,
                                                              GroupLayout.PREFERRED_SIZE,
                                                              20,
                                                              GroupLayout.PREFERRED_SIZE)
                                                .addComponent(lblServiceLayerPortNumber,
                                                              GroupLayout.PREFERRED_SIZE,
                                                              20,
                                                              GroupLayout.PREFERRED_SIZE)
                                                .addComponent(txtPortNumber,
                                                              GroupLayout.PREFERRED_SIZE,
                                                              20,
                                                              GroupLayout.PREFERRED_SIZE))
                                .addGap(12)
                                .addComponent(panelOfMembers, GroupLayout.PREFERRED_SIZE, 135, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(ComponentPlacement.UNRELATED)
                                .addGroup(
                                        layoutOfMainPanel.createParallelGroup(Alignment.BASELINE)
                                                .addComponent(lblThreadsPerServer,
                                                              GroupLayout.PREFERRED_SIZE,
                                                              20,
                                                              GroupLayout.PREFERRED_SIZE)
                                                .addComponent(txtThreadsPerServer,
                                                              GroupLayout.PREFERRED_SIZE,
                                                              GroupLayout.DEFAULT_SIZE,
                                                              GroupLayout.PREFERRED_SIZE))
                                .addContainerGap()));
        setLayout(layoutOfMainPanel);
        // A new JCheckBox starts unselected, so this change fires CheckBoxListener with SELECTED.
        // That enables the port label and field and allows remote member addresses before any
        // parameters are loaded.
        chckbxInstallLoadBalancer.setSelected(true);
    }

    @Override
    protected void onInitialize(final WizardPurpose purpose) {
        final ParameterAccess parameters = configuration().parameters();

        // Example: with no stored port the field shows 50000. Likewise, the members panel receives
        // the four-entry default list unless ServiceLayerServers holds a value.
        txtPortNumber.setText(parameters.getValue(Parameter.ServiceLayerPortNumber, DEFAULT_SL_PORT));
        // When the value changes, this fires CheckBoxListener. Because members are added only on
        // the last line, a deselection is checked against the member list as it stood before this
        // call and may open the remote-address dialog.
        chckbxInstallLoadBalancer.setSelected(!parameters.asBoolean(Parameter.ServiceLayerMemberOnly));
        txtThreadsPerServer.setText(parameters.getValue(Parameter.ServiceLayerThreadPerServer, DEFAULT_SL_THREADS));
        panelOfMembers.addLoadBalanceMembers(parameters.getValue(Parameter.ServiceLayerServers, DEFAULT_SL_SERVERS));
    }

    @Override
    public String getTitle() {
        return Translation.getString("ServiceLayerPanel.title");
    }

    @Override
    public void collectData() {
        final ParameterAccess parameters = configuration().parameters();

        parameters.setValue(Parameter.ServiceLayerPortNumber, txtPortNumber.getText());
        // This is the inverse mapping of onInitialize: a selected checkbox stores false for
        // ServiceLayerMemberOnly.
        parameters.setValue(Parameter.ServiceLayerMemberOnly, !chckbxInstallLoadBalancer.isSelected());
        parameters.setValue(Parameter.ServiceLayerThreadPerServer, txtThreadsPerServer.getText());
        // Stored as the string returned by the members panel, and read back by onInitialize
        // through addLoadBalanceMembers.
        parameters.setValue(Parameter.ServiceLayerServers, panelOfMembers.getLoadBalanceMembers());
    }

    /**
     * An inner class, so it can reach the panel's widgets and use ServiceLayerPanel.this as the
     * dialog parent.
     */
    private class CheckBoxListener implements ItemListener {
        /**
         * Translation handles are fetched once per listener and turned into text only when the
         * dialog opens.
         */
        private final TString dialogTitle = Translation.of("ServiceLayerPanel.dialog.ckcremote.title");
        private final TString dialogText = Translation.of("ServiceLayerPanel.dialog.ckcremote.text");

        @Override
        public void itemStateChanged(final ItemEvent event) {
            // Any state change other than SELECTED counts as removing the balancer.
            final boolean installBalancer = event.getStateChange() == ItemEvent.SELECTED;

            // Confirmation is needed only when turning the balancer off while the list holds a
            // remote address. With only local members, the widgets are switched off without
            // asking.
            if (!installBalancer && panelOfMembers.containsRemoteIP()) {
                int response = JOptionPane.showConfirmDialog(ServiceLayerPanel.this,
                                                             dialogText.toString(),
                                                             dialogTitle.toString(),
                                                             JOptionPane.OK_CANCEL_OPTION);
                // Only an explicit Cancel restores the checkbox; closing the dialog returns
                // CLOSED_OPTION and falls to the else branch like OK. Reselecting fires this
                // listener again with SELECTED, which re-enables the widgets, so returning here
                // skips the disabling below.
                if (response == JOptionPane.CANCEL_OPTION) {
                    chckbxInstallLoadBalancer.setSelected(true);
                    return;
                } else {
                    // Remote members are dropped before allowRemoteAddresses(false) runs below.
                    // The following setSelected(false) matches the current state, so it raises no
                    // new event.
                    panelOfMembers.removeRemoteLoadBalanceMembers();
                    chckbxInstallLoadBalancer.setSelected(false);
                }
            }

            // The port belongs to the load balancer, so it is editable only while the balancer is
            // chosen. The threads field stays enabled either way.
            lblServiceLayerPortNumber.setEnabled(installBalancer);
            txtPortNumber.setEnabled(installBalancer);

            // allowRemoteAddresses receives the same flag, so remote entries are permitted only
            // while the balancer is chosen.
            panelOfMembers.allowRemoteAddresses(installBalancer);
        }
    }
}
