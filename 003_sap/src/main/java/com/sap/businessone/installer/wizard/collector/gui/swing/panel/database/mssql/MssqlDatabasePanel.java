/*
 * Collects the Microsoft SQL Server connection settings: server address, SLD database name, and
 * either a trusted connection or a user name and password. onInitialize copies the stored
 * parameters into the fields, and collectData writes them back trimmed. The trusted-connection
 * checkbox is wired to SelectionListener.shouldDisable for the user and password labels and
 * fields. When the box is checked, collectData clears the user ID and password parameters instead
 * of storing the field contents.
 */
package com.sap.businessone.installer.wizard.collector.gui.swing.panel.database.mssql;

import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.configuration.parameters.ParameterAccess;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.collector.gui.swing.listener.SelectionListener;
import com.sap.businessone.installer.wizard.collector.gui.swing.panel.AbstractWizardPanel;

import java.awt.Color;
import java.awt.Component;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;

public final class MssqlDatabasePanel extends AbstractWizardPanel {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Word wrap is turned on so that the translated instructions break at word boundaries within
	 * the fixed 430 px width set in the layout.
	 */
	private final JTextArea txtrInfo = new JTextArea();
	private final JLabel lblServerName;
	private final JLabel lblSldDatabaseName;
	private final JLabel lblUserName;
	private final JLabel lblPassword;
	private final JTextField txtServerName;
	private final JTextField txtSldDatabaseName;
	private final JTextField txtUserName;
	private final JPasswordField pwdPassword;
	/**
	 * The checkbox controls two things: which credential widgets SelectionListener.shouldDisable
	 * acts on, and whether collectData stores or clears the user ID and password.
	 */
	private final JCheckBox chckbxTrustedConnection;

