/*
 * Asks whether the license server should be registered again (force-register) or kept as it is,
 * and stores that answer in LicenseServerAction. onInitialize selects the register option as the
 * default. onDisplay rewrites the info text with the registered address and port read from the
 * license feature; on a port mismatch it disables the keep option and forces registration.
 * collectData writes the selected option's action command.
 */
package com.sap.businessone.installer.wizard.collector.gui.swing.panel;

import com.sap.businessone.installer.configuration.components.component.Feature;
import com.sap.businessone.installer.configuration.components.component.FeatureKey;
import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.utils.translation.TString;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;

import java.awt.Color;
import java.awt.Component;

import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;

public final class LicenseServerRegisterPanel extends AbstractWizardPanel {
	private static final long serialVersionUID = 1L;
	/**
	 * Action commands of the two options. collectData stores whichever is selected, so these two
	 * strings are the values this panel can put into LicenseServerAction.
	 */
	private static final String ACTION_NONE = "none";
	private static final String ACTION_REGISTER_FORCED = "force-register";
	private static final TString TEXT_TITLE = Translation.of("LicenseServer.Registration.title");
	private static final TString TEXT_INFO = Translation.of("LicenseServer.Registration.info");
	private static final TString TEXT_INFO_PORT_MISMATCH = Translation.of("LicenseServer.Registration.info.port-mismatch");
	private static final TString TEXT_OPTION_REGISTER = Translation.of("LicenseServer.Registration.option.register");
	private static final TString TEXT_OPTION_KEEP = Translation.of("LicenseServer.Registration.option.keep");

	private final JTextArea txtrInfo;
	private final ButtonGroup options;
	private final JRadioButton optionRegister;
	private final JRadioButton optionKeep;

	public LicenseServerRegisterPanel(InstallWizard wizard) {
		super(wizard);

		options = new ButtonGroup();
		
		txtrInfo = new JTextArea();
		txtrInfo.setWrapStyleWord(true);
		txtrInfo.setEditable(false);
		txtrInfo.setLineWrap(true);
		// Placeholder text only; onDisplay replaces it with the formatted message.
		txtrInfo.setText(TEXT_INFO.toString());
		
		optionRegister = new JRadioButton(TEXT_OPTION_REGISTER.toString());
		optionRegister.setBackground(Color.WHITE);
		optionRegister.setActionCommand(ACTION_REGISTER_FORCED);
		options.add(optionRegister);
		
		optionKeep = new JRadioButton(TEXT_OPTION_KEEP.toString());
		optionKeep.setBackground(Color.WHITE);
		optionKeep.setActionCommand(ACTION_NONE);
		options.add(optionKeep);
		
		GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addGroup(groupLayout.createSequentialGroup()
							.addGap(24)
							.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
								.addComponent(optionRegister, GroupLayout.PREFERRED_SIZE, 350, GroupLayout.PREFERRED_SIZE)
								.addComponent(optionKeep)))
						.addGroup(groupLayout.createSequentialGroup()
							.addContainerGap()
							.addComponent(txtrInfo, GroupLayout.DEFAULT_SIZE, 500, Short.MAX_VALUE)))
					.addContainerGap())
		);
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(txtrInfo, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addComponent(optionRegister, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addComponent(optionKeep, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
		);
		// Both radio buttons share one width.
		groupLayout.linkSize(SwingConstants.HORIZONTAL, new Component[] {optionRegister, optionKeep});
		setLayout(groupLayout);
	}

	@Override
	public String getTitle() {
		return TEXT_TITLE.toString();
	}
	
	@Override
	protected void onInitialize(InstallWizard.WizardPurpose purpose) {
		optionRegister.setSelected(true);
	}

	/**
	 * Builds the message from the license feature's REGISTERED_SERVER_ADDRESS and
	 * REGISTERED_SERVER_PORT properties, passed to TEXT_INFO.format in that order.
	 */
	@Override
	protected void onDisplay(InstallWizard.WizardPurpose purpose) {
		Feature featureLS = configuration().features().find(FeatureKey.LICENSE).get();
		String registeredAddress = featureLS.<String>getProperty("REGISTERED_SERVER_ADDRESS");
		String registeredPort = featureLS.<String>getProperty("REGISTERED_SERVER_PORT");
		StringBuilder info = new StringBuilder(TEXT_INFO.format(registeredAddress, registeredPort));
		
		// When hasProperty reports REGISTERED_SERVER_PORT_MATCH with the value false, the mismatch
		// note is appended after a space, keep is disabled and register selected. Otherwise keep
		// is enabled again, which undoes a disable from an earlier display; the current selection
		// is left as it was.
		if (featureLS.hasProperty("REGISTERED_SERVER_PORT_MATCH", false)) {
			info.append(' ');
			info.append(TEXT_INFO_PORT_MISMATCH.toString());
			optionKeep.setEnabled(false);
			optionRegister.setSelected(true);
		} else {
			optionKeep.setEnabled(true);
		}

		txtrInfo.setText(info.toString());
	}

	/**
	 * Stores force-register or none. A selection exists because onInitialize selects register, and
	 * no code in this panel deselects both options.
	 */
	@Override
	public void collectData() {
		String selectedAction = options.getSelection().getActionCommand();
		configuration().parameters().setValue(Parameter.LicenseServerAction, selectedAction);
	}
}
