/*
 * Presents a single yes/no choice for the B1SetAutostartForSamba parameter on a wizard page, with
 * a wrapped, read-only explanation above a checkbox. The checkbox is the only state the panel
 * keeps. onInitialize copies the stored boolean into it, and collectData copies its selection
 * back, so the parameter holds the user's choice only after collectData runs. The title and both
 * texts come from Translation lookups.
 */
package com.sap.businessone.installer.wizard.collector.gui.swing.panel;

import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.configuration.parameters.ParameterAccess;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.InstallWizard.WizardPurpose;
import com.sap.businessone.installer.wizard.collector.gui.swing.listener.ReconfigurationListener;

import java.awt.Color;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JCheckBox;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle.ComponentPlacement;

public final class SharedFolderPanel extends AbstractWizardPanel {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Holds the user's answer between onInitialize and collectData; it is a field rather than a
	 * local because both methods use it.
	 */
	private final JCheckBox chckbxSmbAutostart;

	public SharedFolderPanel(InstallWizard wizard) {
		super(wizard);
		
		JTextArea txtrDoYouWish = new JTextArea();
		txtrDoYouWish.setWrapStyleWord(true);
		txtrDoYouWish.setLineWrap(true);
		txtrDoYouWish.setEditable(false);
		txtrDoYouWish.setText(Translation.getString("SharedFolderPanel.txtr.autostartSamba"));
		
		chckbxSmbAutostart = new JCheckBox(Translation.getString("SharedFolderPanel.chckbx.autostartSamba"));
		chckbxSmbAutostart.setBackground(Color.WHITE);
		// Registered with the same parameter key that onInitialize reads and collectData writes.
		chckbxSmbAutostart.addAncestorListener(new ReconfigurationListener(wizard, Parameter.B1SetAutostartForSamba));
		
		GroupLayout layoutOfMainPanel = new GroupLayout(this);
		// Horizontally the checkbox is indented 12 pixels and fixed at 359 wide, while the text
		// area may stretch to the panel width minus a 24-pixel right gap.
		layoutOfMainPanel.setHorizontalGroup(
			layoutOfMainPanel.createParallelGroup(Alignment.LEADING)
				.addGroup(layoutOfMainPanel.createSequentialGroup()
					.addContainerGap()
					.addGroup(layoutOfMainPanel.createParallelGroup(Alignment.LEADING)
						.addGroup(layoutOfMainPanel.createSequentialGroup()
							.addGap(12)
							.addComponent(chckbxSmbAutostart, GroupLayout.PREFERRED_SIZE, 359, GroupLayout.PREFERRED_SIZE)
							.addContainerGap())
						.addGroup(layoutOfMainPanel.createSequentialGroup()
							.addComponent(txtrDoYouWish, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
							.addGap(24))))
		);
		// Vertically the text keeps its preferred height above the checkbox, and the trailing gap
		// of at least 227 absorbs the remaining height, so both stay near the top.
		layoutOfMainPanel.setVerticalGroup(
			layoutOfMainPanel.createParallelGroup(Alignment.LEADING)
				.addGroup(layoutOfMainPanel.createSequentialGroup()
					.addContainerGap()
					.addComponent(txtrDoYouWish, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addComponent(chckbxSmbAutostart)
					.addContainerGap(227, Short.MAX_VALUE))
		);
		setLayout(layoutOfMainPanel);
	}

	@Override
	protected void onInitialize(WizardPurpose purpose) {
		ParameterAccess parameters = configuration().parameters();
		chckbxSmbAutostart.setSelected(parameters.asBoolean(Parameter.B1SetAutostartForSamba));
	}
	
	@Override
	public String getTitle() {
		return Translation.getString("SharedFolderPanel.title");
	}
	
	@Override
	public void collectData() {
		ParameterAccess parameters = configuration().parameters();
		parameters.setValue(Parameter.B1SetAutostartForSamba, chckbxSmbAutostart.isSelected());
	}
}
