/*
 * Lets the user either create a new landscape database under a typed name or connect to an
 * existing schema found through the configured HANA connection. The choice is stored as the
 * SldDatabaseAction and SldDatabaseName parameters. The constructor groups the two radio options
 * and attaches SelectionListener item listeners for the text field and the combo box. Each time
 * the panel is shown, onDisplay queries the schemas through findSldDatabases and refreshes which
 * options are allowed. It then refills the combo and restores the saved choice by clicking
 * buttons, which fires those listeners. collectData reads back whichever option is selected.
 */
package com.sap.businessone.installer.wizard.collector.gui.swing.panel.landscape;

import com.sap.businessone.installer.configuration.components.FeatureAccess;
import com.sap.businessone.installer.configuration.components.component.FeatureKey;
import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.configuration.parameters.ParameterAccess;
import com.sap.businessone.installer.machine.access.database.DatabaseAccess;
import com.sap.businessone.installer.machine.access.database.DatabaseConnection;
import com.sap.businessone.installer.utils.translation.TString;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.InstallWizard.WizardPurpose;
import com.sap.businessone.installer.wizard.collector.gui.swing.listener.SelectionListener;
import com.sap.businessone.installer.wizard.collector.gui.swing.panel.AbstractWizardPanel;

import java.awt.Color;
import java.awt.Component;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JComboBox;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;

public final class SldDatabasePanel extends AbstractWizardPanel {
	private static final long serialVersionUID = 1L;
	private static final TString TEXT_TITLE = Translation.of("SldDatabase.title");
	private static final TString TEXT_INFO = Translation.of("SldDatabase.info");
	private static final TString TEXT_DATABASE_CREATE = Translation.of("SldDatabase.option.create");
	private static final TString TEXT_DATABASE_CONNECT = Translation.of("SldDatabase.option.connect");

	private final ButtonGroup options;
	private final JRadioButton optionCreate;
	private final JRadioButton optionConnect;
	private final JTextField textDatabaseName;
	private final JComboBox<String> comboDatabaseName;

