/*
 * Wizard page where the user picks the local network address, either as an IP from a fixed list or
 * as a typed host name. onInitialize fills the combo box from the LocalNetworkAddressOptions
 * parameter set, then preselects the stored LocalNetworkAddress and picks the radio button by the
 * form of that value. collectData reads the value back from whichever control the selected radio
 * button stands for. Both radio buttons share one ButtonGroup, so at most one is selected, and
 * item listeners link each button to both input controls.
 */
package com.sap.businessone.installer.wizard.collector.gui.swing.panel;

import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.InstallWizard.WizardPurpose;
import com.sap.businessone.installer.wizard.collector.gui.swing.InstallWizardFrame;
import com.sap.businessone.installer.wizard.collector.gui.swing.listener.SelectionListener;

import java.awt.Color;
import java.util.Collection;

import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JComboBox;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;

public final class NetworkAddressPanel extends AbstractWizardPanel {

	private static final long serialVersionUID = 1L;

	private final JTextArea txtrInfo = new JTextArea();

	private final ButtonGroup buttonGroup;

	private final JRadioButton rdbtnIPAddress;

	private final JRadioButton rdbtnHostname;

	private final JTextField txtHostnameOption;

	private final JComboBox<String> comboAddressOptions;

	public NetworkAddressPanel(InstallWizard wizard) {
		super(wizard);

		txtrInfo.setText(Translation.getString("NetworkAddress.info"));
		txtrInfo.setEditable(false);
		txtrInfo.setLineWrap(true);
		txtrInfo.setWrapStyleWord(true);

		rdbtnIPAddress = new JRadioButton();
		rdbtnIPAddress.setBackground(Color.WHITE);
		rdbtnIPAddress.setText(Translation.getString("NetworkAddress.option.ip"));

		rdbtnHostname = new JRadioButton();
		rdbtnHostname.setBackground(Color.WHITE);
		rdbtnHostname.setText(Translation.getString("NetworkAddress.option.hostname"));

		// With both buttons in one group, selecting one deselects the other. The group starts with
		// neither selected, and getAddress treats that state as an error.
		buttonGroup = new ButtonGroup();
		buttonGroup.add(rdbtnIPAddress);
		buttonGroup.add(rdbtnHostname);

		comboAddressOptions = new JComboBox<>();
		comboAddressOptions.setBackground(Color.WHITE);
		comboAddressOptions.setFont(InstallWizardFrame.FONT_DEFAULT_PLAIN);

		txtHostnameOption = new JTextField();

		// These listeners are added in the constructor, before onInitialize runs, so the
		// setSelected calls in setAddress also fire them.
		rdbtnIPAddress.addItemListener(SelectionListener.shouldEnable(comboAddressOptions));
		rdbtnIPAddress.addItemListener(SelectionListener.shouldDisable(txtHostnameOption));
		rdbtnHostname.addItemListener(SelectionListener.shouldDisable(comboAddressOptions));
		rdbtnHostname.addItemListener(SelectionListener.shouldEnable(txtHostnameOption));

		GroupLayout groupLayout = new GroupLayout(this);
		// The two input controls sit 21 pixels to the right of the radio buttons, in a
		// non-resizable parallel group, so they line up at one shared width.
		groupLayout.setHorizontalGroup(
				groupLayout.createParallelGroup(Alignment.LEADING)
						.addGroup(groupLayout.createSequentialGroup().addContainerGap()
								.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
										.addComponent(rdbtnHostname)
										.addComponent(rdbtnIPAddress)
										.addComponent(txtrInfo, GroupLayout.DEFAULT_SIZE, 594, Short.MAX_VALUE)
										.addGroup(groupLayout.createSequentialGroup().addGap(21)
												.addGroup(groupLayout
														.createParallelGroup(Alignment.TRAILING, false)
														.addComponent(txtHostnameOption, Alignment.LEADING)
														.addComponent(comboAddressOptions, Alignment.LEADING,
																0, 204, Short.MAX_VALUE))))
								.addContainerGap()));
		groupLayout.setVerticalGroup(
				groupLayout.createParallelGroup(Alignment.LEADING)
						.addGroup(groupLayout.createSequentialGroup().addContainerGap()
								.addComponent(txtrInfo, GroupLayout.PREFERRED_SIZE, 49, GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(ComponentPlacement.UNRELATED).addComponent(rdbtnIPAddress)
								.addPreferredGap(ComponentPlacement.RELATED).addComponent(comboAddressOptions,
										GroupLayout.PREFERRED_SIZE, 19, GroupLayout.PREFERRED_SIZE)
								.addGap(18).addComponent(rdbtnHostname).addPreferredGap(ComponentPlacement.RELATED)
								.addComponent(txtHostnameOption, GroupLayout.PREFERRED_SIZE,
										GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.addContainerGap(250, Short.MAX_VALUE)));
		this.setLayout(groupLayout);
	}

	@Override
	public String getTitle() {
		return Translation.getString("NetworkAddress.title");
	}

	@Override
	protected void onInitialize(WizardPurpose purpose) {
		// The options are loaded before the stored address is applied, because a non-editable
		// combo box ignores setSelectedItem for an item that is not in its list.
		setAddresses(configuration().parameters().asSet(Parameter.LocalNetworkAddressOptions));
		setAddress(configuration().parameters().getValue(Parameter.LocalNetworkAddress));
	}

	@Override
	public void collectData() {
		configuration().parameters().setValue(Parameter.LocalNetworkAddress, getAddress());
	}

	private void setAddresses(Collection<String> values) {
		// Items are appended in the collection's iteration order. When the combo box starts empty,
		// its default model makes the first added item the selection.
		values.stream().forEach(entry -> comboAddressOptions.addItem(entry));
	}

	private void setAddress(String value) {
		if (value.matches("\\d+\\.\\d+\\.\\d+\\.\\d+")) {
			rdbtnIPAddress.setSelected(true);
			// The combo box is left non-editable, so a value missing from the options keeps the
			// selection it already had.
			comboAddressOptions.setSelectedItem(value);
		} else {
			rdbtnHostname.setSelected(true);
			txtHostnameOption.setText(value);
		}
	}

	private String getAddress() {
		if (rdbtnIPAddress.isSelected()) {
			int index = comboAddressOptions.getSelectedIndex();
			return comboAddressOptions.getModel().getElementAt(index);
		}

		if (rdbtnHostname.isSelected()) {
			return txtHostnameOption.getText();
		}

		// This is reached only when neither radio button is selected, which is how the ButtonGroup
		// starts out.
		throw new IllegalStateException();
	}
}