	public MssqlDatabasePanel(InstallWizard wizard) {
		super(wizard);
		
		// Text area with instructions
		txtrInfo.setEditable(false);
		txtrInfo.setLineWrap(true);
		txtrInfo.setWrapStyleWord(true);
		txtrInfo.setText(Translation.getString("MssqlDatabase.info")); //$NON-NLS-1$
		
		// Database details
		lblServerName = new JLabel(Translation.getString("MssqlDatabase.credentials.address")); //$NON-NLS-1$
		txtServerName = new JTextField();
		// Each label is bound to its field with setLabelFor, so a mnemonic on the label moves
		// focus to that field.
		lblServerName.setLabelFor(txtServerName);
		lblSldDatabaseName = new JLabel(Translation.getString("MssqlDatabase.database.sld")); //$NON-NLS-1$
		txtSldDatabaseName = new JTextField();
		lblSldDatabaseName.setLabelFor(txtSldDatabaseName);
		
		// White background, like the radio buttons in the other wizard panels.
		chckbxTrustedConnection = new JCheckBox(Translation.getString("MssqlDatabase.credentials.option.trusted")); //$NON-NLS-1$
		chckbxTrustedConnection.setBackground(Color.WHITE);
		
		lblUserName = new JLabel(Translation.getString("MssqlDatabase.credentials.user")); //$NON-NLS-1$
		txtUserName = new JTextField();
		lblUserName.setLabelFor(txtUserName);
		
		lblPassword = new JLabel(Translation.getString("MssqlDatabase.credentials.password")); //$NON-NLS-1$
		pwdPassword = new JPasswordField();
		lblPassword.setLabelFor(pwdPassword);
		
		// Disable user name and password fields if trusted connection is selected
		chckbxTrustedConnection.addItemListener(
			SelectionListener.shouldDisable(lblUserName, txtUserName, lblPassword, pwdPassword));
		
		// Layout
		GroupLayout groupLayout = new GroupLayout(this);
		// Horizontally there is a label column of 135 px and a field column of 180 px. The info
		// area has a fixed width of 430, and the right-hand container gap is at least 10.
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addComponent(txtrInfo, GroupLayout.PREFERRED_SIZE, 430, GroupLayout.PREFERRED_SIZE)
						.addGroup(groupLayout.createParallelGroup(Alignment.TRAILING, false)
							.addComponent(chckbxTrustedConnection, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
							.addGroup(Alignment.LEADING, groupLayout.createSequentialGroup()
								.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
									.addComponent(lblUserName, GroupLayout.PREFERRED_SIZE, 135, GroupLayout.PREFERRED_SIZE)
									.addComponent(lblServerName, GroupLayout.PREFERRED_SIZE, 135, GroupLayout.PREFERRED_SIZE)
									.addComponent(lblSldDatabaseName, GroupLayout.PREFERRED_SIZE, 135, GroupLayout.PREFERRED_SIZE)
									.addComponent(lblPassword, GroupLayout.PREFERRED_SIZE, 135, GroupLayout.PREFERRED_SIZE)
								).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
									.addComponent(pwdPassword, GroupLayout.PREFERRED_SIZE, 180, GroupLayout.PREFERRED_SIZE)
									.addComponent(txtServerName, GroupLayout.PREFERRED_SIZE, 180, GroupLayout.PREFERRED_SIZE)
									.addComponent(txtSldDatabaseName, GroupLayout.PREFERRED_SIZE, 180, GroupLayout.PREFERRED_SIZE)
									.addComponent(txtUserName, GroupLayout.PREFERRED_SIZE, 180, GroupLayout.PREFERRED_SIZE)
								)
							)
						)
					) .addContainerGap(10, Short.MAX_VALUE)
				)
		);
		
		// Vertically, the rows use fixed gaps of 13, 18, 10 and 18 px, and the bottom container
		// gap is at least 70. Server and password rows align on baseline, while the SLD row aligns
		// trailing and the user row leading.
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(txtrInfo, GroupLayout.PREFERRED_SIZE, 46, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblServerName)
						.addComponent(txtServerName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					)
					.addGap(13)
					.addGroup(groupLayout.createParallelGroup(Alignment.TRAILING)
						.addComponent(txtSldDatabaseName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(lblSldDatabaseName)
					)
					.addGap(18)
					.addComponent(chckbxTrustedConnection)
					.addGap(10)
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addComponent(txtUserName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(lblUserName)
					)
					.addGap(18)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblPassword)
						.addComponent(pwdPassword, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
					) .addContainerGap(70, Short.MAX_VALUE)
				)
		);
		
		// linkSize gives every label the same width and height, and every field the same width and
		// height, so the four rows line up whatever the translated label lengths are.
		groupLayout.linkSize(SwingConstants.VERTICAL, new Component[] {lblServerName, lblSldDatabaseName, lblUserName, lblPassword});
		groupLayout.linkSize(SwingConstants.VERTICAL, new Component[] {txtServerName, txtSldDatabaseName, txtUserName, pwdPassword});
		groupLayout.linkSize(SwingConstants.HORIZONTAL, new Component[] {lblServerName, lblSldDatabaseName, lblUserName, lblPassword});
		groupLayout.linkSize(SwingConstants.HORIZONTAL, new Component[] {txtServerName, txtSldDatabaseName, txtUserName, pwdPassword});
		
		setLayout(groupLayout);
	}

	@Override
	public String getTitle() {
		return Translation.getString("MssqlDatabase.title"); //$NON-NLS-1$
	}

	@Override
	protected void onInitialize(InstallWizard.WizardPurpose purpose) {
		// Load data to GUI
		ParameterAccess parameters = configuration().parameters();
		
		// Each field is filled straight from its parameter, so the user sees the values saved on
		// the previous visit or defaults.
		txtServerName.setText(parameters.getValue(Parameter.MssqlDatabaseServer));
		txtSldDatabaseName.setText(parameters.getValue(Parameter.SldDatabaseName));
		txtUserName.setText(parameters.getValue(Parameter.MssqlDatabaseUserID));
		pwdPassword.setText(parameters.getValue(Parameter.MssqlDatabasePassword));
		// The checkbox is set after the credential fields are filled. Its
		// SelectionListener.shouldDisable registration can then act on widgets that already hold
		// their values.
		chckbxTrustedConnection.setSelected(parameters.asBoolean(Parameter.MssqlDatabaseTrustedConnection));
	}

	@Override
	public void collectData() {
		// Store database setup
		ParameterAccess parameters = configuration().parameters();

		// Server and database names are trimmed before storing. For example, " srv01 " is saved as
		// "srv01".
		parameters.setValue(Parameter.MssqlDatabaseServer, txtServerName.getText().trim());
		parameters.setValue(Parameter.SldDatabaseName, txtSldDatabaseName.getText().trim());

		// With a trusted connection, the user ID and password parameters are cleared rather than
		// set to empty text, so no credentials from an earlier entry remain.
		if (chckbxTrustedConnection.isSelected()) {
			parameters.setValue(Parameter.MssqlDatabaseTrustedConnection, true);
			parameters.clear(Parameter.MssqlDatabaseUserID, Parameter.MssqlDatabasePassword);
			
		} else {
			parameters.setValue(Parameter.MssqlDatabaseTrustedConnection, false);
			parameters.setValue(Parameter.MssqlDatabaseUserID, txtUserName.getText().trim());
			// The password is passed as the char array from getPassword and is not trimmed, unlike
			// the user name, so leading and trailing spaces are kept.
			parameters.setValue(Parameter.MssqlDatabasePassword, pwdPassword.getPassword());
		}
	}
}
