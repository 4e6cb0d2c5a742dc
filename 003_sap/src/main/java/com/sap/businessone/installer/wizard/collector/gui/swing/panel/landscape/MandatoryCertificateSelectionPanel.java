/*
 * Collects a mandatory certificate store file and its password through a CertificatePanel and
 * writes them to the configuration parameters. onInitialize loads both values from the parameters
 * into the subpanel, and collectData writes the edited values back. collectData also always sets
 * the certificate action to "p12", since the panel offers no other choice. Listeners bound to the
 * file and password parameters are attached to the subpanel once, in the constructor.
 */
package com.sap.businessone.installer.wizard.collector.gui.swing.panel.landscape;

import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.configuration.parameters.ParameterAccess;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.collector.gui.swing.listener.ReconfigurationListener;
import com.sap.businessone.installer.wizard.collector.gui.swing.panel.AbstractWizardPanel;
import com.sap.businessone.installer.wizard.collector.gui.swing.subpanel.CertificatePanel;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle.ComponentPlacement;

/**
 * This wizard panel hosts the CertificatePanel and always stores the certificate as a p12 store.
 */
public final class MandatoryCertificateSelectionPanel extends AbstractWizardPanel {
	private static final long serialVersionUID = 1L;

	/**
	 * Created during field initialization, which runs before the constructor body, so it already
	 * exists when the constructor configures it.
	 */
	private final CertificatePanel panelCertificate = new CertificatePanel();

	public MandatoryCertificateSelectionPanel(InstallWizard wizard) {
		super(wizard);

		// Group for mandatory certificate option
		panelCertificate.setTitle(Translation.of("CertificatePanel.title.p12"));
		// Each listener is bound to one parameter key, one for store file edits and one for
		// password edits; how changes are handled is decided inside ReconfigurationListener.
		panelCertificate.addStoreFileListener(new ReconfigurationListener(wizard, Parameter.SldSecurityCertificateFile));
		panelCertificate.addPasswordListener(new ReconfigurationListener(wizard, Parameter.SldSecurityCertificatePassword));

		JTextArea txtrInfo = new JTextArea();
		txtrInfo.setEditable(false);
		txtrInfo.setWrapStyleWord(true);
		txtrInfo.setLineWrap(true);
		// Word wrapping lets the translated explanation break into lines within the stretching
		// column and the fixed 42-pixel height set below.
		txtrInfo.setText(Translation.getString("CertificateSelection.universal.info"));

		JLabel lblRequest = new JLabel(Translation.getString("CertificateSelection.universal.request"));

		// Info text, request label and certificate panel share one left-aligned column; the
		// certificate panel is indented by 10 pixels and fixed at 550 pixels wide.
		GroupLayout layoutOfMainPanel = new GroupLayout(this);
		layoutOfMainPanel.setHorizontalGroup(
			layoutOfMainPanel.createParallelGroup(Alignment.LEADING)
				.addGroup(layoutOfMainPanel.createSequentialGroup()
					.addContainerGap()
					.addGroup(layoutOfMainPanel.createParallelGroup(Alignment.LEADING)
						.addGroup(layoutOfMainPanel.createSequentialGroup()
							.addGap(10)
							.addComponent(panelCertificate, GroupLayout.PREFERRED_SIZE, 550, GroupLayout.PREFERRED_SIZE))
						.addComponent(txtrInfo)
						.addComponent(lblRequest))
					.addContainerGap())
		);
		// Top to bottom: info (42 px), request label, certificate panel (80 px); the trailing gap
		// (preferred 136, unbounded) absorbs extra height.
		layoutOfMainPanel.setVerticalGroup(
			layoutOfMainPanel.createParallelGroup(Alignment.LEADING)
				.addGroup(layoutOfMainPanel.createSequentialGroup()
					.addContainerGap()
					.addComponent(txtrInfo, GroupLayout.PREFERRED_SIZE, 42, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(lblRequest)
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addComponent(panelCertificate, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE)
					.addContainerGap(136, Short.MAX_VALUE))
		);
		setLayout(layoutOfMainPanel);
	}

	@Override
	protected void onInitialize(InstallWizard.WizardPurpose purpose) {
		ParameterAccess parameters = configuration().parameters();

		// Values are read from the parameters on every initialization, so the subpanel shows the
		// current configuration, including values an earlier collectData stored.
		panelCertificate.setStoreFile(parameters.getValue(Parameter.SldSecurityCertificateFile));
		panelCertificate.setPassword(parameters.getValue(Parameter.SldSecurityCertificatePassword));
	}

	@Override
	public String getTitle() {
		return Translation.getString("CertificateSelection.universal.title");
	}

	@Override
	public void collectData() {
		ParameterAccess parameters = configuration().parameters();

		// The action is fixed to "p12" whatever the user enters, matching the store type named in
		// the subpanel's title key.
		parameters.setValue(Parameter.SldSecurityCertificateAction, "p12");
		// File and password are copied as entered; no check of either happens in this method.
		parameters.setValue(Parameter.SldSecurityCertificateFile, panelCertificate.getStoreFile());
		parameters.setValue(Parameter.SldSecurityCertificatePassword, panelCertificate.getPassword());
	}
}
