/*
 * Swing window for entering a new SQL Server username and password twice. On the update button it
 * validates the fields, asks for confirmation and tests a connection with DBConnection.isConnectDB
 * against the URL from ParseXML.getJDBCURL. It then stores the credentials through
 * ParseXML.encrypt, which rewrites server.xml. Components sit at absolute positions under a null
 * layout. Each component is created lazily by its getter on the constructor's single call to it.
 */
package com.sap.businessone.sld.tool;

import com.sap.businessone.sld.util.DBConnection;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class UpdateAccount extends JFrame implements MouseListener{

	private static final long serialVersionUID = 8389047160933510047L;
	private JLabel titleLabel;
	private JLabel usernameLabel;
	private JLabel passwordLabel;
	private JLabel cpasswordLabel;
	private JTextField usernameTextField;
	private JPasswordField passwordTextField;
	private JPasswordField confirmTextField;
	private JButton button;
	

	/**
	 * Every component is added before setVisible so the frame shows complete. With the null
	 * layout, each getter's setBounds alone decides where its component appears in the 500 by 300
	 * window.
	 */
	public UpdateAccount(){
		super();
		this.setBounds(300, 300, 500, 300);
		getContentPane().setLayout(null);
		this.add(getTitleLabel(),null);
		this.add(getUsernameLabel(),null);
		this.add(getUsernameTextField(),null);
		this.add(getCpasswordLabel(),null);
		this.add(getJButton(),null);
		this.add(getPasswordLabel(),null);
		this.add(getPasswordTextField(),null);
		this.add(getConfirmTextField(),null);
		this.setTitle("Update SQL server account");
		this.setVisible(true);
	}
	
	/**
	 * Each getter creates its component only while the field is null, so later calls return the
	 * same instance that was added to the frame.
	 */
	private JLabel getTitleLabel(){
		if(titleLabel==null){
			titleLabel=new JLabel();
			titleLabel.setBounds(30, 0, 160, 80);
			titleLabel.setText("Update SQL server account");
			titleLabel.setForeground(Color.RED);
		}
		return titleLabel;
	}
	
	private JLabel getUsernameLabel(){
		if(usernameLabel==null){
			usernameLabel=new JLabel();
			// The label boxes are 80 pixels high and JLabel centres text vertically. Bounds
			// starting at y 30 therefore put the text near y 70, level with the username field
			// spanning y 61 to 81.
			usernameLabel.setBounds(30, 30, 80, 80);
			usernameLabel.setText("username:");
		}
		return usernameLabel;
	}
	
	private JLabel getPasswordLabel(){
		if(passwordLabel==null){
			passwordLabel=new JLabel();
			passwordLabel.setBounds(30, 60, 80, 80);
			passwordLabel.setText("password:");
		}
		return passwordLabel;
	}
	
	private JLabel getCpasswordLabel(){
		if(cpasswordLabel==null){
			cpasswordLabel=new JLabel();
			cpasswordLabel.setBounds(30, 90, 80, 80);
			cpasswordLabel.setText("confirm:");
		}
		return cpasswordLabel;
	}
	
	private JTextField getUsernameTextField(){
		if(usernameTextField==null){
			usernameTextField=new JTextField();
			usernameTextField.setBounds(96, 61, 160, 20);
		}
		return usernameTextField;
	}
	
	private JPasswordField getPasswordTextField(){
		if(passwordTextField==null){
			passwordTextField=new JPasswordField();
			passwordTextField.setBounds(96, 90, 160, 20);
		}
		return passwordTextField;
	}
	
	private JPasswordField getConfirmTextField(){
		if(confirmTextField==null){
			confirmTextField=new JPasswordField();
			confirmTextField.setBounds(96, 120, 160, 20);
		}
		return confirmTextField;
	}
	
	private JButton getJButton(){
		if(button==null){
			button=new JButton();
			button.setBounds(30, 160, 80, 30);
			button.setText("update");
			// Only mouse clicks reach mouseClicked; activating the button from the keyboard fires
			// an action event, which this class does not handle.
			button.addMouseListener(this);
		}
		return button;
		
	}
	
	@Override
	public void mouseClicked(MouseEvent e) {
		// Proceeds only when both password fields match and are non-empty and the username is
		// non-empty. Any other input goes to the error branch below.
		if(new String(passwordTextField.getPassword()).equals(new String(confirmTextField.getPassword()))
				&& !new String(passwordTextField.getPassword()).equals("") && !new String(confirmTextField.getPassword()).equals("")
				&& !usernameTextField.getText().equals("")){
			int res = JOptionPane.showConfirmDialog(this, "confirm update");
			// Zero is JOptionPane.YES_OPTION; No, Cancel or closing the dialog leaves the fields
			// untouched.
			if(res==0){
				// The credentials are stored only if a database connection succeeds with them, so
				// a wrong pair never reaches server.xml.
				if(DBConnection.isConnectDB(ParseXML.getJDBCURL(), usernameTextField.getText(), new String(passwordTextField.getPassword()))){
					try {
						// Many failures inside ParseXML end the process through System.exit rather
						// than throwing, so this catch sees only the exceptions that escape.
						ParseXML.encrypt(usernameTextField.getText(), new String(passwordTextField.getPassword()));
					} catch (Exception e2) {
						e2.printStackTrace();
					}
					JOptionPane.showMessageDialog(this, "update account successful,please restart SLD service");
					// Clearing all three fields after success keeps the entered password from
					// staying in the form.
					usernameTextField.setText("");
					passwordTextField.setText("");
					confirmTextField.setText("");
				}else{
					JOptionPane.showMessageDialog(this, "Can not connect to database,please input vaild user name and password","warning", JOptionPane.ERROR_MESSAGE);
				}
			}
		}else{
			// A mismatch or empty field clears both password fields but keeps the username for
			// another attempt.
			JOptionPane.showMessageDialog(this, "invaild username and password","warning", JOptionPane.ERROR_MESSAGE);
			passwordTextField.setText("");
			confirmTextField.setText("");
		}
	}

	/**
	 * MouseListener requires all five handlers; only mouseClicked acts.
	 */
	@Override
	public void mousePressed(MouseEvent e) {
		
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		
	}

	@Override
	public void mouseEntered(MouseEvent e) {
		
	}

	@Override
	public void mouseExited(MouseEvent e) {
		
	}
	
	/**
	 * Constructing the frame is enough to show it, since the constructor calls setVisible.
	 */
	public static void main(String[] args) {
		new UpdateAccount();
	}
	
}
