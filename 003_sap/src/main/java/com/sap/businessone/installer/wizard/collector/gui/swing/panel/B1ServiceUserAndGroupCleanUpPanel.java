/*
 * Wizard page that lists leftover service users and groups taken from configuration parameters and
 * lets the user choose whether to clean them up. onInitialize ticks the checkbox on the first
 * showing only, so a choice the user changes survives going back and forth. onDisplay reloads both
 * lists from the parameters on every showing, so values set by earlier pages are shown.
 * collectData writes the checkbox state back to the B1ServiceUsersGroupsCleanUp parameter. The
 * other text areas hold fixed translated text, and every area is read-only.
 */
package com.sap.businessone.installer.wizard.collector.gui.swing.panel;

import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.configuration.parameters.ParameterAccess;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;

import java.awt.Color;

import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;

public final class B1ServiceUserAndGroupCleanUpPanel extends AbstractWizardPanel {
	
	private static final long serialVersionUID = 1L;
	/**
	 * The only input on the page; its state is all that collectData saves.
	 */
	private final JCheckBox chckbxCleanRemnants;	
    /**
     * Filled from the B1ServiceUsersCleanUp parameter on each showing.
     */
    private final JTextArea textUserCleanUplist;   
    /**
     * Fixed translated description at the top of the page.
     */
    private final JTextArea textUserInfo;  
	private final JTextArea textGroupInfo;
	/**
	 * Filled from the B1ServiceGroupsCleanUp parameter on each showing.
	 */
	private final JTextArea textGroupCleanUpList;
	/**
	 * Fixed translated text placed above the user list.
	 */
	private final JTextArea txtrResidualServiceUsers;
			
	public B1ServiceUserAndGroupCleanUpPanel(final InstallWizard wizard)
	{
		super(wizard);

		this.setBackground(Color.WHITE);	
		
		textUserInfo = new JTextArea();		
		textUserInfo.setText(Translation.getString("B1ServiceUserAndGroupCleanUpPanel.txtr.description"));
		textUserInfo.setForeground(Color.BLACK);
		textUserInfo.setEditable(false);
		
		textUserCleanUplist = new JTextArea();		
		// Word and line wrap keep a long list inside the area's width instead of widening the
		// layout.
		textUserCleanUplist.setWrapStyleWord(true);
		textUserCleanUplist.setForeground(Color.BLACK);
		textUserCleanUplist.setEditable(false);
		textUserCleanUplist.setLineWrap(true);
		
		textGroupInfo = new JTextArea();		
		textGroupInfo.setText(Translation.getString("B1ServiceUserAndGroupCleanUpPanel.txtr.GroupInfo"));
		textGroupInfo.setForeground(Color.BLACK);
		textGroupInfo.setEditable(false);
		
		textGroupCleanUpList = new JTextArea();
		// Same wrapping as the user list, for the group names.
		textGroupCleanUpList.setWrapStyleWord(true);
		textGroupCleanUpList.setForeground(Color.BLACK);
		textGroupCleanUpList.setEditable(false);
		textGroupCleanUpList.setLineWrap(true);
		
		chckbxCleanRemnants = new JCheckBox(Translation.getString("B1ServiceUserAndGroupCleanUpPanel.chckbx.CleanRemnants"));
		chckbxCleanRemnants.setBackground(Color.WHITE);
		
		txtrResidualServiceUsers = new JTextArea();
		txtrResidualServiceUsers.setText(Translation.getString("B1ServiceUserAndGroupCleanUpPanel.txtr.UserInfo"));
		txtrResidualServiceUsers.setForeground(Color.BLACK);
		txtrResidualServiceUsers.setEditable(false);
		
		// Horizontally, the user label and the two lists are indented 40 pixels under the
		// description, and the checkbox spans the full width.
		GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addComponent(chckbxCleanRemnants, GroupLayout.DEFAULT_SIZE, 609, Short.MAX_VALUE)
						.addComponent(textUserInfo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addGroup(groupLayout.createSequentialGroup()
							.addGap(40)
							.addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
								.addComponent(txtrResidualServiceUsers, GroupLayout.PREFERRED_SIZE, 569, GroupLayout.PREFERRED_SIZE)
								.addComponent(textGroupInfo, GroupLayout.DEFAULT_SIZE, 569, Short.MAX_VALUE)
								.addComponent(textUserCleanUplist, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.addComponent(textGroupCleanUpList, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))))
					.addContainerGap())
		);
		// Vertically, the blocks stack with the lists held at heights of 45 and 49, and the
		// checkbox at the bottom takes whatever height is left.
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()	
						.addComponent(textUserInfo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addGap(18)
						.addComponent(txtrResidualServiceUsers, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
						.addComponent(textUserCleanUplist, GroupLayout.PREFERRED_SIZE, 45, GroupLayout.PREFERRED_SIZE)
						.addGap(9)
						.addComponent(textGroupInfo, GroupLayout.PREFERRED_SIZE, 15, GroupLayout.PREFERRED_SIZE)
						.addGap(12)
						.addComponent(textGroupCleanUpList, GroupLayout.PREFERRED_SIZE, 49, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(chckbxCleanRemnants, GroupLayout.PREFERRED_SIZE, 85, Short.MAX_VALUE)
					.addContainerGap())
		);
	
		this.setLayout(groupLayout);
	}
	
	
	@Override
	protected void onInitialize(final InstallWizard.WizardPurpose purpose)
	{
		// Cleanup is chosen by default, but only on the first showing, so a later untick is not
		// reset.
		chckbxCleanRemnants.setSelected(true);
	}
	
	@Override
	protected void onDisplay(final InstallWizard.WizardPurpose purpose) 
	{	
		ParameterAccess parameters = this.configuration().parameters();	 
		
		// Read on every showing, so list contents set by earlier pages show up when the user
		// returns here.
		textUserCleanUplist.setText(parameters.getValue(Parameter.B1ServiceUsersCleanUp)); 
		textGroupCleanUpList.setText(parameters.getValue(Parameter.B1ServiceGroupsCleanUp));
	}

	@Override
	public void collectData() 
	{		
		ParameterAccess parameters = this.configuration().parameters();	  
		
		// Stores the checkbox state as a boolean parameter value; this page saves nothing else.
		parameters.setValue(Parameter.B1ServiceUsersGroupsCleanUp, chckbxCleanRemnants.isSelected());		        
	}
	
	@Override
	public String getTitle() {
		// Translated page title.
		return Translation.getString("B1ServiceUserAndGroupCleanUpPanel.title");
	}		
}
