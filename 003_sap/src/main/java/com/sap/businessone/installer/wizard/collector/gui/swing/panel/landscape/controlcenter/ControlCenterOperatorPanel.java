/*
 * Shows a wizard page that collects four Windows domain settings, namely domain name, domain
 * controller, operator user and password, and maps each input field to one configuration
 * parameter. The constructor builds an info pane above a borderless sub-panel of labelled fields.
 * onInitialize copies the stored parameters into the fields, and collectData writes the field
 * contents back. Each field also carries a ReconfigurationListener built with the wizard and the
 * same parameter that the field reads and writes.
 */
package com.sap.businessone.installer.wizard.collector.gui.swing.panel.landscape.controlcenter;

import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.configuration.parameters.ParameterAccess;
import com.sap.businessone.installer.utils.translation.TString;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.collector.gui.swing.component.HyperlinkPane;
import com.sap.businessone.installer.wizard.collector.gui.swing.listener.ReconfigurationListener;
import com.sap.businessone.installer.wizard.collector.gui.swing.panel.AbstractWizardPanel;

import java.awt.Color;
import java.awt.Component;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;

public final class ControlCenterOperatorPanel extends AbstractWizardPanel
{
	private static final long serialVersionUID = 1L;
	
	private static final TString TEXT_TITLE						= Translation.of("Authentication.windows.title.cloud");
	private static final TString TEXT_INFO						= Translation.of("Authentication.windows.info.cloud");
	private static final TString TEXT_DOMAIN_NAME				= Translation.of("Authentication.windows.domain.name");
	private static final TString TEXT_DOMAIN_CONTROLLER			= Translation.of("Authentication.windows.domain.controller");
	private static final TString TEXT_DOMAIN_USER				= Translation.of("Authentication.windows.domain.operator");
	private static final TString TEXT_DOMAIN_PASSWORD			= Translation.of("Authentication.windows.domain.password");
	
	/**
	 * Holds the labels and fields; it has no border and a white background so it blends into the
	 * page.
	 */
	private final JPanel  			panelDomain;
	/**
	 * The four inputs, each paired with one parameter: WindowsDomainName, WindowsDomainController,
	 * WindowsDomainUserID and WindowsDomainUserPassword.
	 */
	private final JTextField 		txtDomainName   		;
	private final JTextField 		txtDomainController		;
	private final JTextField 		txtDomainUser   		;
	/**
	 * A password field, so the typed text is masked and collectData reads it back as a char array.
	 */
	private final JPasswordField 	pwdDomainPassword		;
	
