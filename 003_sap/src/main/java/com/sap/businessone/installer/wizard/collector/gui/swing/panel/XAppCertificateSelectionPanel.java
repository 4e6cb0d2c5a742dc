/*
 * Lets the user choose how the XApp security certificate is obtained: skip configuration, an
 * existing P12 store, an existing PSE store, a self-signed certificate, or reuse of the SLD
 * certificate. onInitialize turns the stored action string and the certificate file and password
 * parameters into a radio selection and subpanel values, and collectData maps the selection back
 * to one of "none", "p12", "pse", "self" or "reuse". The P12 and PSE buttons are wired to
 * SelectionListener.shouldShow for the certificate subpanel, and the other three to shouldHide.
 * Edits to the subpanel's file and password also go to ReconfigurationListener instances bound to
 * the matching parameters.
 */
package com.sap.businessone.installer.wizard.collector.gui.swing.panel;

import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.configuration.parameters.ParameterAccess;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.collector.gui.swing.listener.ReconfigurationListener;
import com.sap.businessone.installer.wizard.collector.gui.swing.listener.SelectionListener;
import com.sap.businessone.installer.wizard.collector.gui.swing.subpanel.CertificatePanel;

import java.awt.Color;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle.ComponentPlacement;

public final class XAppCertificateSelectionPanel extends AbstractWizardPanel {
	private static final long serialVersionUID = 1L;
	
	private final JRadioButton rdbtnSkipConfiguration;
	private final JRadioButton rdbtnUseExistingP12;
	private final JRadioButton rdbtnUseExistingPSE;
	private final JRadioButton rdbtnUseSelfSigned;
	private final JRadioButton rdbtnReuseSldCertificate;
	/**
	 * Makes the five options mutually exclusive, so the if-chain in collectData finds at most one
	 * selected button.
	 */
	private final ButtonGroup radioButtonGroup;
    /**
     * One subpanel serves both the P12 and PSE options. Switching between those two keeps the file
     * and password already entered, and only the title changes.
     */
    private final CertificatePanel panelCertificate = new CertificatePanel();
    
	/**
	 * Retitles the shared subpanel to match the store type. It checks only the event source, not
	 * the state change, so a deselect event on P12 or PSE also sets that button's title.
	 */
	private class RadioButtonListener implements ItemListener {
		public void itemStateChanged(ItemEvent event) {
			if (event.getSource() == rdbtnUseExistingP12) {
				panelCertificate.setTitle(Translation.of("CertificatePanel.title.p12")); //$NON-NLS-1$
			}
			if (event.getSource() == rdbtnUseExistingPSE) {
				panelCertificate.setTitle(Translation.of("CertificatePanel.title.pse")); //$NON-NLS-1$
			}
		}
	}

