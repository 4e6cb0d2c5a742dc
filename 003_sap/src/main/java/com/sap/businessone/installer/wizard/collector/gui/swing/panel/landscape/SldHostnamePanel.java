/*
 * Asks for the landscape server address and keeps it in the LandscapeServerAddress parameter. The
 * constructor lays out a wrapped, read-only info text above a label and a single text field.
 * onInitialize copies the stored address into the field, and collectData writes the trimmed field
 * text back. An address loaded at initialization is therefore stored again unchanged unless the
 * user edits it, apart from whitespace trimming.
 */
package com.sap.businessone.installer.wizard.collector.gui.swing.panel.landscape;

import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.configuration.parameters.ParameterAccess;
import com.sap.businessone.installer.utils.translation.TString;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.InstallWizard.WizardPurpose;
import com.sap.businessone.installer.wizard.collector.gui.swing.panel.AbstractWizardPanel;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;

public final class SldHostnamePanel extends AbstractWizardPanel {
	private static final long serialVersionUID = 1L;
	private static final TString TEXT_TITLE = Translation.of("SldHostname.title");
	private static final TString TEXT_INFO = Translation.of("SldHostname.info");
	private static final TString TEXT_SLD_HOSTNAME = Translation.of("SldHostname.location.hostname");

	/**
	 * The only input on the panel; both onInitialize and collectData go through it.
	 */
	private final JTextField txtHostname;

	public SldHostnamePanel(InstallWizard wizard) {
		super(wizard);

		JTextArea txtrInfo = new JTextArea();
		txtrInfo.setWrapStyleWord(true);
		txtrInfo.setEditable(false);
		txtrInfo.setLineWrap(true);
		txtrInfo.setText(TEXT_INFO.toString());
		JLabel lblHostname = new JLabel(TEXT_SLD_HOSTNAME.toString());
		txtHostname = new JTextField();

		GroupLayout groupLayout = new GroupLayout(this);
		// The info text may grow up to Short.MAX_VALUE wide, so it stretches with the panel, while
		// the label and field keep fixed widths of 100 and 250.
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addComponent(txtrInfo, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
						.addGroup(groupLayout.createSequentialGroup()
							.addComponent(lblHostname, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(txtHostname, GroupLayout.PREFERRED_SIZE, 250, GroupLayout.PREFERRED_SIZE)))
					.addContainerGap()));
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(txtrInfo, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblHostname, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
						.addComponent(txtHostname, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
					.addContainerGap()));
		setLayout(groupLayout);
	}

	@Override
	public String getTitle() {
		return TEXT_TITLE.toString();
	}

	@Override
	protected void onInitialize(WizardPurpose purpose) {
		ParameterAccess parameters = configuration().parameters();
		// Loads the stored address as is; it is neither trimmed nor checked here.
		txtHostname.setText(parameters.getValue(Parameter.LandscapeServerAddress));
	}

	@Override
	public void collectData() {
		ParameterAccess parameters = configuration().parameters();
		// Surrounding whitespace is trimmed before storing, so an entry of " sldhost " is saved as
		// "sldhost", and an all-blank entry is saved as an empty string.
		parameters.setValue(Parameter.LandscapeServerAddress, txtHostname.getText().trim());
	}
}
