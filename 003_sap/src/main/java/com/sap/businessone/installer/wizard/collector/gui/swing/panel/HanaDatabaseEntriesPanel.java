/*
 * Lists the backup HANA server entries stored in the BackupHanaServers parameter and lets the user
 * add, edit or delete them. onDisplay rebuilds the table model from that parameter every time the
 * page is shown, so entries saved on the entry step appear when the wizard returns here. Add and
 * Edit jump to the entry step named installer-step-hana-database-entry. Before jumping, Add clears
 * BackupHanaServerSelected and Edit stores the chosen entry in it. Delete removes the row and
 * writes the remaining list back to the parameter straight away. collectData only marks the
 * parameter confirmed.
 */
package com.sap.businessone.installer.wizard.collector.gui.swing.panel;

import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.configuration.parameters.ParameterAccess;
import com.sap.businessone.installer.configuration.parameters.xml.BackupHanaServer;
import com.sap.businessone.installer.configuration.parameters.xml.BackupHanaServers;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.InstallWizard.WizardPurpose;
import com.sap.businessone.installer.wizard.collector.gui.swing.component.InstallerTable;
import com.sap.businessone.installer.wizard.collector.gui.swing.model.HanaDatabaseEntriesModel;
import com.sap.businessone.installer.wizard.context.DefaultWizardContext;
import com.sap.businessone.installer.wizard.step.shared.HanaDatabaseEntryStep;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;

public final class HanaDatabaseEntriesPanel extends AbstractWizardPanel {

    private static final long serialVersionUID = 1L;

    /**
     * Action commands let one shared listener tell the three buttons apart.
     */
    private static final String COMMAND_ADD = "CMD-ENTRY-ADD";
    private static final String COMMAND_EDIT = "CMD-ENTRY-EDIT";
    private static final String COMMAND_DELETE = "CMD-ENTRY-DELETE";

    /**
     * Read-only, word-wrapped help text shown above the table.
     */
    private final JTextArea txtrInfo = new JTextArea();
    private final InstallerTable tableHanaDatabases;
    private final JButton btnAdd;
    private final JButton btnEdit;
    private final JButton btnDelete;

