/*
 * Shows a table of feature databases built from the configuration's feature tree, with an info
 * text below it. The table model is created once in the constructor. The table stays hidden until
 * onInitialize, and it is told to re-read its model each time onDisplay runs.
 */
package com.sap.businessone.installer.wizard.collector.gui.swing.panel;

import com.sap.businessone.installer.utils.translation.TString;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.InstallWizard.WizardPurpose;
import com.sap.businessone.installer.wizard.collector.gui.swing.component.InstallerTable;
import com.sap.businessone.installer.wizard.collector.gui.swing.component.cell.FeatureDatabaseSelectionCell;
import com.sap.businessone.installer.wizard.collector.gui.swing.model.FeatureDatabaseSelectionModel;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public final class FeatureDatabaseSelectionPanel extends AbstractWizardPanel {

	private static final long serialVersionUID = 1L;
	
	/**
	 * As an instance field initializer, this runs after super(wizard) returns and before the
	 * constructor body, so configuration() must already work at that point.
	 */
	private final TString TEXT_INFO 
		= configuration().translate("DatabaseUninstallPanel.txtr.info");

	private final InstallerTable table;
	private final FeatureDatabaseSelectionModel model;

	public FeatureDatabaseSelectionPanel(InstallWizard wizard) {
		super(wizard);

		JTextArea txtrInfo=new JTextArea();
		txtrInfo.setWrapStyleWord(true);
		txtrInfo.setLineWrap(true);
		txtrInfo.setEditable(false);
		txtrInfo.setText(TEXT_INFO.toString());
		
		// The model is built from the root of the features tree at construction, and changes to it
		// are pushed to the table by fireTableDataChanged in onDisplay.
		this.model = new FeatureDatabaseSelectionModel(configuration().features().getRoot());
		table = new InstallerTable();
		// The table starts hidden; onInitialize makes it visible.
		table.setVisible(false);
		table.setModel(model);
		
		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setViewportView(table);
		GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.TRAILING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.TRAILING)
						.addComponent(txtrInfo, Alignment.LEADING, GroupLayout.PREFERRED_SIZE, 200, Short.MAX_VALUE)
						.addComponent(scrollPane, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 200, Short.MAX_VALUE))
					.addContainerGap())
		);
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(scrollPane, GroupLayout.PREFERRED_SIZE, 171, GroupLayout.PREFERRED_SIZE)
					.addGap(18)
					.addComponent(txtrInfo, GroupLayout.PREFERRED_SIZE, 83, GroupLayout.PREFERRED_SIZE)
					.addContainerGap())
		);

		// One cell object, holding the same model as the table, serves as both renderer and editor
		// of the COMPONENT column.
		FeatureDatabaseSelectionCell cell
			= new FeatureDatabaseSelectionCell(model);
		
		table.setCellRenderer(FeatureDatabaseSelectionModel.Columns.COMPONENT, cell);
		table.setCellEditor(FeatureDatabaseSelectionModel.Columns.COMPONENT, cell);
		// The schema, version and action columns are centred and each is given a width of 100.
		table.setHorizontalAlignment(FeatureDatabaseSelectionModel.Columns.SCHEMA, JLabel.CENTER);
		table.setHorizontalAlignment(FeatureDatabaseSelectionModel.Columns.VERSION, JLabel.CENTER);
		table.setHorizontalAlignment(FeatureDatabaseSelectionModel.Columns.ACTION, JLabel.CENTER);
		table.setWidth(FeatureDatabaseSelectionModel.Columns.SCHEMA, 100);
		table.setWidth(FeatureDatabaseSelectionModel.Columns.VERSION, 100);
		table.setWidth(FeatureDatabaseSelectionModel.Columns.ACTION, 100);
		setLayout(groupLayout);
	}

	@Override
	public String getTitle() {
		return Translation.getString("DatabaseUninstallPanel.title");
	}
	
	@Override
	protected void onInitialize(WizardPurpose purpose) {
		table.setVisible(true);
	}
	
	@Override
	protected void onDisplay(WizardPurpose purpose) {
		// Tells the table that every row may have changed, so it redraws from the current model
		// state each time the panel is displayed.
		model.fireTableDataChanged();
	}
}
