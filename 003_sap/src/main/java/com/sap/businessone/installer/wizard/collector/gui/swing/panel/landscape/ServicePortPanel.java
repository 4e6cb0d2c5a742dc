/*
 * Edits the service port parameter as plain text. onInitialize fills the field from the current
 * ServicePort value, and the button replaces the field text with that parameter's default value.
 * collectData writes the field text back unchanged. A ReconfigurationListener bound to ServicePort
 * is attached to the text field as an ancestor listener.
 */
package com.sap.businessone.installer.wizard.collector.gui.swing.panel.landscape;

import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.collector.gui.swing.listener.ReconfigurationListener;
import com.sap.businessone.installer.wizard.collector.gui.swing.panel.AbstractWizardPanel;

import java.awt.Component;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;

/**
 * Panel that allows the user to specify the port number to be used by this component.
 * The configured value is shown initially and the default can be restored with a button.
 */
public final class ServicePortPanel extends AbstractWizardPanel {
	private static final long serialVersionUID = 1L;

	/**
	 * The only field: the button's lambda, onInitialize and collectData all act on it.
	 */
	private final JTextField txtPortNumber;

	public ServicePortPanel(InstallWizard wizard) {
		super(wizard);

		JTextArea txtrInfo = new JTextArea();
		txtrInfo.setText(Translation.getString("ServicePortPanel.txtr.info"));
		// Unlike the info areas on the certificate panels, line wrapping is not switched on here,
		// so long translated text is not broken into lines; the area is fixed at 82 pixels high.
		txtrInfo.setEditable(false);

		JLabel lblPortNumber = new JLabel(Translation.getString("ServicePortPanel.lbl.port"));

		txtPortNumber = new JTextField();
		// An ancestor listener reacts to the field being added to, moved in or removed from a
		// shown hierarchy, not to typing.
		txtPortNumber.addAncestorListener(new ReconfigurationListener(wizard, Parameter.ServicePort));

		// button for restoring default port
		JButton btnDefault = new JButton("Restore Default Port");
		// Changes only the field text; the default reaches the configuration only when collectData
		// runs.
		btnDefault.addActionListener(event ->
			txtPortNumber.setText(configuration().parameters().getDefaultValue(Parameter.ServicePort))
		);

		GroupLayout layoutOfMainPanel = new GroupLayout(this);
		// The info text is indented 13 pixels and stretches; below it, label, field (fixed 200 px
		// wide) and button sit in one row with an 18-pixel gap before the button.
		layoutOfMainPanel.setHorizontalGroup(
			layoutOfMainPanel.createParallelGroup(Alignment.LEADING)
				.addGroup(layoutOfMainPanel.createSequentialGroup()
					.addGroup(layoutOfMainPanel.createParallelGroup(Alignment.LEADING)
						.addGroup(layoutOfMainPanel.createSequentialGroup()
							.addGap(13)
							.addComponent(txtrInfo, GroupLayout.PREFERRED_SIZE, 655, Short.MAX_VALUE))
						.addGroup(layoutOfMainPanel.createSequentialGroup()
							.addContainerGap()
							.addComponent(lblPortNumber)
							.addPreferredGap(ComponentPlacement.UNRELATED)
							.addComponent(txtPortNumber, GroupLayout.PREFERRED_SIZE, 200, GroupLayout.PREFERRED_SIZE)
							.addGap(18)
							.addComponent(btnDefault)))
					.addContainerGap())
		);
		// The row is baseline-aligned with each component at 25 px; the trailing gap (preferred
		// 163, unbounded) takes extra height.
		layoutOfMainPanel.setVerticalGroup(
			layoutOfMainPanel.createParallelGroup(Alignment.LEADING)
				.addGroup(layoutOfMainPanel.createSequentialGroup()
					.addContainerGap()
					.addComponent(txtrInfo, GroupLayout.PREFERRED_SIZE, 82, GroupLayout.PREFERRED_SIZE)
					.addGap(18)
					.addGroup(layoutOfMainPanel.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblPortNumber, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
						.addComponent(txtPortNumber, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
						.addComponent(btnDefault, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE))
					.addContainerGap(163, Short.MAX_VALUE))
		);
		// linkSize gives label and field the same height, the larger of their preferred heights;
		// both are already 25 px here.
		layoutOfMainPanel.linkSize(SwingConstants.VERTICAL, new Component[] {lblPortNumber, txtPortNumber});
		setLayout(layoutOfMainPanel);
	}

	@Override
	protected void onInitialize(InstallWizard.WizardPurpose purpose) {
		// Reloaded on each initialization, replacing any text typed earlier.
		txtPortNumber.setText(configuration().parameters().getValue(Parameter.ServicePort));
	}

	@Override
	public String getTitle() {
		return Translation.getString("ServicePortPanel.title");
	}

	@Override
	public void collectData() {
		// Stored as entered; for example an empty field stores an empty string, and no numeric or
		// range check happens here.
		configuration().parameters().setValue(Parameter.ServicePort, txtPortNumber.getText());
	}
}
