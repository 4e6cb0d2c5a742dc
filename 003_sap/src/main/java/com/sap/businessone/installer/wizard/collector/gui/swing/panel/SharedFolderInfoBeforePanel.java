/*
 * Lets the user decide whether an existing server share folder is overwritten and whether a shared
 * folder access check runs. onInitialize loads both choices from the parameters and asks the
 * machine shell for the path of the B1_SHF share. onDisplay then uses that path and the
 * SERVER_SHARE purposes to decide which controls are shown. collectData stores the two checkbox
 * states as B1ServerSharedFolderOverwrite and DoAccessibilityCheck; SharedFolderInfoPanel reads
 * the latter to choose its table mode.
 */
package com.sap.businessone.installer.wizard.collector.gui.swing.panel;

import com.sap.businessone.installer.configuration.components.component.FeatureKey;
import com.sap.businessone.installer.configuration.components.component.attribute.Purpose;
import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.configuration.parameters.ParameterAccess;
import com.sap.businessone.installer.machine.access.shell.ReturnValue;
import com.sap.businessone.installer.machine.access.shell.ShellFunction;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.InstallWizard.WizardPurpose;

import java.awt.Color;
import java.awt.Font;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JCheckBox;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle.ComponentPlacement;

public class SharedFolderInfoBeforePanel extends AbstractWizardPanel {
	private static final long serialVersionUID = 1L;
	private final JCheckBox checkBoxAvailability;
	private final JCheckBox chckbxSmbOverwrite;
	/**
	 * Filled by onInitialize and read by onDisplay. If onDisplay runs first, or the shell call
	 * fails, no path is shown and the overwrite option stays hidden.
	 */
	private String strSharepath = "";

	private final JTextArea textAvailInfo;
	private final JTextArea textAreaSambaPath;

	public SharedFolderInfoBeforePanel(final InstallWizard wizard) {
		super(wizard);
		setBackground(Color.WHITE);

		JTextArea txtrInfo = new JTextArea();
		txtrInfo.setLineWrap(true);
		txtrInfo.setFont(new Font("Dialog", Font.PLAIN, 12));
		txtrInfo.setText(Translation.getString("SharedFolderInfoPanelBefore.txtr.info"));
		txtrInfo.setWrapStyleWord(true);
		txtrInfo.setEditable(false);

		checkBoxAvailability = new JCheckBox(Translation.getString("SharedFolderInfoPanelBefore.accesscheck.chckbx"));
		// This default is replaced in onInitialize by the stored DoAccessibilityCheck value.
		checkBoxAvailability.setSelected(true);
		checkBoxAvailability.setBackground(Color.WHITE);

		textAvailInfo = new JTextArea();
		textAvailInfo.setLineWrap(true);
		textAvailInfo.setWrapStyleWord(true);
		textAvailInfo.setText(Translation.getString("SharedFolderInfoPanelBefore.accesscheck.chckbx.info"));
		textAvailInfo.setEditable(false);

		chckbxSmbOverwrite = new JCheckBox(Translation.getString("SharedFolderInfoPanelBefore.chckbx.overwrite"));
		chckbxSmbOverwrite.setBackground(Color.WHITE);
		chckbxSmbOverwrite.setText(Translation.getString("SharedFolderInfoPanelBefore.chckbx.overwrite"));

		// Read-only area for the share path found by the shell call. Its text is set in onDisplay.
		textAreaSambaPath = new JTextArea();
		textAreaSambaPath.setWrapStyleWord(true);
		textAreaSambaPath.setEditable(false);
		textAreaSambaPath.setLineWrap(true);
		GroupLayout groupLayout = new GroupLayout(this);
		// Horizontally, every control shares one leading column. The overwrite checkbox is
		// indented 12 pixels and the path area 14 pixels, so both sit under the info text as a
		// group.
		groupLayout.setHorizontalGroup(
				groupLayout.createParallelGroup(Alignment.LEADING)
						.addGroup(groupLayout.createSequentialGroup()
								.addContainerGap()
								.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
										.addComponent(txtrInfo, GroupLayout.DEFAULT_SIZE, 426, Short.MAX_VALUE)
										.addGroup(groupLayout.createSequentialGroup()
												.addGap(12)
												.addComponent(chckbxSmbOverwrite,
														GroupLayout.PREFERRED_SIZE,
														398,
														GroupLayout.PREFERRED_SIZE
												))
										.addComponent(checkBoxAvailability, GroupLayout.DEFAULT_SIZE, 426, Short.MAX_VALUE)
										.addComponent(textAvailInfo, GroupLayout.DEFAULT_SIZE, 426, Short.MAX_VALUE)
										.addGroup(Alignment.TRAILING, groupLayout.createSequentialGroup()
												.addGap(14)
												.addComponent(textAreaSambaPath, GroupLayout.DEFAULT_SIZE, 412, Short.MAX_VALUE)))
								.addContainerGap()));
		// Vertically, the gap before the access check checkbox prefers 45 pixels but may grow
		// without limit, so extra height pushes the access check and its note to the bottom.
		groupLayout.setVerticalGroup(
				groupLayout.createParallelGroup(Alignment.TRAILING)
						.addGroup(groupLayout.createSequentialGroup()
								.addContainerGap()
								.addComponent(txtrInfo, GroupLayout.PREFERRED_SIZE, 46, GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(ComponentPlacement.UNRELATED)
								.addComponent(chckbxSmbOverwrite)
								.addPreferredGap(ComponentPlacement.RELATED)
								.addComponent(textAreaSambaPath,
										GroupLayout.PREFERRED_SIZE,
										79,
										GroupLayout.PREFERRED_SIZE
								)
								.addPreferredGap(ComponentPlacement.RELATED, 45, Short.MAX_VALUE)
								.addComponent(checkBoxAvailability)
								.addPreferredGap(ComponentPlacement.UNRELATED)
								.addComponent(textAvailInfo, GroupLayout.PREFERRED_SIZE, 42, GroupLayout.PREFERRED_SIZE)
								.addContainerGap()));
		setLayout(groupLayout);
	}