	public XAppCertificateSelectionPanel(InstallWizard wizard) {
		super(wizard);

		// Registered before any values are loaded. Changes to the store file or the password are
		// passed, through ReconfigurationListener, to the wizard together with the parameter each
		// one belongs to.
		panelCertificate.addStoreFileListener(
				new ReconfigurationListener(wizard, Parameter.XAppSecurityCertificateFile));
		
		panelCertificate.addPasswordListener(
				new ReconfigurationListener(wizard, Parameter.XAppSecurityCertificatePassword));

		JTextArea txtrInfo = new JTextArea();
		txtrInfo.setEditable(false);
		txtrInfo.setText(Translation.getString("XAppCertificateSelectionPanel.txtr.info")); //$NON-NLS-1$
		
		// A single instance is shared by both store buttons, because itemStateChanged tells them
		// apart by event source.
		RadioButtonListener rdBtnListener = new RadioButtonListener();
		
		rdbtnSkipConfiguration = new JRadioButton(Translation.getString("XAppCertificateSelectionPanel.rdbtn.skip")); //$NON-NLS-1$
		rdbtnSkipConfiguration.setBackground(Color.WHITE);
		// Skip, self-signed and reuse are registered with shouldHide for the subpanel, and P12 and
		// PSE with shouldShow, because only the two existing-store options read a file and
		// password in collectData.
		rdbtnSkipConfiguration.addItemListener(SelectionListener.shouldHide(panelCertificate));
		
		rdbtnUseExistingP12 = new JRadioButton(Translation.getString("XAppCertificateSelectionPanel.rdbtn.existing.p12")); //$NON-NLS-1$
		rdbtnUseExistingP12.setBackground(Color.WHITE);
		rdbtnUseExistingP12.addItemListener(SelectionListener.shouldShow(panelCertificate));
		rdbtnUseExistingP12.addItemListener(rdBtnListener);
		
		rdbtnUseExistingPSE = new JRadioButton(Translation.getString("XAppCertificateSelectionPanel.rdbtn.existing.pse")); //$NON-NLS-1$
		rdbtnUseExistingPSE.setBackground(Color.WHITE);
		rdbtnUseExistingPSE.addItemListener(SelectionListener.shouldShow(panelCertificate));
		rdbtnUseExistingPSE.addItemListener(rdBtnListener);
		
		rdbtnUseSelfSigned = new JRadioButton(Translation.getString("XAppCertificateSelectionPanel.rdbtn.selfsigned")); //$NON-NLS-1$
		rdbtnUseSelfSigned.setBackground(Color.WHITE);
		rdbtnUseSelfSigned.addItemListener(SelectionListener.shouldHide(panelCertificate));
		
		rdbtnReuseSldCertificate = new JRadioButton(Translation.getString("XAppCertificateSelectionPanel.rdbtn.reuse")); //$NON-NLS-1$
		rdbtnReuseSldCertificate.setBackground(Color.WHITE);
		rdbtnReuseSldCertificate.addItemListener(SelectionListener.shouldHide(panelCertificate));
		
		radioButtonGroup = new ButtonGroup();
		radioButtonGroup.add(rdbtnSkipConfiguration);
		radioButtonGroup.add(rdbtnUseExistingP12);
		radioButtonGroup.add(rdbtnUseExistingPSE);
		radioButtonGroup.add(rdbtnUseSelfSigned);
		radioButtonGroup.add(rdbtnReuseSldCertificate);
		
		// Horizontally, the subpanel sits 21 px further in than the buttons and has a fixed width
		// of 550. The info text starts at 596 and may stretch without limit.
		GroupLayout layoutOfMainPanel = new GroupLayout(this);
		layoutOfMainPanel.setHorizontalGroup(
			layoutOfMainPanel.createParallelGroup(Alignment.LEADING)
				.addGroup(layoutOfMainPanel.createSequentialGroup()
					.addContainerGap()
					.addGroup(layoutOfMainPanel.createParallelGroup(Alignment.LEADING)
						.addGroup(layoutOfMainPanel.createSequentialGroup()
							.addGap(21)
							.addComponent(panelCertificate, GroupLayout.PREFERRED_SIZE, 550, GroupLayout.PREFERRED_SIZE))
						.addComponent(rdbtnReuseSldCertificate)
						.addComponent(rdbtnUseSelfSigned)
						.addComponent(rdbtnUseExistingPSE)
						.addComponent(rdbtnUseExistingP12)
						.addComponent(rdbtnSkipConfiguration)
						.addComponent(txtrInfo, GroupLayout.DEFAULT_SIZE, 596, Short.MAX_VALUE)
					) .addContainerGap()
				)
		);
		
		// The vertical order differs from the order of construction: info text, self-signed, P12,
		// PSE, skip, reuse, and then the subpanel at a fixed height of 80.
		layoutOfMainPanel.setVerticalGroup(
			layoutOfMainPanel.createParallelGroup(Alignment.LEADING)
				.addGroup(layoutOfMainPanel.createSequentialGroup()
					.addContainerGap()
					.addComponent(txtrInfo, GroupLayout.PREFERRED_SIZE, 51, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(rdbtnUseSelfSigned)
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addComponent(rdbtnUseExistingP12)
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addComponent(rdbtnUseExistingPSE)
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addComponent(rdbtnSkipConfiguration)
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addComponent(rdbtnReuseSldCertificate)
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addComponent(panelCertificate, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE)
					.addContainerGap(30, Short.MAX_VALUE)
				)
		);
		
		setLayout(layoutOfMainPanel);
	}

	@Override
	public String getTitle() {
		return Translation.getString("XAppCertificateSelectionPanel.title"); //$NON-NLS-1$
	}

	@Override
	protected void onInitialize(InstallWizard.WizardPurpose purpose) {
		ParameterAccess parameters = configuration().parameters();
		
		// The file and password are loaded whatever the action is, so the values are already there
		// if the user later switches to P12 or PSE.
		panelCertificate.setStoreFile(parameters.getValue(Parameter.XAppSecurityCertificateFile));
		panelCertificate.setPassword(parameters.getValue(Parameter.XAppSecurityCertificatePassword));
		
		// Reuse can only be selected when a reused certificate file parameter has a value. This
		// has to be set before the switch, which reads isEnabled.
		rdbtnReuseSldCertificate.setEnabled(parameters.hasValue(Parameter.XAppSecurityCertificateFileReused));
		
		String action = parameters.getValue(Parameter.XAppSecurityCertificateAction);
		
		switch (action) {
			case "none": //$NON-NLS-1$
				rdbtnSkipConfiguration.setSelected(true);
				break;
				
			case "self": //$NON-NLS-1$
				rdbtnUseSelfSigned.setSelected(true);
				break;
				
			case "pse": //$NON-NLS-1$
				rdbtnUseExistingPSE.setSelected(true);
				break;
				
			// A stored "reuse" with no reused file available falls back to P12. For example,
			// action "reuse" with XAppSecurityCertificateFileReused empty ends with P12 selected.
			case "reuse": //$NON-NLS-1$
				if (rdbtnReuseSldCertificate.isEnabled()) {
					rdbtnReuseSldCertificate.setSelected(true);
				} else {
					rdbtnUseExistingP12.setSelected(true);
				}
				break;
				
			// "p12" and any unrecognised action string both select P12.
			case "p12": //$NON-NLS-1$
			default:
				rdbtnUseExistingP12.setSelected(true);
				break;
		}
	}

	@Override
	public void collectData() {
		ParameterAccess parameters = configuration().parameters();
		// These defaults mean self-signed, reuse and skip write empty strings for the file and
		// password, which overwrites values loaded in onInitialize. If no button is selected, the
		// action stays "none".
		String certificateAction = "none"; //$NON-NLS-1$
		String certificateFile = ""; //$NON-NLS-1$
		String certificatePassword = ""; //$NON-NLS-1$
		
		if (rdbtnUseExistingP12.isSelected()) {
			certificateAction = "p12"; //$NON-NLS-1$
			certificateFile = panelCertificate.getStoreFile();
			certificatePassword = panelCertificate.getPassword();
			
		} else if (rdbtnUseExistingPSE.isSelected()) {
			certificateAction = "pse"; //$NON-NLS-1$
			certificateFile = panelCertificate.getStoreFile();
			certificatePassword = panelCertificate.getPassword();
			
		} else if (rdbtnUseSelfSigned.isSelected()) {
			certificateAction = "self"; //$NON-NLS-1$
			
		} else if (rdbtnReuseSldCertificate.isSelected()) {
			certificateAction = "reuse"; //$NON-NLS-1$
			
		} else if (rdbtnSkipConfiguration.isSelected()) {
			certificateAction = "none"; //$NON-NLS-1$
		}
		
		// All three parameters are written on every call, whichever option is chosen.
		parameters.setValue(Parameter.XAppSecurityCertificateAction, certificateAction);
		parameters.setValue(Parameter.XAppSecurityCertificateFile, certificateFile);
		parameters.setValue(Parameter.XAppSecurityCertificatePassword, certificatePassword);
	}
}
