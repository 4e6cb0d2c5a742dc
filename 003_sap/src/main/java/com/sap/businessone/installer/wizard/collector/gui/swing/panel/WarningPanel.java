/*
 * Shows the installation scenario's non-empty check results in a table and makes the user confirm
 * them before moving on. The constructor builds the table with per-column renderers and a click
 * listener. onInitialize unchecks the confirmation, disables Next and fills the table. onDisplay
 * and the checkbox's action listener both set Next's enabled state from the checkbox, so Next is
 * enabled only while it is ticked. Clicking a non-blank cell in the note column recolours it and
 * opens that note on the wizard's machine.
 */
package com.sap.businessone.installer.wizard.collector.gui.swing.panel;

import com.sap.businessone.installer.configuration.components.FeatureAccess;
import com.sap.businessone.installer.configuration.components.component.Feature;
import com.sap.businessone.installer.utils.InstallerUtils;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.InstallWizard.WizardPurpose;
import com.sap.businessone.installer.wizard.collector.ButtonAccess.ButtonKey;
import com.sap.businessone.installer.wizard.collector.gui.swing.component.InstallerTable;
import com.sap.businessone.installer.wizard.collector.gui.swing.component.cell.ConfigurableTableCell;
import com.sap.businessone.installer.wizard.collector.gui.swing.model.WarningTableModel;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Optional;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JCheckBox;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;

public final class WarningPanel extends AbstractWizardPanel {

    private static final long serialVersionUID = 1L;

    private final InstallerTable warningTable;
    /**
     * The model holds all rows and is shared with HyperlinkListener, which reads clicked values
     * and colours cells through it.
     */
    private final WarningTableModel warningModel;
    private final JCheckBox chckbxConfirm;

    public WarningPanel(InstallWizard wizard) {
        super(wizard);
        
        JScrollPane scrollPane = new JScrollPane();
        
        JTextArea txtrInfo = new JTextArea();
        txtrInfo.setEditable(false);
        txtrInfo.setWrapStyleWord(true);
        txtrInfo.setLineWrap(true);
        txtrInfo.setText(Translation.getString("InstallWarning.info"));
        
        chckbxConfirm = new JCheckBox();
        chckbxConfirm.setBackground(Color.WHITE);
        chckbxConfirm.setText(Translation.getString("InstallWarning.option.confirm"));
        // Runs on every toggle, so unticking the box disables Next again rather than only enabling
        // it once.
        chckbxConfirm.addActionListener(event -> setupButton(ButtonKey.NEXT,
                button -> button.setEnabled(chckbxConfirm.isSelected())));
        
        GroupLayout groupLayout = new GroupLayout(this);
        groupLayout.setHorizontalGroup(groupLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(groupLayout.createSequentialGroup().addContainerGap()
                        .addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
                                .addComponent(chckbxConfirm, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE,
                                        Short.MAX_VALUE)
                                .addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
                                .addComponent(txtrInfo))
                        .addContainerGap()));
        groupLayout.setVerticalGroup(
                groupLayout.createParallelGroup(Alignment.LEADING).addGroup(groupLayout.createSequentialGroup()
                        .addContainerGap().addComponent(txtrInfo, GroupLayout.PREFERRED_SIZE, 30,
                                GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE)
                        .addPreferredGap(ComponentPlacement.UNRELATED)
                        .addComponent(chckbxConfirm).addContainerGap()));
        
        // The table and model are created after the layout is defined; the layout references only
        // the scroll pane, which receives the table as its view further down.
        warningModel = new WarningTableModel();
        warningTable = new InstallerTable();
        warningTable.setModel(warningModel);
        
        ConfigurableTableCell cellStatus = new ConfigurableTableCell();
        ConfigurableTableCell cellText = new ConfigurableTableCell();
        ConfigurableTableCell cellNote = new ConfigurableTableCell();
        
