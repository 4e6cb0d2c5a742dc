/*
 * Shows an explanatory header above a table of network address conflicts for two parameters, the
 * landscape server address and the HANA database server. The constructor lays out a text pane
 * above a fixed-size InstallerTable with row selection turned off. onInitialize builds a
 * NetworkAddressConflictModel bound to the wizard, installs it on the table and adds one entry for
 * each of the two parameters.
 */
package com.sap.businessone.installer.wizard.collector.gui.swing.panel;

import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.collector.gui.swing.component.InstallerTable;
import com.sap.businessone.installer.wizard.collector.gui.swing.model.NetworkAddressConflictModel;

import java.awt.Color;
import java.awt.SystemColor;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JTextPane;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.border.LineBorder;

public final class NetworkAddressConflictPanel extends AbstractWizardPanel {
	private static final long serialVersionUID = 1L;
	private final InstallerTable tabNetworkAddressConflict;

	public NetworkAddressConflictPanel(InstallWizard wizard) {
		super(wizard);

		JTextPane txtHeader = new JTextPane();
		txtHeader.setText(Translation.getString("NetworkAddressConflictPanel.txtr.info"));

		tabNetworkAddressConflict = new InstallerTable();
		// Two rows of 25 pixels fill the fixed 50-pixel height given to the table in the vertical
		// layout.
		tabNetworkAddressConflict.setRowHeight(25);
		tabNetworkAddressConflict.setBorder(new LineBorder(new Color(0, 0, 0)));
		tabNetworkAddressConflict.setBackground(SystemColor.window);
		tabNetworkAddressConflict.setRowSelectionAllowed(false);

		GroupLayout layoutOfMainPanel = new GroupLayout(this);
		layoutOfMainPanel.setHorizontalGroup(layoutOfMainPanel.createParallelGroup(Alignment.LEADING)
				.addGroup(layoutOfMainPanel.createSequentialGroup().addContainerGap()
						.addGroup(layoutOfMainPanel.createParallelGroup(Alignment.LEADING)
								.addComponent(txtHeader, GroupLayout.DEFAULT_SIZE, 426, Short.MAX_VALUE)
								.addComponent(tabNetworkAddressConflict, GroupLayout.PREFERRED_SIZE, 423,
										GroupLayout.PREFERRED_SIZE))
						.addContainerGap()));
		// The header is fixed at 121 pixels and the table at 50. The closing gap (106 preferred,
		// up to Short.MAX_VALUE) absorbs any extra height below the table.
		layoutOfMainPanel.setVerticalGroup(layoutOfMainPanel.createParallelGroup(Alignment.LEADING).addGroup(
				layoutOfMainPanel.createSequentialGroup().addContainerGap()
						.addComponent(txtHeader, GroupLayout.PREFERRED_SIZE, 121, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(ComponentPlacement.RELATED)
						.addComponent(tabNetworkAddressConflict, GroupLayout.PREFERRED_SIZE, 50,
								GroupLayout.PREFERRED_SIZE)
						.addContainerGap(106, Short.MAX_VALUE)));
		setLayout(layoutOfMainPanel);
	}

	@Override
	public String getTitle() {
		return Translation.getString("NetworkAddressConflictPanel.title");
	}

	/**
	 * A new model is created on every call, so initializing again replaces the table's content
	 * instead of adding the two entries a second time. The model is set on the table before the
	 * entries are added, and each addEntry call is given one Parameter.
	 */
	@Override
	protected void onInitialize(InstallWizard.WizardPurpose purpose) {
		NetworkAddressConflictModel tabModel = new NetworkAddressConflictModel(wizard);
		tabNetworkAddressConflict.setModel(tabModel);

		tabModel.addEntry(Parameter.LandscapeServerAddress);
		tabModel.addEntry(Parameter.HanaDatabaseServer);
	}

}