	@Override
	public final String getTitle() {
		return Translation.getString("SharedFolderInfoPanel.title");
	}

	@Override
	public final void collectData() {
		final ParameterAccess parameters = configuration().parameters();
		parameters.setValue(Parameter.B1ServerSharedFolderOverwrite, chckbxSmbOverwrite.isSelected());
		// Both values are written whatever their visibility, so a hidden checkbox still stores its
		// last state.
		parameters.setValue(Parameter.DoAccessibilityCheck, checkBoxAvailability.isSelected());
	}

	@Override
	protected final void onInitialize(final WizardPurpose purpose) {
		final ParameterAccess parameters = configuration().parameters();
		chckbxSmbOverwrite.setSelected(parameters.asBoolean(Parameter.B1ServerSharedFolderOverwrite));
		checkBoxAvailability.setSelected(parameters.asBoolean(Parameter.DoAccessibilityCheck));

		// Runs the get_samba_path function of /WizardChecks_server.sh on the wizard's machine,
		// with SHARE_NAME set to B1_SHF.
		ReturnValue result = wizard.getMachine()
				.accessShell()
				.execute(new ShellFunction("/WizardChecks_server.sh",
						"get_samba_path")
						.setVariable("SHARE_NAME",
								"B1_SHF")
				);
		// Only exit code 0 counts as success. Any other code leaves no path, which onDisplay
		// treats as no existing share.
		strSharepath = result.hasCode(0) ? result.getOutput() : "";
	}

	@Override
	protected void onDisplay(final WizardPurpose purpose) {
		// 'Overwrite share folder' is only available when the server share is installed or upgraded
		if (FeatureKey.SERVER_SHARE.hasPurpose(wizard.configuration(), Purpose.INSTALL, Purpose.UPGRADE)) {
			// An existing share path shows both the overwrite option and the path; when none was
			// found, both stay hidden.
			chckbxSmbOverwrite.setVisible(!strSharepath.isEmpty());
			textAreaSambaPath.setVisible(!strSharepath.isEmpty());
			textAreaSambaPath.setText(strSharepath);
		} else {
			// The path area's visibility is not changed on this branch.
			chckbxSmbOverwrite.setVisible(false);
		}

		// Shared folder access check is unnecessary for INSTALL, hence shown for other purposes only
		boolean testAvailVisible = !FeatureKey.SERVER_SHARE.hasPurpose(wizard.configuration(), Purpose.INSTALL);
		textAvailInfo.setVisible(testAvailVisible);
		checkBoxAvailability.setVisible(testAvailVisible);
	}
}