    public HanaDatabaseEntriesPanel(final InstallWizard wizard) {
        super(wizard);
        txtrInfo.setEditable(false);
        txtrInfo.setWrapStyleWord(true);
        txtrInfo.setLineWrap(true);
        txtrInfo.setText(Translation.getString("HanaDatabaseEntries.info"));

        tableHanaDatabases = new InstallerTable();
        final JScrollPane scrollPane = new JScrollPane();
        scrollPane.setViewportView(tableHanaDatabases);

        btnAdd = new JButton(Translation.getString("HanaDatabaseEntries.button.add"));
        btnEdit = new JButton(Translation.getString("HanaDatabaseEntries.button.edit"));
        btnDelete = new JButton(Translation.getString("HanaDatabaseEntries.button.delete"));

        btnAdd.setActionCommand(COMMAND_ADD);
        btnEdit.setActionCommand(COMMAND_EDIT);
        btnDelete.setActionCommand(COMMAND_DELETE);

        // A single listener serves all three buttons and branches on the action command.
        final ActionListener btnListener = new ButtonListener();
        btnAdd.addActionListener(btnListener);
        btnEdit.addActionListener(btnListener);
        btnDelete.addActionListener(btnListener);

        final GroupLayout groupLayout = new GroupLayout(this);
        // The table pane stretches from 530 px, with the buttons stacked in a column to its right.
        groupLayout.setHorizontalGroup(groupLayout.createParallelGroup(Alignment.LEADING).addGroup(groupLayout
                .createSequentialGroup().addContainerGap()
                .addGroup(groupLayout.createParallelGroup(Alignment.LEADING).addComponent(txtrInfo, Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addGroup(Alignment.TRAILING, groupLayout.createSequentialGroup()
                                .addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 530, Short.MAX_VALUE).addPreferredGap(ComponentPlacement.UNRELATED)
                                .addGroup(groupLayout.createParallelGroup(Alignment.LEADING).addComponent(btnDelete, Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(btnAdd, Alignment.TRAILING)
                                        .addComponent(btnEdit, Alignment.TRAILING))))
                .addContainerGap()));
        // The info text is fixed at 34 px and the table pane at 175 px high. The buttons stack
        // beside the table, separated by unrelated gaps.
        groupLayout.setVerticalGroup(groupLayout.createParallelGroup(Alignment.LEADING).addGroup(groupLayout
                .createSequentialGroup().addContainerGap()
                .addComponent(txtrInfo, GroupLayout.PREFERRED_SIZE, 34, GroupLayout.PREFERRED_SIZE).addGap(18)
                .addGroup(groupLayout.createParallelGroup(Alignment.LEADING).addGroup(groupLayout
                        .createSequentialGroup().addComponent(btnAdd)
                        .addPreferredGap(ComponentPlacement.UNRELATED).addComponent(btnEdit)
                        .addPreferredGap(ComponentPlacement.UNRELATED).addComponent(btnDelete))
                        .addComponent(scrollPane, GroupLayout.PREFERRED_SIZE, 175, GroupLayout.PREFERRED_SIZE))));
        // The three buttons share one width, which matches the 100 px set for Delete.
        groupLayout.linkSize(SwingConstants.HORIZONTAL, btnAdd, btnEdit, btnDelete);
        setLayout(groupLayout);
    }

    @Override
    public String getTitle() {
        return Translation.getString("HanaDatabaseEntries.title");
    }

    @Override
    protected void onDisplay(final WizardPurpose purpose) {
        // The stored server list is re-read from the parameter on each display, not cached in a
        // field.
        final BackupHanaServers servers = configuration().parameters().unmarshal(Parameter.BackupHanaServers, BackupHanaServers.class);
        // Whether credentials are needed is worked out from a fresh wizard context on each
        // display, then passed to the model.
        final boolean needCredentials = new HanaDatabaseEntryStep.CredentialsRequirement().evaluate(new DefaultWizardContext(wizard));

        // Each display installs a new model, so any row highlighted earlier is lost.
        tableHanaDatabases.setModel(new HanaDatabaseEntriesModel(wizard.getMachine(), servers, needCredentials));
        // Column indices here refer to the new model; the first column is left-aligned and keeps
        // its default width, while columns 1 and 2 are centred at 150 px.
        tableHanaDatabases.setHorizontalAlignment(0, SwingConstants.LEFT);
        tableHanaDatabases.setHorizontalAlignment(1, SwingConstants.CENTER);
        tableHanaDatabases.setHorizontalAlignment(2, SwingConstants.CENTER);
        tableHanaDatabases.setWidth(1, 150);
        tableHanaDatabases.setWidth(2, 150);
    }

    @Override
    public void collectData() {
        // Marks the list as confirmed without rewriting it, because Delete and the entry step
        // already stored any changes.
        configuration().parameters().setState(Parameter.BackupHanaServers, Parameter.ParameterState.CONFIRMED);
    }

    /**
     * Reads the model and highlighted row when a button is clicked, so it acts on the table as it
     * is at that moment.
     */
    private final class ButtonListener implements ActionListener {

        @Override
        public void actionPerformed(final ActionEvent event) {
            final ParameterAccess parameters = configuration().parameters();
            final HanaDatabaseEntriesModel model = (HanaDatabaseEntriesModel) tableHanaDatabases.getModel();
            // Gives -1 when no row is highlighted.
            final int selectedRow = tableHanaDatabases.getSelectedRow();

            switch (event.getActionCommand()) {
            case COMMAND_ADD:
                // Clearing the selected entry makes the entry step start with an empty form, which
                // marks it as a new entry.
                parameters.clear(Parameter.BackupHanaServerSelected);
                wizard.getNavigator().skipTo("installer-step-hana-database-entry");
                break;
            case COMMAND_EDIT:
                // If the model returns null, there is nothing to edit and the wizard stays on this
                // page.
                final BackupHanaServer entryToEdit = model.getEntry(selectedRow);
                if (entryToEdit != null) {
                    // The entry is stored in BackupHanaServerSelected so the entry step opens
                    // pre-filled with it.
                    parameters.marshal(Parameter.BackupHanaServerSelected, entryToEdit);
                    wizard.getNavigator().skipTo("installer-step-hana-database-entry");
                }
                break;
            case COMMAND_DELETE:
                model.removeRow(selectedRow);
                // The whole remaining list is written back, so the deletion is kept even if the
                // user never visits the entry step.
                parameters.marshal(Parameter.BackupHanaServers, model.getEntries());
                break;
            // Commands not handled above are ignored.
            default:
                break;
            }
        }
    }
}
