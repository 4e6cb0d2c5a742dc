/*
 * Builds a table with one row per leaf feature, labelled by its MACHINE property, where the user
 * picks the machines to act on and, where needed, enters a user and password. While a row is
 * built, determineStatus derives a status text from the feature's MACHINE_ACTION and accessibility
 * properties. As a side effect it sets SELECTABLE and CREDENTIALS_REQUIRED, which then decide
 * whether the row's checkbox is enabled and whether the row gets input fields. Checkboxes write
 * the feature selection on click and reread it on display. collectData later copies the typed
 * credentials into the matching features as USER and PASSWORD.
 */
package com.sap.businessone.installer.wizard.collector.gui.web.panel;

import com.sap.businessone.installer.configuration.components.component.Feature;
import com.sap.businessone.installer.configuration.components.component.Node;
import com.sap.businessone.installer.utils.translation.TString;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.collector.ButtonAccess;
import com.sap.businessone.installer.wizard.gui.WebTableLayout;
import com.sap.businessone.installer.wizard.gui.component.WebCheckBox;
import com.sap.businessone.installer.wizard.gui.component.WebComponent;
import com.sap.businessone.installer.wizard.gui.component.WebLabel;
import com.sap.businessone.installer.wizard.gui.component.WebPassword;
import com.sap.businessone.installer.wizard.gui.component.WebTextbox;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Panel that lists the machines affected by the installer, lets the user
 * select them and asks for credentials where they are required.
 */