        cellStatus.setHorizontalAlignment(SwingConstants.CENTER);
        cellText.setVerticalAlignment(SwingConstants.TOP);
        cellNote.setHorizontalAlignment(SwingConstants.CENTER);
        
        warningTable.setCellRenderer(WarningTableModel.Columns.STATUS, cellStatus);
        warningTable.setCellRenderer(WarningTableModel.Columns.TEXT, cellText);
        warningTable.setCellRenderer(WarningTableModel.Columns.NOTE, cellNote);
        
        // Only the status and note columns get fixed widths, 80 and 100.
        warningTable.setWidth(WarningTableModel.Columns.STATUS, 80);
        warningTable.setWidth(WarningTableModel.Columns.NOTE, 100);
        
        warningTable.addMouseListener(new HyperlinkListener(warningModel));
        scrollPane.setViewportView(warningTable);
        
        setLayout(groupLayout);
    }
    
    @Override
    public String getTitle() {
        return Translation.getString("InstallWarning.title");
    }
    
    @Override
    protected void onInitialize(WizardPurpose purpose) {
        // Resetting both the checkbox and Next here means every initialisation demands a fresh
        // confirmation.
        chckbxConfirm.setSelected(false);
        setupButton(ButtonKey.NEXT, button -> button.setEnabled(false));
        
        addCheckResultsIntoTable();
    }

    @Override
    protected void onDisplay(WizardPurpose purpose) {
        // Next's state is derived from the checkbox here as well as in the action listener, so
        // returning to the page with the box ticked leaves Next enabled.
        setupButton(ButtonKey.NEXT, button -> button.setEnabled(chckbxConfirm.isSelected()));
    }
    
    /**
     * Entries with an empty result list are dropped. Each remaining entry yields a title row,
     * named after the matching feature or after the raw key when no feature is found, followed by
     * one row per result. For example, keys A with two results and B with one give title A, two
     * entries, an empty separator, title B and one entry: six rows, in the map's iteration order.
     */
    private void addCheckResultsIntoTable() {
        FeatureAccess features = configuration().features();
        
        wizard.getInstallationScenario()
            .getCheckResults()
                .entrySet()
                    .stream()
                        .filter(entry -> !entry.getValue().isEmpty())
                            .forEach(entry -> {
                                // The separator is skipped while the model is empty, so no blank
                                // row precedes the first title.
                                if (warningModel.getRowCount() > 0) {
                                    warningModel.addEmptyLine();
                                }
                                Optional<String> title = features.find(entry.getKey())
                                        .map(Feature::getName);
                                warningModel.addTitle(title.orElse(entry.getKey()));
                                entry.getValue()
                                    .forEach(warningModel::addEntry);
                            });
    }
    
    // Opens the SAP note of a clicked note cell
    class HyperlinkListener extends MouseAdapter {
        
        private final WarningTableModel model;
        
        HyperlinkListener(WarningTableModel model) {
            this.model = model;
        }
        
        @Override
        public void mouseClicked(MouseEvent event) {
            // The table's current selection, not the click coordinates, decides which cell is
            // handled.
            JTable table = (JTable) event.getSource();
            onClick(table.getSelectedRow(), table.getSelectedColumn());
        }
        
        private void onClick(int row, int column) {
            String value = model.getValueAt(row, column)
                    .toString();
            
            // The column index is compared with the NOTE constant's ordinal, so this check relies
            // on the table's column order matching the Columns enum.
            if (column == WarningTableModel.Columns.NOTE.ordinal()) {
                if (!value.trim()
                        .isEmpty()) {
                    // Colouring the cell and firing a cell update repaints it as visited before
                    // the note opens; blank note cells trigger nothing.
                    model.setColor(row, column, "purple");
                    model.fireTableCellUpdated(row, column);
                    InstallerUtils.openSapNote(wizard.getMachine(), value);
                    return;
                }
            }
        }
    }
    
}
