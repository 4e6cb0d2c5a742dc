/*
 * Lists the server share and log folders in a table, with their local and network paths and,
 * outside a fresh install, the common path. On uninstallation it also offers to delete the share
 * folder. The constructor sizes the table from the row count onDisplay will produce. onDisplay
 * rebuilds the rows from the SHRInfo parameters each time the panel is shown and picks the simple
 * or advanced model type. onInitialize loads the DeleteB1SHR choice, and collectData writes it
 * back.
 */
package com.sap.businessone.installer.wizard.collector.gui.swing.panel;

import com.sap.businessone.installer.configuration.components.component.FeatureKey;
import com.sap.businessone.installer.configuration.components.component.attribute.Purpose;
import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.configuration.parameters.ParameterAccess;
import com.sap.businessone.installer.utils.logging.LoggerFactory;
import com.sap.businessone.installer.utils.logging.WizardLogger;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.InstallWizard.WizardPurpose;
import com.sap.businessone.installer.wizard.collector.gui.swing.component.InstallerTable;
import com.sap.businessone.installer.wizard.collector.gui.swing.model.SharedFoldersInfoModel;

import java.awt.Color;
import java.awt.Font;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JCheckBox;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.border.LineBorder;

public final class SharedFolderInfoPanel extends AbstractWizardPanel {

    private static final WizardLogger LOGGER = LoggerFactory.getLogger(SharedFolderInfoPanel.class);

    private static final long serialVersionUID = 1L;

    /**
     * These counts must match what onDisplay adds: two headers, the local and network share paths
     * and two log paths, plus the common path when the server share is not being installed. That
     * gives 6 or 7 rows.
     */
    private static final int NUM_ROWS_FOR_INSTALL = 6;
    private static final int NUM_ROWS_FOR_OTHER = 7;

    private JCheckBox chckbxDeleteShareFolder;
    private InstallerTable sharedFoldersInfoTable;
    private SharedFoldersInfoModel sharedFoldersInfos;

    public SharedFolderInfoPanel(final InstallWizard wizard) {
        super(wizard);

        final ParameterAccess parameters = wizard.configuration().parameters();

        // Evaluated once at construction to size the table. onDisplay checks the same condition
        // again when it builds the rows.
        boolean isSHRInstalling = FeatureKey.SERVER_SHARE.isSelectedFor(wizard.configuration(), Purpose.INSTALL);

        JTextArea txtrInfo = new JTextArea();
        txtrInfo.setLineWrap(true);
        txtrInfo.setFont(new Font("Dialog", Font.PLAIN, 12));
        txtrInfo.setText(Translation.getString("SharedFolderInfoPanel.txtr.info"));
        txtrInfo.setWrapStyleWord(true);
        txtrInfo.setEditable(false);

        chckbxDeleteShareFolder = new JCheckBox(Translation.getString("SharedFolderInfoPanel.deletefolder.chckbx"));
        chckbxDeleteShareFolder.setBackground(Color.WHITE);

        sharedFoldersInfoTable = new InstallerTable();
        sharedFoldersInfoTable.setBorder(new LineBorder(null));
        // The rows are for reading only, so selecting them is turned off.
        sharedFoldersInfoTable.setRowSelectionAllowed(false);

        // Example: a 16-pixel row height gives 96 pixels for an install and 112 otherwise, one row
        // height per entry onDisplay adds.
        final int tableHeight =
                sharedFoldersInfoTable.getRowHeight() * (isSHRInstalling ? NUM_ROWS_FOR_INSTALL : NUM_ROWS_FOR_OTHER);

        GroupLayout groupLayout = new GroupLayout(this);
        groupLayout.setHorizontalGroup(groupLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(Alignment.TRAILING, groupLayout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(groupLayout.createParallelGroup(Alignment.TRAILING)
                                .addComponent(chckbxDeleteShareFolder, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 719, Short.MAX_VALUE)
                                .addComponent(sharedFoldersInfoTable,
                                        Alignment.LEADING,
                                        GroupLayout.DEFAULT_SIZE,
                                        719,
                                        Short.MAX_VALUE
                                )
                                .addComponent(txtrInfo, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 1590, Short.MAX_VALUE))
                        .addContainerGap()));
        // The table is held at exactly tableHeight. A bottom gap that prefers 104 pixels and can
        // grow absorbs any extra height.
        groupLayout.setVerticalGroup(groupLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(groupLayout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(txtrInfo, GroupLayout.PREFERRED_SIZE, 46, GroupLayout.PREFERRED_SIZE)
                        .addGap(18)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(sharedFoldersInfoTable, GroupLayout.PREFERRED_SIZE, tableHeight, GroupLayout.PREFERRED_SIZE)
                        .addGap(18)
                        .addComponent(chckbxDeleteShareFolder)
                        .addContainerGap(104, Short.MAX_VALUE)));
        // The initial model type uses the same rule as onDisplay, which resets it before adding
        // rows.
        sharedFoldersInfos = new SharedFoldersInfoModel(isSHRInstalling || !parameters.asBoolean(Parameter.DoAccessibilityCheck));

        sharedFoldersInfoTable.setModel(sharedFoldersInfos);

        setLayout(groupLayout);
    }