public final class AgentMachineSelectionWebPanel
	extends AbstractWebPanel
	{
	private static final TString TXT_GRID_MACHINE = Translation.of("AgentMachineSelection.Web.grid.title.machine");
	private static final TString TXT_GRID_STATUS = Translation.of("AgentMachineSelection.Web.grid.title.status");
	private static final TString TXT_GRID_USER = Translation.of("AgentMachineSelection.Web.grid.title.user");
	private static final TString TXT_GRID_PASSWORD = Translation.of("AgentMachineSelection.Web.grid.title.password");

	/**
	 * Input fields by feature key, filled only for rows that ask for credentials; both maps always
	 * receive the same keys, which collectData depends on when it looks up the password field.
	 */
	private final Map<String, WebTextbox> componentsName = new HashMap<>();
	private final Map<String, WebPassword> componentsPassword = new HashMap<>();
	private final WebTableLayout layoutInfo = new WebTableLayout(1);
	private final WebTableLayout layoutMachines = new WebTableLayout("table_wrap", 5);
	
	/**
	 * Creates an instance of panel collecting the installation machine
	 * information.
	 * 
	 * @param wizard
	 *            reference to the current wizard
	 */
	public AgentMachineSelectionWebPanel(final InstallWizard wizard)
		{
		super(wizard);
		setTitle(wizard.configuration().translate("AgentMachineSelection.Web.title").toString());

		addLayout(layoutInfo);
		addLayout(layoutMachines);
		layoutMachines.setMaxHeight(225);
		
		// Info text, header and rows are built once here, so the machine list reflects the
		// features present at construction.
		addInfoRows();
		addLogicalMachinesHeader();
		addLogicalMachinesRows();
		}

	/**
	 * Adds the informational text shown above the machine table.
	 */
	private void addInfoRows()
		{
		layoutInfo.addEmptyRow();

		layoutInfo.addRow((row) -> {
			row.add((new WebLabel(wizard.configuration().translate("AgentMachineSelection.Web.info"))));
			});

		layoutInfo.addEmptyRow();
		}

	private void addLogicalMachinesHeader()
		{
		layoutMachines.addHeader(this::addLogicalMachinesHeader);
		}

	private void addLogicalMachinesHeader(WebTableLayout.WebTableRow row)
		{
		final WebCheckBox selection = new WebCheckBox();
		final WebLabel name = new WebLabel(TXT_GRID_MACHINE);
		final WebLabel status = new WebLabel(TXT_GRID_STATUS);
		final WebLabel user = new WebLabel(TXT_GRID_USER);
		final WebLabel password = new WebLabel(TXT_GRID_PASSWORD);

		Stream.of(name, status, user, password).forEach(cmp -> {
			cmp.setAlign("center");
			});
		
		name.setWidth(120);
		status.setWidth(160);

		// Clicking the header box applies its state to every feature currently marked SELECTABLE,
		// so rows with disabled checkboxes are left alone.
		selection.addClickListener((event) -> {
			final boolean selected = selection.isSelected();
			wizard.configuration().features().stream().filter(f -> f.hasProperty("SELECTABLE", true))
					.forEach(f -> f.setSelection(selected));
		});

		// On display the header box shows checked only when all leaf features are selected; with
		// no leaf features allMatch is true, so it shows checked.
		selection.addDisplayListener((event) -> {
			final boolean allSelected = wizard.configuration().features().stream()
					.filter(Node::hasNoChildren)
					.allMatch(Feature::isSelected);
			selection.setSelected(allSelected);
		});

		row.add(selection);
		row.add(name);
		row.add(status);
		row.add(user);
		row.add(password);
		}

	private void addLogicalMachinesRows()
		{
		wizard.configuration().features()
				.stream()
				.filter(Node::hasNoChildren)
				.forEach(this::addLogicalMachinesRow);
		}

	private void addLogicalMachinesRow(final Feature feature)
		{
		layoutMachines.addRow(row -> addLogicalMachinesRow(row, feature));
		}

	private void addLogicalMachinesRow(WebTableLayout.WebTableRow row, final Feature feature)
		{
		final String machineAddress = feature.getProperty("MACHINE");

		final WebCheckBox selection = new WebCheckBox();
		final WebLabel machineName = new WebLabel(machineAddress);
		final WebLabel machineStatus = new WebLabel();
		
		// Both flags are reset before determineStatus sets whichever apply, so values from an
		// earlier build do not carry over.
		feature.setProperty("SELECTABLE", false);
		feature.setProperty("CREDENTIALS_REQUIRED", false);
		machineStatus.setText(determineStatus(feature));
		
		WebComponent userName;
		WebComponent password;
		// Rows that need no credentials get empty labels in the user and password columns; the
		// rest get a text box and a password field, reused if the same key was seen before.
		if (feature.hasProperty("CREDENTIALS_REQUIRED", false))
			{
			userName = new WebLabel();
			password = new WebLabel();
			}
		else
			{
			userName = componentsName.computeIfAbsent(feature.getKey(), key -> new WebTextbox());
			password = componentsPassword.computeIfAbsent(feature.getKey(), key -> new WebPassword());
			}

		// A row that cannot be selected is also deselected, so the feature is never left selected
		// behind a disabled checkbox.
		if (feature.hasProperty("SELECTABLE", false))
			{
			feature.setSelection(false);
			selection.setEnabled(false);
			}

		// Names follow machine#<address>#<field>, for example machine#host1#user for MACHINE
		// host1.
		selection.setName("machine#" + machineAddress + "#selection");
		userName.setName("machine#" + machineAddress + "#user");
		password.setName("machine#" + machineAddress + "#password");

		selection.addClickListener((event) -> feature.setSelection(selection.isSelected()));
		selection.addDisplayListener((event) -> selection.setSelected(feature.isSelected()));

		row.add(selection);
		row.add(machineName);
		row.add(machineStatus);
		row.add(userName);
		row.add(password);
		}

	private static String determineStatus(final Feature feature)
		{
		final boolean userGenerated = feature.hasProperty("USER_GENERATED", true);
		final boolean agentAccessible = feature.hasProperty("AGENT_ACCESSIBLE", true);
		final boolean machineAccessible = feature.hasProperty("MACHINE_ACCESSIBLE", true);

		// A local machine returns before the switch, so both flags stay false and its row is
		// disabled with empty credential columns.
		if (feature.hasProperty("MACHINE_LOCAL", true))
			return Translation.getString("AgentMachineSelection.Web.grid.entry.status.local");

		// Example: UPGRADE with an installed, upgradeable version, not USER_GENERATED but
		// AGENT_ACCESSIBLE, gives the login status with SELECTABLE and CREDENTIALS_REQUIRED true.
		// Any other action falls through to the exception below, and a null MACHINE_ACTION makes
		// the String switch throw a NullPointerException.
		switch (feature.getProperty("MACHINE_ACTION"))
			{
			case "UPGRADE":
				if (feature.getVersionInstalled().isEmpty())
					return Translation.getString("AgentMachineSelection.Web.grid.entry.status.version.unknown");
				if (!feature.isUpgradeable())
					return Translation.getString("AgentMachineSelection.Web.grid.entry.status.version.latest");
				if (userGenerated)
					{
					feature.setProperty("SELECTABLE", true);
					return Translation.getString("AgentMachineSelection.Web.grid.entry.status.ready");
					}
				if (agentAccessible)
					{
					feature.setProperty("SELECTABLE", true);
					feature.setProperty("CREDENTIALS_REQUIRED", true);
					return Translation.getString("AgentMachineSelection.Web.grid.entry.status.login");
					}
				return Translation.getString("AgentMachineSelection.Web.grid.entry.status.inaccessible");

			case "UNINSTALL":
				// Uninstall rows are selectable even when inaccessible; only the checks below
				// decide whether credentials are asked for.
				feature.setProperty("SELECTABLE", true);
				if (userGenerated)
					return Translation.getString("AgentMachineSelection.Web.grid.entry.status.ready");
				if (machineAccessible)
					{
					feature.setProperty("CREDENTIALS_REQUIRED", true);
					return Translation.getString("AgentMachineSelection.Web.grid.entry.status.login");
					}
				return Translation.getString("AgentMachineSelection.Web.grid.entry.status.inaccessible");

			case "START":
				// A machine whose agent is already accessible is shown online and cannot be
				// selected.
				if (agentAccessible)
					{
					feature.setProperty("SELECTABLE", false);
					return Translation.getString("AgentMachineSelection.Web.grid.entry.status.online");
					}
				if (machineAccessible)
					{
					feature.setProperty("SELECTABLE", true);
					feature.setProperty("CREDENTIALS_REQUIRED", true);
					return Translation.getString("AgentMachineSelection.Web.grid.entry.status.login");
					}
				return Translation.getString("AgentMachineSelection.Web.grid.entry.status.inaccessible");
			}

		throw new IllegalStateException("No action set for machine " + feature.getProperty("MACHINE"));
		}

	@Override
	protected void onDisplay()
		{
		// Runs after the base class resets the buttons on each display, so Previous stays hidden
		// and Next reads as Start on this panel.
		setupButton(ButtonAccess.ButtonKey.PREVIOUS, button -> button.setVisible(false));
		setupButton(ButtonAccess.ButtonKey.NEXT, button -> button.setText(Translation.getString("InstallWizardFrame.btn.start")));
		}

	@Override
	public void collectData()
		{
		// Only features that got input fields are updated; the others keep their USER and PASSWORD
		// properties.
		final String[] keys = componentsName.keySet().stream().toArray(String[]::new);
		configuration().features().find(keys).stream()
				.forEach(feature -> {
					final String key = feature.getKey();
					feature.setProperty("USER", componentsName.get(key).getText());
					feature.setProperty("PASSWORD", componentsPassword.get(key).getPassword());
					});
		}

	}
