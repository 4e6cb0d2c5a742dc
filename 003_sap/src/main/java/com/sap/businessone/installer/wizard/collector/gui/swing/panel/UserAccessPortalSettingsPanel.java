/*
 * Lets the user view and edit the public URL of the user access portal, stored under
 * Parameter.CloudUapPublicUrl, on one wizard page. A read-only, wrapped info text sits above a
 * labelled text field. onInitialize fills the field from the parameter and collectData writes the
 * field's text back, so edits reach the configuration only through collectData. The texts are
 * translation handles held in static fields and turned into strings when the panel is built or its
 * title is requested.
 */
package com.sap.businessone.installer.wizard.collector.gui.swing.panel;

import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.configuration.parameters.ParameterAccess;
import com.sap.businessone.installer.utils.translation.TString;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.InstallWizard.WizardPurpose;
import com.sap.businessone.installer.wizard.collector.gui.swing.listener.ReconfigurationListener;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;

public final class UserAccessPortalSettingsPanel extends AbstractWizardPanel {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Resolved once per class as TString handles; their toString result is what the constructor
	 * and getTitle display.
	 */
	private static final TString TEXT_TITLE = Translation.of("UserAccessPortalSettings.title");
	private static final TString TEXT_INFO = Translation.of("UserAccessPortalSettings.info");
	private static final TString TEXT_URL = Translation.of("UserAccessPortalSettings.url.public");
	
	private final JTextField txtServiceUrl;

	public UserAccessPortalSettingsPanel(InstallWizard wizard) {
		super(wizard);
		
		JTextArea txtrInfo = new JTextArea();
		txtrInfo.setWrapStyleWord(true);
		txtrInfo.setLineWrap(true);
		txtrInfo.setText(TEXT_INFO.toString());
		txtrInfo.setEditable(false);
		
		JLabel lblLandscapeServer = new JLabel(TEXT_URL.toString());
		
		txtServiceUrl = new JTextField();
        // Registered with the same parameter key that onInitialize reads and collectData writes.
        txtServiceUrl.addAncestorListener(new ReconfigurationListener(wizard, Parameter.CloudUapPublicUrl));
		
		GroupLayout layoutOfMainPanel = new GroupLayout(this);
		// The label is fixed at 75 pixels and the field at 350, placed side by side under the info
		// text with the related-components gap between them.
		layoutOfMainPanel.setHorizontalGroup(
			layoutOfMainPanel.createParallelGroup(Alignment.LEADING)
				.addGroup(layoutOfMainPanel.createSequentialGroup()
					.addContainerGap()
					.addGroup(layoutOfMainPanel.createParallelGroup(Alignment.LEADING)
						.addComponent(txtrInfo)
						.addGroup(layoutOfMainPanel.createSequentialGroup()
							.addComponent(lblLandscapeServer, GroupLayout.PREFERRED_SIZE, 75, GroupLayout.PREFERRED_SIZE)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(txtServiceUrl, GroupLayout.PREFERRED_SIZE, 350, GroupLayout.PREFERRED_SIZE)))
					.addContainerGap())
		);
		// The info text is held at 60 pixels high, followed by an 18-pixel gap, then the label and
		// field aligned on their text baseline.
		layoutOfMainPanel.setVerticalGroup(
			layoutOfMainPanel.createParallelGroup(Alignment.LEADING)
				.addGroup(layoutOfMainPanel.createSequentialGroup()
					.addContainerGap()
					.addComponent(txtrInfo, GroupLayout.PREFERRED_SIZE, 60, GroupLayout.PREFERRED_SIZE)
					.addGap(18)
					.addGroup(layoutOfMainPanel.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblLandscapeServer, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
						.addComponent(txtServiceUrl, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addContainerGap())
		);
		setLayout(layoutOfMainPanel);
	}

	@Override
	protected void onInitialize(WizardPurpose purpose) {
		ParameterAccess parameters = configuration().parameters();
		txtServiceUrl.setText(parameters.getValue(Parameter.CloudUapPublicUrl));
	}
	
	@Override
	public String getTitle() {
		return TEXT_TITLE.toString();
	}

	@Override
	public void collectData() {
		ParameterAccess parameters = configuration().parameters();
		
		// The text is stored exactly as typed, so an empty field sets the parameter to an empty
		// string.
		parameters.setValue(Parameter.CloudUapPublicUrl, txtServiceUrl.getText());
	}
}
