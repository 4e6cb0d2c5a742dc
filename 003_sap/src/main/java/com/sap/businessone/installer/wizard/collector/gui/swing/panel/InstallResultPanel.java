/*
 * Result page that shows a table of the feature tree, with action and result columns for each
 * feature, under a one-line message chosen by the wizard's purpose. The table model is built once
 * in the constructor from the root of the configured features. onDisplay only signals the model to
 * refresh and repaints, so current results are read whenever the page is shown. Feature names are
 * drawn by a collapsible cell that bolds top-level features. Cancel and Previous are hidden on
 * display, so this page offers neither.
 */
package com.sap.businessone.installer.wizard.collector.gui.swing.panel;

import com.sap.businessone.installer.configuration.components.component.Feature;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.collector.ButtonAccess;
import com.sap.businessone.installer.wizard.collector.gui.swing.InstallWizardFrame;
import com.sap.businessone.installer.wizard.collector.gui.swing.component.InstallerTable;
import com.sap.businessone.installer.wizard.collector.gui.swing.component.cell.CollapsibleTableCell;
import com.sap.businessone.installer.wizard.collector.gui.swing.model.CollapsibleModel;
import com.sap.businessone.installer.wizard.collector.gui.swing.model.ResultTableModel;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;

public final class InstallResultPanel extends AbstractWizardPanel {
    private static final long serialVersionUID = 1L;

    private final JLabel lblInfo;

    private final InstallerTable featureResultTable;

    private final ResultTableModel featureResultModel;

    /**
     * Create the panel!
     * 
     * @param wizard
     */
    public InstallResultPanel(InstallWizard wizard) {
        super(wizard);

        JScrollPane scrollPane = new JScrollPane();

        // Starts with the install text; onDisplay replaces it with the text for the actual
        // purpose.
        lblInfo = new JLabel(Translation.getString("InstallResult.info.install"));

        GroupLayout layoutOfMainPanel = new GroupLayout(this);
        layoutOfMainPanel.setHorizontalGroup(
                layoutOfMainPanel.createParallelGroup(Alignment.LEADING).addGroup(layoutOfMainPanel.createSequentialGroup().addContainerGap()
                        .addGroup(layoutOfMainPanel.createParallelGroup(Alignment.LEADING).addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 426, Short.MAX_VALUE).addComponent(lblInfo))
                        .addContainerGap()));
        layoutOfMainPanel.setVerticalGroup(layoutOfMainPanel.createParallelGroup(Alignment.LEADING).addGroup(layoutOfMainPanel.createSequentialGroup().addGap(8).addComponent(lblInfo)
                .addPreferredGap(ComponentPlacement.RELATED).addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 259, Short.MAX_VALUE).addContainerGap()));

        // The model is created once over the feature tree root and never rebuilt; onDisplay only
        // signals it to refresh.
        featureResultModel = new ResultTableModel(wizard, configuration().features().getRoot());

        featureResultTable = new InstallerTable();
        featureResultTable.setModel(featureResultModel);

        // The same instance is both renderer and editor for the name column, so drawing and
        // interaction use one component bound to the same model as the table.
        ResultFeatureCell featureCell = new ResultFeatureCell(featureResultModel);
        featureResultTable.setCellRenderer(ResultTableModel.Columns.NAME, featureCell);
        featureResultTable.setCellEditor(ResultTableModel.Columns.NAME, featureCell);

        featureResultTable.setHorizontalAlignment(ResultTableModel.Columns.ACTION, SwingConstants.CENTER);
        featureResultTable.setHorizontalAlignment(ResultTableModel.Columns.RESULT, SwingConstants.CENTER);

        // Only the action and result columns get a set width, 130 pixels each.
        featureResultTable.setWidth(ResultTableModel.Columns.ACTION, 130);
        featureResultTable.setWidth(ResultTableModel.Columns.RESULT, 130);

        scrollPane.setViewportView(featureResultTable);

        setLayout(layoutOfMainPanel);

    }

    @Override
    protected void onDisplay(InstallWizard.WizardPurpose purpose) {

        lblInfo.setText(getInfo(purpose));
        // Tells the table that every row may have changed, so results recorded since construction
        // are read again before the repaint.
        featureResultModel.fireTableDataChanged();
        featureResultTable.repaint();

        // Both buttons are hidden every time the page is shown, leaving no cancel or back action
        // on the results page.
        setupButton(ButtonAccess.ButtonKey.CANCEL, button -> {
            button.setVisible(false);
        });
        setupButton(ButtonAccess.ButtonKey.PREVIOUS, button -> {
            button.setVisible(false);
        });
    }

    @Override
    public String getTitle() {

        // Reads the purpose from the options, whereas getInfo uses the purpose passed to
        // onDisplay; installation is the fallback for any other value.
        switch (configuration().options().wizardPurpose()) {
        case RECONFIGURATION:
            return Translation.getString("InstallResult.title.reconfigure");
        case VERIFICATION:
            return Translation.getString("InstallResult.title.verify");
        case UNINSTALLATION:
            return Translation.getString("InstallResult.title.uninstall");
        default:
            return Translation.getString("InstallResult.title.install");
        }
    }

    private String getInfo(InstallWizard.WizardPurpose purpose) {
        switch (purpose) {
        case RECONFIGURATION:
            return Translation.getString("InstallResult.info.reconfigure");
        case VERIFICATION:
            return Translation.getString("InstallResult.info.verify");
        case UNINSTALLATION:
            return Translation.getString("InstallResult.info.uninstall");
        default:
            return Translation.getString("InstallResult.info.install");
        }
    }

    /**
     * Name cell for the result table: a single borderless label added to the collapsible cell base
     * and bound to the model it is given.
     */
    public static final class ResultFeatureCell extends CollapsibleTableCell<Feature> {
        private static final long serialVersionUID = 1L;

        private final JLabel labelName;

        public ResultFeatureCell(CollapsibleModel<Feature> source) {
            super(source);

            labelName = new JLabel();
            labelName.setBorder(BorderFactory.createEmptyBorder());

            add(labelName);
        }

        @Override
        public Object getCellEditorValue() {
            // Returns the label text as onCellRender last set it, including the leading padding.
            return labelName.getText();
        }

        @Override
        protected void onCellRender(Feature component, boolean isSelected) {
            // Two leading spaces pad the name away from the cell edge; a name "A" is shown as "
            // A".
            labelName.setText("  " + component.getName());
            // A feature that is a direct child of the tree root is drawn bold; any deeper feature
            // is drawn plain.
            if (component.root().children().contains(component)) {
                labelName.setFont(InstallWizardFrame.FONT_DEFAULT_BOLD);
            } else {
                labelName.setFont(InstallWizardFrame.FONT_DEFAULT_PLAIN);
            }
        }
    }
}