	public ControlCenterOperatorPanel(final InstallWizard wizard)
	{
		super(wizard);
		
		// Built with the wizard's machine, then given the translated info text; the main layout
		// fixes its height at 60 pixels.
		final HyperlinkPane hlpnInfo = new HyperlinkPane(wizard.getMachine());
		hlpnInfo.setText(TEXT_INFO.toString());
			
		//
		// DOMAIN 
		//		 
		panelDomain  = new JPanel();
		panelDomain.setBackground(Color.WHITE);
		panelDomain.setBorder(null);
	    
	    // Main layout: the info pane spans the full width, and the domain panel sits below it,
	    // indented 12 pixels, at a fixed width of 424.
	    final GroupLayout layoutOfMainPanel = new GroupLayout(this);
	    layoutOfMainPanel.setHorizontalGroup(
	    	layoutOfMainPanel.createParallelGroup(Alignment.LEADING)
	    		.addGroup(layoutOfMainPanel.createSequentialGroup()
	    			.addContainerGap()
	    			.addGroup(layoutOfMainPanel.createParallelGroup(Alignment.LEADING)
	    				.addGroup(layoutOfMainPanel.createSequentialGroup()
	    					.addGap(12)
	    					.addComponent(panelDomain, GroupLayout.PREFERRED_SIZE, 424, GroupLayout.PREFERRED_SIZE))
	    				.addComponent(hlpnInfo, GroupLayout.DEFAULT_SIZE, 714, Short.MAX_VALUE))
	    			.addContainerGap())
	    );
	    // The vertical order is the info pane and then the 108-pixel domain panel; the closing gap
	    // of at least 108 takes any extra height.
	    layoutOfMainPanel.setVerticalGroup(
	    		layoutOfMainPanel.createParallelGroup(Alignment.LEADING)
	            .addGroup(layoutOfMainPanel.createSequentialGroup()
	            	.addContainerGap()
	            	.addComponent(hlpnInfo, GroupLayout.PREFERRED_SIZE, 60, GroupLayout.PREFERRED_SIZE)
	                .addPreferredGap(ComponentPlacement.UNRELATED)
	                .addComponent(panelDomain, GroupLayout.PREFERRED_SIZE, 108, GroupLayout.PREFERRED_SIZE)
	                .addContainerGap(108, Short.MAX_VALUE))
	    );

	    JLabel lblDomainName = new JLabel(TEXT_DOMAIN_NAME.toString());
	    JLabel lblDomainController = new JLabel(TEXT_DOMAIN_CONTROLLER.toString());
	    JLabel lblDomainUser = new JLabel(TEXT_DOMAIN_USER.toString());
	    JLabel lblDomainPassword = new JLabel(TEXT_DOMAIN_PASSWORD.toString());

	    txtDomainName = new JTextField();
	    // The parameter passed here is the same one onInitialize reads and collectData writes for
	    // this field, so changing a field's parameter means changing all three places.
	    txtDomainName.addAncestorListener(new ReconfigurationListener(wizard, Parameter.WindowsDomainName));

	    txtDomainController = new JTextField();
	    txtDomainController.addAncestorListener(new ReconfigurationListener(wizard, Parameter.WindowsDomainController));

	    txtDomainUser = new JTextField();
	    txtDomainUser.addAncestorListener(new ReconfigurationListener(wizard, Parameter.WindowsDomainUserID));

	    pwdDomainPassword = new JPasswordField();
	    pwdDomainPassword.addAncestorListener(new ReconfigurationListener(wizard, Parameter.WindowsDomainUserPassword));
	    
	    final GroupLayout layoutOfDomainPanel = new GroupLayout(panelDomain);
	    // Four rows, each a label followed by its field; labels are 217 wide, and the fields' own
	    // widths are overridden by linkSize below.
	    layoutOfDomainPanel.setHorizontalGroup(
	    		layoutOfDomainPanel.createParallelGroup(Alignment.LEADING)
	            .addGroup(layoutOfDomainPanel.createSequentialGroup()
	                .addGroup(layoutOfDomainPanel.createParallelGroup(Alignment.LEADING)
	                    .addGroup(layoutOfDomainPanel.createSequentialGroup()
	                        .addComponent(lblDomainName, GroupLayout.PREFERRED_SIZE, 217, GroupLayout.PREFERRED_SIZE)
	                        .addPreferredGap(ComponentPlacement.RELATED)
	                        .addComponent(txtDomainName, GroupLayout.PREFERRED_SIZE, 187, GroupLayout.PREFERRED_SIZE))
	                    .addGroup(layoutOfDomainPanel.createSequentialGroup()
	                        .addComponent(lblDomainController, GroupLayout.PREFERRED_SIZE, 217, GroupLayout.PREFERRED_SIZE)
	                        .addPreferredGap(ComponentPlacement.RELATED)
	                        .addComponent(txtDomainController, GroupLayout.PREFERRED_SIZE, 141, GroupLayout.PREFERRED_SIZE))
	                    .addGroup(layoutOfDomainPanel.createSequentialGroup()
	                        .addComponent(lblDomainUser, GroupLayout.PREFERRED_SIZE, 217, GroupLayout.PREFERRED_SIZE)
	                        .addPreferredGap(ComponentPlacement.RELATED)
	                        .addComponent(txtDomainUser, GroupLayout.PREFERRED_SIZE, 135, GroupLayout.PREFERRED_SIZE))
	                    .addGroup(layoutOfDomainPanel.createSequentialGroup()
	                        .addComponent(lblDomainPassword, GroupLayout.PREFERRED_SIZE, 217, GroupLayout.PREFERRED_SIZE)
	                        .addPreferredGap(ComponentPlacement.RELATED)
	                        .addComponent(pwdDomainPassword, GroupLayout.PREFERRED_SIZE, 161, GroupLayout.PREFERRED_SIZE)))
	                .addContainerGap(137, Short.MAX_VALUE))
	    );
	    // BASELINE groups line up each label's text with its field's text, and rows are separated
	    // by the related-component gap.
	    layoutOfDomainPanel.setVerticalGroup(
	    		layoutOfDomainPanel.createParallelGroup(Alignment.LEADING)
		            .addGroup(layoutOfDomainPanel.createSequentialGroup()
		                .addGroup(layoutOfDomainPanel.createParallelGroup(Alignment.BASELINE)
		                    .addComponent(lblDomainName, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
		                    .addComponent(txtDomainName, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
		                .addPreferredGap(ComponentPlacement.RELATED)
		                .addGroup(layoutOfDomainPanel.createParallelGroup(Alignment.BASELINE)
		                    .addComponent(lblDomainController, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
		                    .addComponent(txtDomainController, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
		                .addPreferredGap(ComponentPlacement.RELATED)
		                .addGroup(layoutOfDomainPanel.createParallelGroup(Alignment.BASELINE)
		                    .addComponent(lblDomainUser, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
		                    .addComponent(txtDomainUser, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
		                .addPreferredGap(ComponentPlacement.RELATED)
		                .addGroup(layoutOfDomainPanel.createParallelGroup(Alignment.BASELINE)
		                    .addComponent(lblDomainPassword, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
		                    .addComponent(pwdDomainPassword, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
		                .addGap(122))
	    		);
	    // Vertical linking gives the four fields a single height and the four labels a single
	    // height, taken from the tallest member, so the password field at its default height and
	    // the 20-pixel text fields end up equal.
	    layoutOfDomainPanel.linkSize(SwingConstants.VERTICAL, new Component[] {txtDomainName, txtDomainController, txtDomainUser, pwdDomainPassword});
	    layoutOfDomainPanel.linkSize(SwingConstants.VERTICAL, new Component[] {lblDomainName, lblDomainController, lblDomainUser, lblDomainPassword});
	    // Horizontal linking gives every member the largest width: the fields all become 187 wide,
	    // the widest of 187, 141, 135 and 161, and the labels all stay 217.
	    layoutOfDomainPanel.linkSize(SwingConstants.HORIZONTAL, new Component[] {txtDomainName, txtDomainController, txtDomainUser, pwdDomainPassword});
	    layoutOfDomainPanel.linkSize(SwingConstants.HORIZONTAL, new Component[] {lblDomainName, lblDomainController, lblDomainUser, lblDomainPassword});
		panelDomain .setLayout(layoutOfDomainPanel);
		
		setLayout(layoutOfMainPanel);
	}
	
	@Override
	protected void onInitialize(InstallWizard.WizardPurpose purpose)
	{
		ParameterAccess p = configuration().parameters();
		
		// Stored values are shown exactly as stored; trimming happens only on the way out, in
		// collectData.
		txtDomainName.setText(p.getValue(Parameter.WindowsDomainName));
		txtDomainController.setText(p.getValue(Parameter.WindowsDomainController));
		txtDomainUser.setText(p.getValue(Parameter.WindowsDomainUserID));
		pwdDomainPassword.setText(p.getValue(Parameter.WindowsDomainUserPassword));
	}	
	
	@Override
	public String getTitle()
	{
		return TEXT_TITLE.toString(); 
	}

	@Override
	public void collectData()
	{
		ParameterAccess p = configuration().parameters();
		
		// The three text values are trimmed, so " dom1 " is stored as "dom1".
		p.setValue(Parameter.WindowsDomainName, txtDomainName.getText().trim());
		p.setValue(Parameter.WindowsDomainController, txtDomainController.getText().trim());
		p.setValue(Parameter.WindowsDomainUserID, txtDomainUser.getText().trim());
		// The password is passed as the char array from getPassword and is not trimmed, so leading
		// or trailing spaces stay part of it.
		p.setValue(Parameter.WindowsDomainUserPassword, pwdDomainPassword.getPassword());
	}
		
}
