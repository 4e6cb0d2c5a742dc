/*
 * Collects the backup service settings: three folder paths, a backup size limit and a compression
 * flag. The constructor builds the inputs, pairs each path field with a browse button and lays
 * them out. onInitialize then fills the inputs from the configuration parameters, and collectData
 * writes every input back to the same five parameters. The text fields and the checkbox are the
 * only state carried between those two calls, so whatever the user typed or picked in between is
 * what collectData stores.
 */
package com.sap.businessone.installer.wizard.collector.gui.swing.panel;

import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.configuration.parameters.ParameterAccess;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.InstallWizard.WizardPurpose;
import com.sap.businessone.installer.wizard.collector.gui.swing.InstallWizardFrame;
import com.sap.businessone.installer.wizard.collector.gui.swing.listener.FileSelectionListener;
import com.sap.businessone.installer.wizard.collector.gui.swing.listener.ReconfigurationListener;

import java.awt.Color;
import java.awt.Component;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public final class BackupServiceSettingsPanel extends AbstractWizardPanel {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Each of these five inputs maps to one Parameter, both when onInitialize reads it and when
	 * collectData writes it. They are kept as fields so both methods can reach them after
	 * construction.
	 */
	private final JTextField txtBackupLocation;
	private final JTextField txtLogLocation;
	private final JTextField txtWorkingFolder;
	private final JTextField txtLimitSize;
	private final JCheckBox chckbxCompressBackups;

	public BackupServiceSettingsPanel(InstallWizard wizard) {
		super(wizard);
		
		// One chooser instance is shared by all three browse buttons, so its state carries over
		// from one button to the next. It is limited to directories, so a path field filled
		// through it only receives a folder.
		final JFileChooser fileChooser = new JFileChooser();
		fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		
		// Word wrapping keeps the translated info text inside the 78 px tall area given to it in
		// the vertical layout.
		JTextArea txtrInfo = new JTextArea();
		txtrInfo.setLineWrap(true);
		txtrInfo.setWrapStyleWord(true);
		txtrInfo.setText(Translation.getString("BackupServiceSettingsPanel.txtr.info"));
		
		JLabel lblBackupLocation = new JLabel(Translation.getString("BackupServiceSettingsPanel.lbl.path.target"));
		JLabel lblLogLocation = new JLabel(Translation.getString("BackupServiceSettingsPanel.lbl.path.log"));
		JLabel lblWorkingFolder = new JLabel(Translation.getString("BackupServiceSettingsPanel.lbl.path.working"));
		JLabel lblLimitSize = new JLabel(Translation.getString("BackupServiceSettingsPanel.lbl.backup.limit"));

		txtBackupLocation = new JTextField();
		// Each input is registered as an ancestor listener with a ReconfigurationListener for its
		// own parameter, so it is notified when the input is added to, moved in or removed from a
		// showing hierarchy. The same pairing is repeated for the other inputs below.
		txtBackupLocation.addAncestorListener(
				new ReconfigurationListener(wizard, Parameter.BackupServicePathTarget));
		
		txtLogLocation = new JTextField();
		txtLogLocation.addAncestorListener(
				new ReconfigurationListener(wizard, Parameter.BackupServicePathLog));
		
		txtWorkingFolder = new JTextField();
		txtWorkingFolder.addAncestorListener(
				new ReconfigurationListener(wizard, Parameter.BackupServicePathWorking));

		// The size limit is a plain text field with no number check here, so collectData stores
		// its text as it stands.
		txtLimitSize = new JTextField();
		txtLimitSize.addAncestorListener(
				new ReconfigurationListener(wizard, Parameter.BackupServiceBackupSizeLimit));
		
		// setLabelFor ties each label to its field, which lets accessibility tools and label
		// mnemonics reach the field through its label.
		lblWorkingFolder.setLabelFor(txtWorkingFolder);
		lblBackupLocation.setLabelFor(txtBackupLocation);
		lblLogLocation.setLabelFor(txtLogLocation);
		lblLimitSize.setLabelFor(txtLimitSize);
		
		// All three buttons use the same translated caption; only the field their listener fills
		// tells them apart.
		JButton btnBackupLocation = new JButton(Translation.getString("BackupServiceSettingsPanel.btn.path"));
		JButton btnLogLocation = new JButton(Translation.getString("BackupServiceSettingsPanel.btn.path"));
		JButton btnWorkingFolder = new JButton(Translation.getString("BackupServiceSettingsPanel.btn.path"));
		
		// Each FileSelectionListener gets the shared chooser plus the one field it fills, so
		// buttons and fields pair up one to one.
		btnBackupLocation.addActionListener(
				new FileSelectionListener(fileChooser, txtBackupLocation));
		
		btnLogLocation.addActionListener(
				new FileSelectionListener(fileChooser, txtLogLocation));
		
		btnWorkingFolder.addActionListener(
				new FileSelectionListener(fileChooser, txtWorkingFolder));

		chckbxCompressBackups = new JCheckBox(Translation.getString("BackupServiceSettingsPanel.chckbx.compress"));
		chckbxCompressBackups.addAncestorListener(
				new ReconfigurationListener(wizard, Parameter.BackupServiceBackupCompression));

		// The text is placed before the box (LEADING) with a 22 px gap, and the zero empty border
		// drops the default insets. This lets the checkbox start at the same left edge as the
		// labels in the same leading group.
		chckbxCompressBackups.setIconTextGap(22);
		chckbxCompressBackups.setHorizontalAlignment(SwingConstants.LEFT);
		chckbxCompressBackups.setHorizontalTextPosition(SwingConstants.LEADING);
		chckbxCompressBackups.setVerticalAlignment(SwingConstants.TOP);
		chckbxCompressBackups.setBackground(Color.WHITE);
		chckbxCompressBackups.setBorder(new EmptyBorder(0, 0, 0, 0));
		
		// Each path row is a label column, a field column and a 90 px button column. The limit row
		// and the checkbox row sit in the same leading group, and their trailing container gaps
		// absorb any extra width.
		GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addComponent(txtrInfo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addGroup(groupLayout.createSequentialGroup()
							.addComponent(lblLimitSize, GroupLayout.PREFERRED_SIZE, 235, GroupLayout.PREFERRED_SIZE)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(txtLimitSize, GroupLayout.PREFERRED_SIZE, 64, GroupLayout.PREFERRED_SIZE)
							.addContainerGap(127, Short.MAX_VALUE))
						.addGroup(groupLayout.createSequentialGroup()
							.addComponent(chckbxCompressBackups, GroupLayout.PREFERRED_SIZE, 300, GroupLayout.PREFERRED_SIZE)
							.addContainerGap(335, Short.MAX_VALUE))
						.addGroup(groupLayout.createSequentialGroup()
							.addGroup(groupLayout.createParallelGroup(Alignment.LEADING, false)
								.addComponent(lblBackupLocation, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.addComponent(lblLogLocation, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.addComponent(lblWorkingFolder, GroupLayout.DEFAULT_SIZE, 134, Short.MAX_VALUE))
							.addPreferredGap(ComponentPlacement.RELATED)
							.addGroup(groupLayout.createParallelGroup(Alignment.TRAILING)
								.addComponent(txtLogLocation, Alignment.LEADING, 327, 327, 327)
								.addComponent(txtWorkingFolder, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.addComponent(txtBackupLocation, Alignment.LEADING, GroupLayout.PREFERRED_SIZE, 327, GroupLayout.PREFERRED_SIZE))
							.addPreferredGap(ComponentPlacement.UNRELATED)
							.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
								.addComponent(btnWorkingFolder, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
								.addComponent(btnBackupLocation, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
								.addComponent(btnLogLocation, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE))
							.addGap(60))))
		);
		// Rows stack from the top: the info text at 78 px, then the three path rows 18 px apart,
		// then the limit row after 20 px and the checkbox after 15 px. BASELINE groups line up
		// each label's text with its field and button.
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(txtrInfo, GroupLayout.PREFERRED_SIZE, 78, GroupLayout.PREFERRED_SIZE)
					.addGap(18)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblBackupLocation)
						.addComponent(txtBackupLocation, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
						.addComponent(btnBackupLocation, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
					.addGap(18)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblLogLocation)
						.addComponent(txtLogLocation, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
						.addComponent(btnLogLocation, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
					.addGap(18)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblWorkingFolder)
						.addComponent(txtWorkingFolder, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
						.addComponent(btnWorkingFolder, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
					.addGap(20)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblLimitSize)
						.addComponent(txtLimitSize, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addGap(15)
					.addComponent(chckbxCompressBackups)
					.addContainerGap(16, Short.MAX_VALUE))
		);
		// linkSize forces the listed components to equal sizes on the given axis, using the
		// largest preferred size among them. All six path components share one height, the three
		// fields share one width and the three buttons share another.
		groupLayout.linkSize(SwingConstants.VERTICAL, new Component[] {txtBackupLocation, txtLogLocation, txtWorkingFolder, btnBackupLocation, btnLogLocation, btnWorkingFolder});
		groupLayout.linkSize(SwingConstants.HORIZONTAL, new Component[] {txtBackupLocation, txtLogLocation, txtWorkingFolder});
		groupLayout.linkSize(SwingConstants.HORIZONTAL, new Component[] {btnBackupLocation, btnLogLocation, btnWorkingFolder});
		setLayout(groupLayout);
	}

	@Override
	protected void onInitialize(WizardPurpose purpose) {
		ParameterAccess parameters = configuration().parameters();

		if(parameters.anyEmpty(Parameter.BackupServicePathTarget, Parameter.BackupServicePathLog)) {
			InstallWizardFrame frame=getParentFrame();
			frame.reportWarning(Translation.getString("notification.backup.path.target.warning.title"), Translation.getString("notification.backup.path.target.warning.message"));
		}else {
			txtBackupLocation.setText(parameters.getValue(Parameter.BackupServicePathTarget));
			txtLogLocation.setText(parameters.getValue(Parameter.BackupServicePathLog));
		}
		
		txtWorkingFolder.setText(parameters.getValue(Parameter.BackupServicePathWorking));
		txtLimitSize.setText(parameters.getValue(Parameter.BackupServiceBackupSizeLimit));

		chckbxCompressBackups.setSelected(
				parameters.asBoolean(Parameter.BackupServiceBackupCompression));
	}
	
	@Override
	public String getTitle() {
		return Translation.getString("BackupServiceSettingsPanel.title");
	}
	
	@Override
	public void collectData() {
		ParameterAccess parameters = configuration().parameters();

		parameters.setValue(
				Parameter.BackupServicePathTarget, txtBackupLocation.getText());
		parameters.setValue(
				Parameter.BackupServicePathLog, txtLogLocation.getText());
		parameters.setValue(
				Parameter.BackupServicePathWorking, txtWorkingFolder.getText());
		parameters.setValue(
				Parameter.BackupServiceBackupSizeLimit, txtLimitSize.getText());
		parameters.setValue(
				Parameter.BackupServiceBackupCompression, chckbxCompressBackups.isSelected());
	}
}
