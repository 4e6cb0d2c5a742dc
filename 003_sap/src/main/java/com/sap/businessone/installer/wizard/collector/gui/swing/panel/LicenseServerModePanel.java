/*
 * Collects how the license server node runs (standalone, primary or secondary) and whether to
 * register, then writes that choice into the wizard's parameters. The constructor builds three
 * grouped radio buttons, a titled box for the primary server's address and port, and a register
 * checkbox. It attaches item listeners from SelectionListener to each option so that picking one
 * changes the box and the checkbox. onInitialize reads the stored node, address, port and action,
 * then selects an option by clicking it. collectData later reads the widgets back and writes
 * LicenseServerNode and LicenseServerAction, plus the primary address and port for secondary only.
 */
package com.sap.businessone.installer.wizard.collector.gui.swing.panel;

import com.sap.businessone.installer.configuration.components.FeatureAccess;
import com.sap.businessone.installer.configuration.components.component.Feature;
import com.sap.businessone.installer.configuration.components.component.FeatureKey;
import com.sap.businessone.installer.configuration.components.component.attribute.Purpose;
import com.sap.businessone.installer.configuration.components.component.version.FeatureVersion;
import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.configuration.parameters.ParameterAccess;
import com.sap.businessone.installer.utils.translation.TString;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.collector.gui.swing.listener.SelectionListener;

import java.awt.Color;
import java.awt.Component;
import java.util.Collections;

import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

public final class LicenseServerModePanel extends AbstractWizardPanel {
	private static final long serialVersionUID = 1L;
	/**
	 * Values that collectData stores in LicenseServerAction: ACTION_REGISTER when the checkbox is
	 * ticked, ACTION_NONE otherwise. onInitialize compares the stored action against
	 * ACTION_REGISTER to restore the checkbox.
	 */
	private static final String ACTION_NONE = "none";
	private static final String ACTION_REGISTER = "register";
	private static final TString TEXT_TITLE = Translation.of("LicenseServer.Mode.title");
	private static final TString TEXT_INFO = Translation.of("LicenseServer.Mode.info");
	private static final TString TEXT_OPTION_STANDALONE = Translation.of("LicenseServer.Mode.option.standalone");
	private static final TString TEXT_OPTION_PRIMARY = Translation.of("LicenseServer.Mode.option.primary");
	private static final TString TEXT_OPTION_SECONDARY = Translation.of("LicenseServer.Mode.option.secondary");
	private static final TString TEXT_PRIMARY_TITLE = Translation.of("LicenseServer.Mode.primary.title");
	private static final TString TEXT_PRIMARY_ADDRESS = Translation.of("LicenseServer.Mode.primary.address");
	private static final TString TEXT_PRIMARY_PORT =  Translation.of("LicenseServer.Mode.primary.port");
	private static final TString TEXT_OPTION_REGISTER = Translation.of("LicenseServer.Mode.option.register");

	/**
	 * Groups the three mode options so at most one is selected. Each option's action command is
	 * the string written to LicenseServerNode and matched against it on initialize.
	 */
	private final ButtonGroup options;
	private final JRadioButton optionStandalone;
	private final JRadioButton optionPrimary;
	private final JRadioButton optionSecondary;
	private final JLabel lblPrimaryAddress;
	private final JLabel lblPrimaryPort;
	private final JTextField txtPrimaryAddress;
	private final JTextField txtPrimaryPort;
	private final JCheckBox chckbxRegister;