	public SldDatabasePanel(InstallWizard wizard) {
		super(wizard);

		JTextArea txtrInfo = new JTextArea();
		txtrInfo.setWrapStyleWord(true);
		txtrInfo.setLineWrap(true);
		txtrInfo.setEditable(false);
		txtrInfo.setText(TEXT_INFO.toString());

		optionCreate = new JRadioButton(TEXT_DATABASE_CREATE.toString());
		// These action commands are what collectData switches on, so they must match its case
		// labels and the values saved in SldDatabaseAction.
		optionCreate.setActionCommand("create");
		optionCreate.setBackground(Color.WHITE);

		optionConnect = new JRadioButton(TEXT_DATABASE_CONNECT.toString());
		optionConnect.setActionCommand("connect");
		optionConnect.setBackground(Color.WHITE);

		options = new ButtonGroup();
		options.add(optionCreate);
		options.add(optionConnect);

		textDatabaseName = new JTextField();
		comboDatabaseName = new JComboBox<>();
		comboDatabaseName.setBackground(Color.WHITE);

		// The create option passes an action that recomputes the same reconfiguration check
		// onDisplay applies to the name field, so the two stay in step.
		optionCreate
			.addItemListener(SelectionListener.should(() -> textDatabaseName.setEnabled(!configuration().options().is(WizardPurpose.RECONFIGURATION))));
		optionCreate.addItemListener(SelectionListener.shouldDisable(comboDatabaseName));
		optionConnect.addItemListener(SelectionListener.shouldEnable(comboDatabaseName));
		optionConnect.addItemListener(SelectionListener.shouldDisable(textDatabaseName));

		GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addComponent(txtrInfo, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
						.addGroup(groupLayout.createSequentialGroup()
							.addGap(21)
							.addComponent(comboDatabaseName, GroupLayout.PREFERRED_SIZE, 200, GroupLayout.PREFERRED_SIZE))
						.addComponent(optionCreate, GroupLayout.PREFERRED_SIZE, 250, GroupLayout.PREFERRED_SIZE)
						.addGroup(groupLayout.createSequentialGroup()
							.addGap(21)
							.addComponent(textDatabaseName, GroupLayout.PREFERRED_SIZE, 200, GroupLayout.PREFERRED_SIZE))
						.addComponent(optionConnect, GroupLayout.PREFERRED_SIZE, 250, GroupLayout.PREFERRED_SIZE))
					.addContainerGap()));
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(txtrInfo, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(optionCreate, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addComponent(textDatabaseName, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addComponent(optionConnect, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addComponent(comboDatabaseName, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
					.addContainerGap()));
		setLayout(groupLayout);
	}

	@Override
	public String getTitle() {
		return TEXT_TITLE.toString();
	}

	@Override
	protected void onDisplay(WizardPurpose purpose) {
		ParameterAccess parameters = configuration().parameters();
		FeatureAccess features = configuration().features();
		List<String> allDbNames = findSldDatabases();
		String targetDbName = parameters.getValue(Parameter.SldDatabaseName);
		// Create is offered only when an SLD or BOD_SLD feature is selected and the landscape
		// installation type is not connect.
		optionCreate.setEnabled(features.isAnySelected(FeatureKey.SLD, FeatureKey.BOD_SLD)
				&& !parameters.compare(Parameter.LandscapeInstallationType, "connect"));
		textDatabaseName.setEnabled(!configuration().options().is(WizardPurpose.RECONFIGURATION));
		// Connect is offered only when at least one landscape schema was found.
		optionConnect.setEnabled(!allDbNames.isEmpty());
		comboDatabaseName.setEnabled(false);
		// The combo is emptied and refilled in sorted order on every display, because the schema
		// list is queried again each time.
		comboDatabaseName.removeAllItems();
		allDbNames.stream().sorted().forEach(comboDatabaseName::addItem);
		// Clearing first means a click below changes the selection state and so fires item events
		// to the listeners.
		options.clearSelection();
		switch (parameters.getValue(Parameter.SldDatabaseAction)) {
			case "connect":
				// Saved names match case-insensitively, and the combo then selects the schema's
				// spelling from the query: a saved sldx matches a found SLDX, and SLDX is
				// selected.
				if (allDbNames.stream().anyMatch(targetDbName::equalsIgnoreCase)) {
					optionConnect.doClick();
					comboDatabaseName.setSelectedItem(allDbNames.stream().filter(targetDbName::equalsIgnoreCase).findFirst().get());
					break;
				}
			// A saved connect whose name is no longer found has no break and falls through to
			// here, so the saved name ends up in the create text field instead.
			case "create":
				// In Swing, a click on a disabled button selects nothing, so if create is not
				// offered the group stays unselected and the step below decides.
				optionCreate.doClick();
				textDatabaseName.setText(targetDbName);
			default:
				break;
		}
		// If nothing is selected yet, the first enabled option in group order is clicked, create
		// before connect; when both are disabled the panel has no selection. For example, a saved
		// connect with an unknown name while create is disabled ends with connect clicked, if any
		// schema exists.
		Collections.list(options.getElements())
			.stream()
			.filter(btn -> options.getSelection() == null)
			.filter(Component::isEnabled)
			.findFirst()
			.ifPresent(AbstractButton::doClick);
	}

	/**
	 * Returns the landscape schemas reached through the serialized HANA connection parameter, or
	 * an empty list when that parameter yields no connection. It calls the machine's connect each
	 * time, and onDisplay calls it on every display.
	 */
	private List<String> findSldDatabases() {
		return configuration().parameters()
			.deserialize(Parameter.HanaDatabaseConnection, DatabaseConnection.class)
			.map(wizard.getMachine()::connect)
			.map(DatabaseAccess::getLandscapeSchemas)
			.orElse(Collections.emptyList());
	}

	@Override
	public void collectData() {
		ParameterAccess parameters = configuration().parameters();
		// Without a selection nothing is written, so any previously stored action and name stay as
		// they were.
		if (options.getSelection() == null) {
			return;
		}
		switch (options.getSelection().getActionCommand()) {
			case "create":
				parameters.setValue(Parameter.SldDatabaseAction, "create");
				parameters.setValue(Parameter.SldDatabaseName, textDatabaseName.getText().trim());
				break;
			case "connect":
				parameters.setValue(Parameter.SldDatabaseAction, "connect");
				Optional<Object> selected = Optional.ofNullable(comboDatabaseName.getSelectedItem());
				// With no combo item selected an empty name is stored; in both branches
				// surrounding whitespace is trimmed.
				parameters.setValue(Parameter.SldDatabaseName, selected.map(x -> x.toString().trim()).orElse(""));
				break;
			default:
				;
		}
	}
}
