/*
 * Lets the user choose HTTP or HTTPS for the landscape server protocol and, for HTTPS, enter a
 * certificate store file and password. The two radio buttons share a ButtonGroup, so selecting one
 * deselects the other. Each button carries a SelectionListener item listener bound to the
 * certificate subpanel: shouldShow on HTTPS, shouldHide on HTTP. onInitialize selects the button
 * that matches the stored protocol and preloads the certificate fields only for "https".
 * collectData reads the selected button's action command and writes the protocol, then either
 * stores the certificate values (https) or clears them (http).
 */
package com.sap.businessone.installer.wizard.collector.gui.swing.panel.landscape;

import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.configuration.parameters.ParameterAccess;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.collector.gui.swing.listener.ReconfigurationListener;
import com.sap.businessone.installer.wizard.collector.gui.swing.listener.SelectionListener;
import com.sap.businessone.installer.wizard.collector.gui.swing.panel.AbstractWizardPanel;
import com.sap.businessone.installer.wizard.collector.gui.swing.subpanel.CertificatePanel;

import java.awt.Color;

import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle.ComponentPlacement;

/**
 * Wizard panel that presents the user a choice which web protocol shall be used - plain HTTP or secure HTTPS.
 * For HTTPS, the user provides a certificate file and its password.
 */
public final class ProtocolSelectionPanel extends AbstractWizardPanel {
	private static final long serialVersionUID = 1L;

	/**
	 * The buttons and their group are fields because onInitialize selects a button and collectData
	 * reads the group's selection.
	 */
	private final JRadioButton optionHTTP;
	private final JRadioButton optionHTTPS;
	private final ButtonGroup optionGroup;
	private final CertificatePanel panelCertificate = new CertificatePanel();

	public ProtocolSelectionPanel(InstallWizard wizard) {
		super(wizard);

		panelCertificate.setTitle(Translation.of("CertificatePanel.title.p12"));
		panelCertificate.addStoreFileListener(new ReconfigurationListener(wizard, Parameter.SldSecurityCertificateFile));
		panelCertificate.addPasswordListener(new ReconfigurationListener(wizard, Parameter.SldSecurityCertificatePassword));

		JTextArea txtrInfo = new JTextArea();
		txtrInfo.setEditable(false);
		txtrInfo.setWrapStyleWord(true);
		txtrInfo.setLineWrap(true);
		txtrInfo.setText(Translation.getString("CertificateSelection.webprotocol.info"));

		optionHTTP = new JRadioButton(Translation.getString("CertificateSelection.webprotocol.option.http"));
		optionHTTP.setBackground(Color.WHITE);
		// An item listener runs on both selection and deselection, and also on setSelected, so the
		// subpanel listener hears every change of this button in either direction.
		optionHTTP.addItemListener(SelectionListener.shouldHide(panelCertificate));
		// An AncestorListener receives events when the button is added to, moved in or removed
		// from a shown hierarchy, not when it is clicked; it is bound to the protocol parameter.
		optionHTTP.addAncestorListener(new ReconfigurationListener(wizard, Parameter.LandscapeServerProtocol));
		// The action command, not the translated label, identifies the choice in collectData, so
		// label text can change without changing the stored value.
		optionHTTP.setActionCommand("http");

		optionHTTPS = new JRadioButton(Translation.getString("CertificateSelection.webprotocol.option.https"));
		optionHTTPS.setBackground(Color.WHITE);
		optionHTTPS.addItemListener(SelectionListener.shouldShow(panelCertificate));
		optionHTTPS.addAncestorListener(new ReconfigurationListener(wizard, Parameter.LandscapeServerProtocol));
		optionHTTPS.setActionCommand("https");

		// Mutual exclusion comes from the group: selecting HTTPS deselects HTTP, firing item
		// events on both buttons.
		optionGroup = new ButtonGroup();
		optionGroup.add(optionHTTP);
		optionGroup.add(optionHTTPS);

		GroupLayout layoutOfMainPanel = new GroupLayout(this);
		// One left-aligned column holds the info text and both buttons; the certificate panel is
		// indented 21 pixels beneath them and fixed at 550 pixels wide.
		layoutOfMainPanel.setHorizontalGroup(
			layoutOfMainPanel.createParallelGroup(Alignment.LEADING)
				.addGroup(layoutOfMainPanel.createSequentialGroup()
					.addContainerGap()
					.addGroup(layoutOfMainPanel.createParallelGroup(Alignment.LEADING)
						.addGroup(layoutOfMainPanel.createSequentialGroup()
							.addGap(21)
							.addComponent(panelCertificate, GroupLayout.PREFERRED_SIZE, 550, GroupLayout.PREFERRED_SIZE))
						.addComponent(optionHTTPS)
						.addComponent(optionHTTP)
						.addComponent(txtrInfo))
					.addContainerGap())
		);
		// Top to bottom: info (42 px), HTTP, HTTPS, certificate panel (80 px); the trailing gap
		// (preferred 100, unbounded) takes extra height.
		layoutOfMainPanel.setVerticalGroup(
			layoutOfMainPanel.createParallelGroup(Alignment.LEADING)
				.addGroup(layoutOfMainPanel.createSequentialGroup()
					.addContainerGap()
					.addComponent(txtrInfo, GroupLayout.PREFERRED_SIZE, 42, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addComponent(optionHTTP)
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addComponent(optionHTTPS)
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addComponent(panelCertificate, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE)
					.addContainerGap(100, Short.MAX_VALUE))
		);
		setLayout(layoutOfMainPanel);
	}

	@Override
	protected void onInitialize(InstallWizard.WizardPurpose purpose) {
		ParameterAccess parameters = configuration().parameters();

		// Only the exact string "https" picks HTTPS; "http" or any other value falls to the
		// default branch and selects HTTP.
		switch (parameters.getValue(Parameter.LandscapeServerProtocol)) {
			case "https":
				// setSelected fires item events, so the subpanel listeners react just as they
				// would to a user click.
				optionHTTPS.setSelected(true);
				panelCertificate.setStoreFile(parameters.getValue(Parameter.SldSecurityCertificateFile));
				panelCertificate.setPassword(parameters.getValue(Parameter.SldSecurityCertificatePassword));
				break;

			default:
				// In this branch the certificate fields are left as they were.
				optionHTTP.setSelected(true);
				break;
		}
	}

	@Override
	public String getTitle() {
		return Translation.getString("CertificateSelection.webprotocol.title");
	}

	@Override
	public void collectData() {
		ParameterAccess parameters = configuration().parameters();

		// Expects a selected button: onInitialize always selects one, and a ButtonGroup does not
		// let a click deselect it, so getSelection returns a model here.
		switch (optionGroup.getSelection().getActionCommand()) {
			case "http":
				parameters.setValue(Parameter.LandscapeServerProtocol, "http");
				// For HTTP, both certificate parameters are cleared, so earlier HTTPS values are
				// not kept in the configuration.
				parameters.clear(Parameter.SldSecurityCertificateFile);
				parameters.clear(Parameter.SldSecurityCertificatePassword);
				break;

			case "https":
				parameters.setValue(Parameter.LandscapeServerProtocol, "https");
				// For HTTPS, file and password are copied from the subpanel as entered.
				parameters.setValue(Parameter.SldSecurityCertificateFile, panelCertificate.getStoreFile());
				parameters.setValue(Parameter.SldSecurityCertificatePassword, panelCertificate.getPassword());
				break;
		}
	}
}