    @Override
    public String getTitle() {
        return Translation.getString("SharedFolderInfoPanel.title");
    }

    @Override
    protected void onInitialize(final WizardPurpose purpose) {
        final ParameterAccess parameters = wizard.configuration().parameters();
        // The checkbox is loaded whatever the purpose, though it is shown only on uninstallation.
        chckbxDeleteShareFolder.setSelected(parameters.asBoolean(Parameter.DeleteB1SHR));
    }

    @Override
    protected void onDisplay(final WizardPurpose purpose) {
        final ParameterAccess parameters = wizard.configuration().parameters();

        // For local SHR, always choose SIMPLE mode
        boolean simpleModel = FeatureKey.SERVER_SHARE.isSelectedFor(wizard.configuration(), Purpose.INSTALL)
                || !parameters.asBoolean(Parameter.DoAccessibilityCheck);
        // Simple mode also applies when the access check is off. An example is an upgrade where
        // DoAccessibilityCheck, set by SharedFolderInfoBeforePanel, is false.
        sharedFoldersInfos.setModelType(simpleModel);

        LOGGER.finest(machine(), "Shared folders info grid is displayed in " + (simpleModel ? "simple" : "advanced") + " mode.");

        // Clearing first lets the panel be shown again without duplicating rows.
        sharedFoldersInfos.clear();
        // This is a section header row: a label only, with no path and a false check flag. The log
        // section below uses the same form.
        sharedFoldersInfos.add(Translation.getString("SharedFolderInfoPanel.info.shr"),
                "",
                false
        );

        sharedFoldersInfos.add(Translation.getString("SharedFolderInfoPanel.info.shr.local"),
                parameters.getValue(Parameter.SHRInfoLocalPath),
                parameters.asBoolean(Parameter.SHRInfoLocalPathCheck)
        );
        sharedFoldersInfos.add(Translation.getString("SharedFolderInfoPanel.info.shr.network"),
                parameters.getValue(Parameter.SHRInfoNetworkPath),
                parameters.asBoolean(Parameter.SHRInfoNetworkPathCheck)
        );
        // The common path row is skipped for a fresh server share install, which is why the
        // install table has one row fewer.
        if (!FeatureKey.SERVER_SHARE.isSelectedFor(wizard.configuration(), Purpose.INSTALL)) {
            sharedFoldersInfos.add(Translation.getString("SharedFolderInfoPanel.info.shr.common"),
                    parameters.getValue(Parameter.SHRInfoCommonPath),
                    parameters.asBoolean(Parameter.SHRInfoCommonPathCheck)
            );
        }
        sharedFoldersInfos.add(Translation.getString("SharedFolderInfoPanel.info.log"),
                "",
                false
        );
        sharedFoldersInfos.add(Translation.getString("SharedFolderInfoPanel.info.log.local"),
                parameters.getValue(Parameter.SHRInfoLocalLogPath),
                parameters.asBoolean(Parameter.SHRInfoLocalLogPathCheck)
        );
        sharedFoldersInfos.add(Translation.getString("SharedFolderInfoPanel.info.log.network"),
                parameters.getValue(Parameter.SHRInfoNetworkLogPath),
                parameters.asBoolean(Parameter.SHRInfoNetworkLogPathCheck)
        );

        // The checkbox is hidden for every other purpose, but its value is still collected.
        chckbxDeleteShareFolder.setVisible(purpose == WizardPurpose.UNINSTALLATION);
    }

    @Override
    public void collectData() {
        final ParameterAccess parameters = wizard.configuration().parameters();

        // Stored even when hidden, so the value loaded in onInitialize is written back unchanged
        // unless the user changed it on uninstallation.
        parameters.setValue(Parameter.DeleteB1SHR, chckbxDeleteShareFolder.isSelected());
    }
}