	public LicenseServerModePanel(InstallWizard wizard) {
		super(wizard);
		
		JTextArea txtrInfo = new JTextArea();
		txtrInfo.setLineWrap(true);
		txtrInfo.setEditable(false);
		txtrInfo.setWrapStyleWord(true);
		txtrInfo.setText(TEXT_INFO.toString());
		
		optionStandalone = new JRadioButton(TEXT_OPTION_STANDALONE.toString());
		// The action commands standalone, primary and secondary must equal the values kept in
		// LicenseServerNode. onInitialize finds the option to select by this string, and
		// collectData stores it unchanged and switches on it.
		optionStandalone.setActionCommand("standalone");
		optionStandalone.setBackground(Color.WHITE);
		
		optionPrimary = new JRadioButton(TEXT_OPTION_PRIMARY.toString());
		optionPrimary.setActionCommand("primary");
		optionPrimary.setBackground(Color.WHITE);
		
		optionSecondary = new JRadioButton(TEXT_OPTION_SECONDARY.toString());
		optionSecondary.setActionCommand("secondary");
		optionSecondary.setBackground(Color.WHITE);
		
		options = new ButtonGroup();
		options.add(optionStandalone);
		options.add(optionSecondary);
		options.add(optionPrimary);
		
		JPanel panelNode = new JPanel();
		panelNode.setBackground(Color.WHITE);
		// Box holding the primary server's address and port fields. Only the secondary option
		// attaches a shouldShow listener for it; the other two attach shouldHide.
		panelNode.setBorder(new TitledBorder(null, TEXT_PRIMARY_TITLE.toString(), TitledBorder.LEADING, TitledBorder.TOP, null, null));
		
		chckbxRegister = new JCheckBox(TEXT_OPTION_REGISTER.toString());
		chckbxRegister.setBackground(Color.WHITE);

		GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addGroup(groupLayout.createSequentialGroup()
							.addGap(24)
							.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
								.addComponent(optionStandalone, GroupLayout.PREFERRED_SIZE, 300, GroupLayout.PREFERRED_SIZE)
								.addComponent(optionPrimary, GroupLayout.PREFERRED_SIZE, 200, GroupLayout.PREFERRED_SIZE)
								.addComponent(optionSecondary, GroupLayout.PREFERRED_SIZE, 200, GroupLayout.PREFERRED_SIZE)
								.addComponent(chckbxRegister, GroupLayout.PREFERRED_SIZE, 450, GroupLayout.PREFERRED_SIZE)))
						.addGroup(groupLayout.createSequentialGroup()
							.addGap(45)
							.addComponent(panelNode,  GroupLayout.PREFERRED_SIZE, 500, GroupLayout.PREFERRED_SIZE))
						.addGroup(groupLayout.createSequentialGroup()
							.addContainerGap()
							.addComponent(txtrInfo)))
					.addContainerGap())
		);
		// The flexible gap after the box (207 preferred, up to Short.MAX_VALUE) takes up spare
		// height, so the register checkbox is pushed to the bottom of the panel.
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(txtrInfo, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addComponent(optionStandalone, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addComponent(optionPrimary, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addComponent(optionSecondary, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addComponent(panelNode, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE)					
					.addPreferredGap(ComponentPlacement.RELATED, 207, Short.MAX_VALUE)
					.addComponent(chckbxRegister)
					.addContainerGap())
		);
		// Gives the three radio buttons one shared width.
		groupLayout.linkSize(SwingConstants.HORIZONTAL, new Component[] {optionStandalone, optionPrimary, optionSecondary});
		
		lblPrimaryAddress = new JLabel(TEXT_PRIMARY_ADDRESS.toString());
		
		txtPrimaryAddress = new JTextField();
		lblPrimaryAddress.setLabelFor(txtPrimaryAddress);
		
		lblPrimaryPort = new JLabel(TEXT_PRIMARY_PORT.toString());
		
		txtPrimaryPort = new JTextField();
		lblPrimaryPort.setLabelFor(txtPrimaryPort);
		
		// Each option gets its own set of listeners for the box and the checkbox. Standalone and
		// secondary each also carry a lambda: standalone ticks the register checkbox and secondary
		// clears it. The checkbox state therefore follows the mode unless the user changes it
		// under primary, the only option given shouldEnable.
		optionStandalone.addItemListener(SelectionListener.shouldHide(panelNode));
		optionStandalone.addItemListener(SelectionListener.shouldDisable(chckbxRegister));
		optionStandalone.addItemListener(SelectionListener.should(()->chckbxRegister.setSelected(true)));

		optionPrimary.addItemListener(SelectionListener.shouldHide(panelNode));
		optionPrimary.addItemListener(SelectionListener.shouldEnable(chckbxRegister));

		optionSecondary.addItemListener(SelectionListener.shouldShow(panelNode));
		optionSecondary.addItemListener(SelectionListener.shouldDisable(chckbxRegister));
		optionSecondary.addItemListener(SelectionListener.should(()->chckbxRegister.setSelected(false)));
		
		// The box has its own GroupLayout, with fixed widths of 100, 180, 52 and 80 for address
		// label, address field, port label and port field. Every control is 20 high, and the port
		// field sits one pixel lower.
		GroupLayout layoutPanelNode = new GroupLayout(panelNode);
		layoutPanelNode.setHorizontalGroup(
			layoutPanelNode.createParallelGroup(Alignment.LEADING)
				.addGroup(layoutPanelNode.createSequentialGroup()
					.addContainerGap()
					.addComponent(lblPrimaryAddress, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(txtPrimaryAddress, GroupLayout.PREFERRED_SIZE, 180, GroupLayout.PREFERRED_SIZE)
					.addGap(24)
					.addComponent(lblPrimaryPort, GroupLayout.PREFERRED_SIZE, 52, GroupLayout.PREFERRED_SIZE)
					.addGap(12)					
					.addComponent(txtPrimaryPort, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE))
		);
		layoutPanelNode.setVerticalGroup(
			layoutPanelNode.createParallelGroup(Alignment.LEADING)
				.addGroup(layoutPanelNode.createSequentialGroup()
					.addGroup(layoutPanelNode.createParallelGroup(Alignment.LEADING)
						.addGroup(layoutPanelNode.createParallelGroup(Alignment.BASELINE)
							.addComponent(lblPrimaryAddress, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
							.addComponent(txtPrimaryAddress, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
						.addComponent(lblPrimaryPort,  GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
						.addGroup(layoutPanelNode.createSequentialGroup()
							.addGap(1)
							.addComponent(txtPrimaryPort, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))))
		);
		panelNode.setLayout(layoutPanelNode);
		setLayout(groupLayout);
	}

	@Override
	public String getTitle() {
		return TEXT_TITLE.toString();
	}

	/**
	 * Restores the panel from stored parameters. When the license feature is being upgraded from
	 * an installed version that compares lower than V920_HA, primary and secondary are disabled,
	 * so standalone is the one choice left.
	 */
	@Override
	protected void onInitialize(InstallWizard.WizardPurpose purpose) {
		ParameterAccess parameters = wizard.configuration().parameters();
		FeatureAccess features = wizard.configuration().features();
		String node = parameters.getValue(Parameter.LicenseServerNode);

		Feature license = features.find(FeatureKey.LICENSE).get();
		if (license.hasPurpose(Purpose.UPGRADE) && license.getVersionInstalled().compareTo(FeatureVersion.V920_HA) < 0) {
			optionPrimary.setEnabled(false);
			optionSecondary.setEnabled(false);			
		}

		// Picks the enabled option whose action command equals the stored node and falls back to
		// standalone otherwise. For example, a stored primary during such an upgrade ends on
		// standalone, because primary is filtered out as disabled; a null or unknown node does the
		// same. doClick goes through the normal selection path, so the item listeners react to the
		// choice.
		Collections
			.list(options.getElements())
			.stream()
			.filter(Component::isEnabled)	
			.filter(option->option.getActionCommand().equals(node))
			.findFirst()
			.orElse(optionStandalone)
			.doClick();
		
		// Address and port are loaded into the fields even when the box is hidden.
		txtPrimaryAddress.setText(parameters.getValue(Parameter.LicenseServerPrimaryAddress));
		txtPrimaryPort.setText(parameters.getValue(Parameter.LicenseServerPrimaryPort));
		// Runs after the click, so the stored action overrides whatever the standalone or
		// secondary lambda set on the checkbox. The box is ticked only when compare reports the
		// stored action as register.
		chckbxRegister.setSelected(parameters.compare(Parameter.LicenseServerAction, ACTION_REGISTER));
	}

	/**
	 * Writes the current choice back to the parameters. onInitialize clicks an option on every
	 * path, so after it has run the group has a selection to read.
	 */
	@Override
	public void collectData() {
		ParameterAccess parameters = wizard.configuration().parameters();
		String selectedMode = options.getSelection().getActionCommand();
		String selectedAction = chckbxRegister.isSelected() ? ACTION_REGISTER : ACTION_NONE;
		
		// Address and port are cleared first, so values from an earlier secondary choice do not
		// survive a switch to standalone or primary. Only the secondary case writes them again,
		// trimmed: for example, " 30000 " is stored as "30000".
		parameters.clear(Parameter.LicenseServerPrimaryAddress, Parameter.LicenseServerPrimaryPort);
		parameters.setValue(Parameter.LicenseServerNode, selectedMode);
		parameters.setValue(Parameter.LicenseServerAction, selectedAction);

		switch(selectedMode) {
			case "secondary":
				parameters.setValue(Parameter.LicenseServerPrimaryAddress, txtPrimaryAddress.getText().trim());
				parameters.setValue(Parameter.LicenseServerPrimaryPort, txtPrimaryPort.getText().trim());
				break;			
		}
	}
}
