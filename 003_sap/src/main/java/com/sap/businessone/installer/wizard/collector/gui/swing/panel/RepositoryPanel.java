/*
 * Wizard page that decides whether a CD repository and a central log location are created, and
 * shows their paths and users in a table. onInitialize builds the table model as two blocks of
 * four rows: a title row, then local path, network path and user. onDisplay copies the matching
 * parameters into rows 1-3 and 5-7 and sets the two check boxes from the stored actions. Each
 * check box listener toggles the enabled state of its block's three detail rows, and collectData
 * turns the check boxes back into "create" or "none" actions.
 */
package com.sap.businessone.installer.wizard.collector.gui.swing.panel;

import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.configuration.parameters.ParameterAccess;
import com.sap.businessone.installer.utils.translation.TString;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.InstallWizard.WizardPurpose;
import com.sap.businessone.installer.wizard.collector.gui.swing.component.InstallerTable;
import com.sap.businessone.installer.wizard.collector.gui.swing.model.SLDSharedFoldersModel;

import java.awt.Color;
import java.awt.Font;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JCheckBox;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.border.LineBorder;

public final class RepositoryPanel extends AbstractWizardPanel {

	private static final long serialVersionUID = 1L;

	private static final TString REPOSITORY_INFO_TEXT = Translation.of("RepositoryPanel.txt.info");
	private static final TString CD_REPOS_CHECKBOX = Translation.of("RepositoryPanel.cd.repository.checkbox");
	private static final TString LOG_REPOS_CHECKBOX = Translation.of("RepositoryPanel.log.repository.checkbox");
	private static final TString CD_REPOSITORY = Translation.of("RepositoryPanel.tbl.cdrepository");
	private static final TString CENTRAL_LOG = Translation.of("RepositoryPanel.tbl.centrallog");
	private static final TString LOCAL_PATH = Translation.of("RepositoryPanel.tbl.localpath");
	private static final TString NETWORK_PATH = Translation.of("RepositoryPanel.tbl.networkpath");
	private static final TString USER = Translation.of("RepositoryPanel.tbl.user");

	private final JCheckBox checkCDRepos;
	private final JCheckBox checkLogRepos;
	private final InstallerTable tblSLDFolders;
	private final SLDSharedFoldersModel modelSLDSharedFolders;

