/*
 * Builds a white, titled panel that collects a file path and a password, laid out as two label and
 * field rows with a Browse button at the end of the path row. The Browse button gets a
 * FileSelectionListener built from this panel's own file chooser and path field. Callers retitle
 * the border with setTitle, prefill or read both fields as plain strings, and attach ancestor
 * listeners to the path controls or to the password field.
 */
package com.sap.businessone.installer.wizard.collector.gui.swing.subpanel;

import com.sap.businessone.installer.utils.translation.TString;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.collector.gui.swing.listener.FileSelectionListener;

import java.awt.Color;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.AncestorListener;

public final class CertificatePanel extends JPanel
{
	private static final long serialVersionUID = 1L;
	
	// ================================================================= Fields ==
	
	private final TitledBorder brdrTitle = new TitledBorder(new LineBorder(new Color(184, 207, 229)), "<CERTIFICATE PANEL>", TitledBorder.LEADING,	TitledBorder.TOP, null, null);
	
	private final JLabel lblStoreFile;
	
	private final JLabel lblPassword;
	
	private final JTextField txtStoreFile;
	
	private final JPasswordField pwdPassword;
	
	private final JButton btnBrowse;
	/**
	 * One chooser per panel, created once and handed to the Browse listener, so each Browse click
	 * reuses the same chooser instance.
	 */
	private final JFileChooser fileChooser;
	
	// =========================================================== Construction ==

	public CertificatePanel()
	{
		this.setBorder(brdrTitle);
		this.setBackground(Color.WHITE);

		// Must be created before the Browse listener below, because that listener is constructed
		// with this field and would otherwise receive null.
		this.fileChooser = new JFileChooser();
		
		this.lblStoreFile = new JLabel(Translation.getString("CertificatePanel.lbl.file"));
		
		this.lblPassword = new JLabel(Translation.getString("CertificatePanel.lbl.password"));
		
		this.txtStoreFile = new JTextField();
		
		this.pwdPassword = new JPasswordField();
		
		this.btnBrowse = new JButton(Translation.getString("CertificatePanel.btn.browse"));
		this.btnBrowse.addActionListener(new FileSelectionListener(this.fileChooser, this.txtStoreFile)); 
		
		GroupLayout groupLayout = new GroupLayout(this);
		// Horizontal layout: a label column (the false flag keeps it from being resized with the
		// panel), an unrelated gap, a field column whose fields can stretch to Short.MAX_VALUE,
		// then an 18 px gap and the Browse button.
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(
					groupLayout.createSequentialGroup()
						.addGroup(
							groupLayout.createParallelGroup(Alignment.LEADING, false)
								.addComponent(this.lblPassword, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.addComponent(this.lblStoreFile, GroupLayout.DEFAULT_SIZE, 73, Short.MAX_VALUE)
						)
						.addPreferredGap(ComponentPlacement.UNRELATED)
						.addGroup(
							groupLayout.createParallelGroup(Alignment.LEADING)
								.addComponent(this.pwdPassword, GroupLayout.DEFAULT_SIZE, 267, Short.MAX_VALUE)
								.addComponent(this.txtStoreFile, GroupLayout.DEFAULT_SIZE, 213, Short.MAX_VALUE)
						)
						.addGap(18)
						.addComponent(this.btnBrowse)
						.addContainerGap()
				)
		);
		// Vertical layout: each row is baseline-aligned; -1 is GroupLayout.DEFAULT_SIZE, and with
		// PREFERRED_SIZE as both min and max the Browse button is held at exactly 18 px tall. The
		// bottom gap prefers 21 px and may grow.
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(
					groupLayout.createSequentialGroup()
						.addGroup(
							groupLayout.createParallelGroup(Alignment.BASELINE)
								.addComponent(this.lblStoreFile)
								.addComponent(this.txtStoreFile, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
								.addComponent(this.btnBrowse, GroupLayout.PREFERRED_SIZE, 18, GroupLayout.PREFERRED_SIZE)
						)
						.addPreferredGap(ComponentPlacement.UNRELATED)
						.addGroup(
							groupLayout.createParallelGroup(Alignment.BASELINE)
								.addComponent(this.lblPassword)
								.addComponent(this.pwdPassword, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
						)
						.addContainerGap(21, Short.MAX_VALUE)
				)
		);
		this.setLayout(groupLayout);
	}
	
	// ===================================================== Setter and Getter ==

	public void setTitle(TString title)
	{
		// A null title throws NullPointerException here, before the border is touched.
		this.brdrTitle.setTitle(title.toString());
	}

	public void setStoreFile(String path)
	{
		this.txtStoreFile.setText(path);
	}
	
	/**
	 * The same listener is registered on both the path field and the Browse button, so one
	 * ancestor change of the panel can reach it twice, once per component.
	 */
	public void addStoreFileListener(AncestorListener listener)
	{
		this.txtStoreFile.addAncestorListener(listener);
		this.btnBrowse.addAncestorListener(listener);
	}

	public void setPassword(String pwd)
	{
		this.pwdPassword.setText(pwd);
	}
	
	public void addPasswordListener(AncestorListener listener)
	{
		this.pwdPassword.addAncestorListener(listener);
	}
	
	public String getStoreFile()
	{
		return this.txtStoreFile.getText();
	}
	
	public String getPassword()
	{
		// Builds a String from the field's char array; an empty field yields "".
		return String.valueOf(this.pwdPassword.getPassword());
	}
}
