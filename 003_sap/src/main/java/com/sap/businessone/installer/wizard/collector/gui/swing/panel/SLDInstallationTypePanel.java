/*
 * Wizard page that picks one of two landscape installation types, "create" or "connect". Each
 * radio button's action command is the exact value stored in the LandscapeInstallationType
 * parameter. onInitialize preselects the button whose command equals the stored value, and
 * collectData writes the selected button's command back. The create option is disabled whenever
 * FeatureKey.LICENSE.isSelectedFor reports true for the configuration with Purpose.NOTHING.
 */
package com.sap.businessone.installer.wizard.collector.gui.swing.panel;

import com.sap.businessone.installer.configuration.components.component.FeatureKey;
import com.sap.businessone.installer.configuration.components.component.attribute.Purpose;
import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.utils.translation.TString;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.InstallWizard.WizardPurpose;

import java.awt.Color;
import java.awt.Component;
import java.util.Collections;

import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;

public final class SLDInstallationTypePanel extends AbstractWizardPanel {

	private static final long serialVersionUID = 1L;

	private static final TString TEXT_TITLE = Translation.of("SldInstallationType.title");
	private static final TString TEXT_INFO = Translation.of("SldInstallationType.info");
	private static final TString TEXT_OPTION_CREATE = Translation.of("SldInstallationType.option.create");
	private static final TString TEXT_OPTION_CONNECT = Translation.of("SldInstallationType.option.connect");

	private final ButtonGroup options;
	private final JRadioButton optionCreate;
	private final JRadioButton optionConnect;

	public SLDInstallationTypePanel(InstallWizard wizard) {
		super(wizard);

		JTextArea textArea = new JTextArea();
		textArea.setWrapStyleWord(true);
		textArea.setText(TEXT_INFO.toString());
		textArea.setLineWrap(true);
		textArea.setEditable(false);

		optionCreate = new JRadioButton(TEXT_OPTION_CREATE.toString());
		// The action command doubles as the parameter value, so it must match the strings that
		// onInitialize compares and collectData stores.
		optionCreate.setActionCommand("create");
		optionCreate.setBackground(Color.WHITE);
		// This is decided once, in the constructor, from the configuration as it is at that
		// moment. Nothing else in this class changes the button's enabled state.
		optionCreate.setEnabled(!FeatureKey.LICENSE.isSelectedFor(configuration(), Purpose.NOTHING));

		optionConnect = new JRadioButton(TEXT_OPTION_CONNECT.toString());
		optionConnect.setActionCommand("connect");
		optionConnect.setBackground(Color.WHITE);

		options = new ButtonGroup();
		options.add(optionCreate);
		options.add(optionConnect);

		GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(
				groupLayout.createParallelGroup(Alignment.LEADING)
						.addGroup(groupLayout.createSequentialGroup().addContainerGap()
								.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
										.addComponent(textArea, GroupLayout.DEFAULT_SIZE, 426, Short.MAX_VALUE)
										.addGroup(groupLayout.createSequentialGroup().addGap(12)
												.addGroup(groupLayout.createParallelGroup(Alignment.TRAILING)
														.addComponent(optionConnect, GroupLayout.PREFERRED_SIZE,
																250,
																GroupLayout.PREFERRED_SIZE)
														.addComponent(optionCreate, GroupLayout.PREFERRED_SIZE,
																250,
																GroupLayout.PREFERRED_SIZE))))
								.addContainerGap()));
		groupLayout.setVerticalGroup(
				groupLayout.createParallelGroup(Alignment.LEADING)
						.addGroup(groupLayout.createSequentialGroup().addContainerGap()
								.addComponent(textArea, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE)
								.addGap(12).addComponent(optionCreate, GroupLayout.PREFERRED_SIZE,
										20, GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(ComponentPlacement.UNRELATED).addComponent(optionConnect,
										GroupLayout.PREFERRED_SIZE, 20,
										GroupLayout.PREFERRED_SIZE)
								.addContainerGap(182, Short.MAX_VALUE)));
		// Linking the sizes gives both radio buttons the same width.
		groupLayout.linkSize(SwingConstants.HORIZONTAL, new Component[] { optionCreate, optionConnect });

		this.setLayout(groupLayout);
	}

	@Override
	public String getTitle() {
		return TEXT_TITLE.toString();
	}

	@Override
	protected void onInitialize(WizardPurpose purpose) {
		String type = wizard.configuration().parameters().getValue(Parameter.LandscapeInstallationType);

		// ButtonGroup.getElements returns an Enumeration, so Collections.list copies it into a
		// list that can be streamed. A stored value that is null or matches neither command
		// selects nothing. doClick goes through the button model, which ignores presses on a
		// disabled button, so a stored "create" selects nothing while optionCreate is disabled. An
		// enabled match becomes selected.
		Collections.list(options.getElements()).stream()
				.filter(option -> option.getActionCommand().equals(type))
				.findFirst().ifPresent(option -> option.doClick());
	}

	@Override
	public void collectData() {
		// Nothing is written when no option is selected, because ButtonGroup.getSelection() returns
		// null when none is.
		if (options.getSelection() != null) {
			// The value written is the selected button's action command, "create" or "connect".
			wizard.configuration().parameters().setValue(Parameter.LandscapeInstallationType,
					options.getSelection().getActionCommand());
		}
	}
}