	public RepositoryPanel(InstallWizard wizard) {
		super(wizard);

		checkCDRepos = new JCheckBox(CD_REPOS_CHECKBOX.toString());
		checkCDRepos.setFont(new Font("Dialog", Font.PLAIN, 12));
		checkCDRepos.setBackground(Color.WHITE);
		
		checkLogRepos = new JCheckBox(LOG_REPOS_CHECKBOX.toString());
		checkLogRepos.setFont(new Font("Dialog", Font.PLAIN, 12));
		checkLogRepos.setBackground(Color.WHITE);
		
		JTextArea textArea = new JTextArea();
		textArea.setWrapStyleWord(true);
		textArea.setEditable(false);
		textArea.setLineWrap(true);
		textArea.setText(REPOSITORY_INFO_TEXT.toString());

		tblSLDFolders = new InstallerTable();
		tblSLDFolders.setBorder(new LineBorder(new Color(0, 0, 0)));

		GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addComponent(tblSLDFolders, GroupLayout.DEFAULT_SIZE, 200, Short.MAX_VALUE)
						.addComponent(checkLogRepos, GroupLayout.DEFAULT_SIZE, 200, Short.MAX_VALUE)
						.addComponent(checkCDRepos, GroupLayout.DEFAULT_SIZE, 200, Short.MAX_VALUE)
						.addComponent(textArea, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
					.addContainerGap())
		);
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(textArea, GroupLayout.PREFERRED_SIZE, 75, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(checkCDRepos)
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addComponent(checkLogRepos)
					.addPreferredGap(ComponentPlacement.RELATED, 14, Short.MAX_VALUE)
					.addComponent(tblSLDFolders, GroupLayout.PREFERRED_SIZE, 128, GroupLayout.PREFERRED_SIZE)
					.addContainerGap())
		);

		// The model has no rows until onInitialize adds them. The listeners below refer to this
		// field.
		modelSLDSharedFolders = new SLDSharedFoldersModel();
		tblSLDFolders.setModel(modelSLDSharedFolders);
		tblSLDFolders.setWidth(0, 120);

		// Indices 1-3 must stay in step with the add order in onInitialize, where row 0 is the CD
		// repository title row. A ChangeListener fires on any button-model change, such as
		// rollover or press, not only on selection. This code only mirrors isSelected, so running
		// it again gives the same result.
		checkCDRepos.addChangeListener(e -> {
			modelSLDSharedFolders.setEnabledAt(1, checkCDRepos.isSelected());
			modelSLDSharedFolders.setEnabledAt(2, checkCDRepos.isSelected());
			modelSLDSharedFolders.setEnabledAt(3, checkCDRepos.isSelected());
			modelSLDSharedFolders.fireTableDataChanged();
		});

		checkLogRepos.addChangeListener(e -> {
			// Rows 5-7 are the central log's local path, network path and user. Row 4 is its title
			// row and is left unchanged.
			modelSLDSharedFolders.setEnabledAt(5, checkLogRepos.isSelected());
			modelSLDSharedFolders.setEnabledAt(6, checkLogRepos.isSelected());
			modelSLDSharedFolders.setEnabledAt(7, checkLogRepos.isSelected());
			modelSLDSharedFolders.fireTableDataChanged();
		});
		
		this.setLayout(groupLayout);

	}

	@Override
	protected void onInitialize(WizardPurpose purpose) {

		// Each add call appends a row, so the order of these eight calls fixes the indices used by
		// the check box listeners and by onDisplay. The second argument is true only for the two
		// title rows.
		modelSLDSharedFolders.add(CD_REPOSITORY.toString(), true);
		modelSLDSharedFolders.add(LOCAL_PATH.toString(), false);
		modelSLDSharedFolders.add(NETWORK_PATH.toString(), false);
		modelSLDSharedFolders.add(USER.toString(), false);

		modelSLDSharedFolders.add(CENTRAL_LOG.toString(), true);
		modelSLDSharedFolders.add(LOCAL_PATH.toString(), false);
		modelSLDSharedFolders.add(NETWORK_PATH.toString(), false);
		modelSLDSharedFolders.add(USER.toString(), false);
	}

	@Override
	public String getTitle() {
		return Translation.getString("RepositoryPanel.title");
	}

	@Override
	public void collectData() {
		ParameterAccess parameters = configuration().parameters();

		// Each action parameter is stored as "create" when its box is ticked and "none" otherwise.
		// onDisplay treats any value other than "create" as unticked.
		parameters.setValue(Parameter.CdRepositaryAction, checkCDRepos.isSelected() ? "create" : "none");
		parameters.setValue(Parameter.CentralLogAction, checkLogRepos.isSelected() ? "create" : "none");
	}

	@Override
	protected void onDisplay(WizardPurpose purpose) {

		ParameterAccess parameters = configuration().parameters();

		// These writes go into the detail rows created in onInitialize, so those rows must exist
		// before the page is displayed.
		modelSLDSharedFolders.setValueAt(1, parameters.getValue(Parameter.RepositoryPath));
		modelSLDSharedFolders.setValueAt(2, parameters.getValue(Parameter.NetworkRepositoryPath));
		modelSLDSharedFolders.setValueAt(3, parameters.getValue(Parameter.RepositoryUser));

		modelSLDSharedFolders.setValueAt(5, parameters.getValue(Parameter.CentralLogPath));
		modelSLDSharedFolders.setValueAt(6, parameters.getValue(Parameter.NetworkCentralLogPath));
		modelSLDSharedFolders.setValueAt(7, parameters.getValue(Parameter.CentralLogUser));

		// A single data-changed event refreshes the table after all six writes, instead of one
		// event per cell.
		modelSLDSharedFolders.fireTableDataChanged();

		// The check boxes are set last. A change in selection fires the listeners above, which
		// update the enabled state of the rows and refresh the table again.
		checkCDRepos.setSelected(parameters.compare(Parameter.CdRepositaryAction, "create"));
		checkLogRepos.setSelected(parameters.compare(Parameter.CentralLogAction, "create"));
	}
}
