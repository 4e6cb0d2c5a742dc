/*
 * Builds a wizard page that lists the configuration's features in a table, with a read-only text
 * area below it showing the description of the highlighted row. A single FeatureSelectionModel,
 * built from the root feature, is both the table's model and the source for the name column's
 * cell, which renders and edits that column. onInitialize sets column widths and default
 * selections for the wizard purpose, then highlights the first row. Highlighting a row goes
 * through the selection listener, which fills the description and re-checks the Next button.
 * onDisplay repeats that Next check each time the page is shown.
 */
package com.sap.businessone.installer.wizard.collector.gui.swing.panel;

import com.sap.businessone.installer.configuration.components.component.Feature;
import com.sap.businessone.installer.configuration.components.component.Feature.FeatureType;
import com.sap.businessone.installer.configuration.components.component.FeatureKey;
import com.sap.businessone.installer.configuration.components.component.attribute.Purpose;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.InstallWizard.WizardPurpose;
import com.sap.businessone.installer.wizard.collector.ButtonAccess.ButtonKey;
import com.sap.businessone.installer.wizard.collector.gui.swing.component.InstallerTable;
import com.sap.businessone.installer.wizard.collector.gui.swing.component.cell.FeatureSelectionCell;
import com.sap.businessone.installer.wizard.collector.gui.swing.model.FeatureSelectionModel;
import com.sap.businessone.installer.wizard.collector.gui.swing.model.FeatureSelectionModel.Columns;

import java.awt.ComponentOrientation;
import java.util.stream.Stream;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Holds the table, its model and the description area as fields, because the constructor,
 * lifecycle hooks and selection listener all reach them.
 */
public final class FeatureSelectionPanel extends AbstractWizardPanel {

    private static final long serialVersionUID = 1L;

    private final JTextArea txtrDescription;
    private final InstallerTable featureSelectionTable;
    private final FeatureSelectionModel featureSelectionModel;

    public FeatureSelectionPanel(final InstallWizard wizard) {
        super(wizard);
        final JScrollPane scrollPane = new JScrollPane();
        // The scroll pane is forced to left-to-right orientation regardless of the locale's
        // default orientation.
        scrollPane.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
        scrollPane.setAutoscrolls(true);

        final JLabel lblDescription = new JLabel(Translation.getString("FeatureSelection.description"));

        txtrDescription = new JTextArea();
        txtrDescription.setLineWrap(true);
        txtrDescription.setWrapStyleWord(true);
        txtrDescription.setEditable(false);
        // Horizontally, the table pane and description area start at 426 px and stretch to the
        // panel width. Vertically, only the table pane grows, from 228 px; the description area
        // stays fixed at 45 px.
        GroupLayout layoutOfMainPanel = new GroupLayout(this);
        layoutOfMainPanel.setHorizontalGroup(layoutOfMainPanel.createParallelGroup(Alignment.TRAILING).addGroup(layoutOfMainPanel
                .createSequentialGroup().addContainerGap()
                .addGroup(layoutOfMainPanel.createParallelGroup(Alignment.LEADING).addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 426, Short.MAX_VALUE)
                        .addComponent(txtrDescription, GroupLayout.DEFAULT_SIZE, 426, Short.MAX_VALUE).addComponent(lblDescription))
                .addContainerGap()));
        layoutOfMainPanel.setVerticalGroup(layoutOfMainPanel.createParallelGroup(Alignment.TRAILING).addGroup(Alignment.TRAILING, layoutOfMainPanel
                .createSequentialGroup().addContainerGap()
                .addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 228, Short.MAX_VALUE)
                .addGap(12)
                .addComponent(lblDescription)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(txtrDescription, GroupLayout.PREFERRED_SIZE, 45, GroupLayout.PREFERRED_SIZE).addContainerGap()));

        // The model is built once, from the root feature as it exists when the panel is
        // constructed.
        final Feature rootFeature = configuration().features().getRoot();
        featureSelectionModel = new FeatureSelectionModel(rootFeature);

        featureSelectionTable = new InstallerTable();
        featureSelectionTable.setModel(featureSelectionModel);

        // One cell object serves as both renderer and editor for the name column, and it is handed
        // the same model the table uses.
        final FeatureSelectionCell cell = new FeatureSelectionCell(featureSelectionModel);
        featureSelectionTable.setCellRenderer(Columns.NAME, cell);
        featureSelectionTable.setCellEditor(Columns.NAME, cell);
        featureSelectionTable.setHorizontalAlignment(Columns.VERSION_INSTALLED, SwingConstants.CENTER);
        featureSelectionTable.setHorizontalAlignment(Columns.VERSION_NEW, SwingConstants.CENTER);
        featureSelectionTable.setHorizontalAlignment(Columns.ACTION, SwingConstants.CENTER);
        // Row highlighting is separate from the features' own selection flags; the listener only
        // updates the description and the Next button.
        featureSelectionTable.getSelectionModel().addListSelectionListener(new FeatureSelectionListener());
        scrollPane.setViewportView(featureSelectionTable);
        setLayout(layoutOfMainPanel);
    }

    @Override
    protected void onInitialize(final WizardPurpose purpose) {
        // Installation shows both version columns; every other purpose sets the new-version column
        // to width 0, which hides it.
        switch (purpose) {
        case INSTALLATION:
            featureSelectionTable.setWidth(Columns.VERSION_INSTALLED, 140);
            featureSelectionTable.setWidth(Columns.VERSION_NEW, 140);
            featureSelectionTable.setWidth(Columns.ACTION, 60);
            // In debug mode the installation defaults are skipped, so features keep whatever
            // selection they already had.
            if (!configuration().options().debug()) {
                // In release mode set default feature selection for installation
                regularFeatures().forEach(f -> f.setSelection(true));
                // isInstalled is false when the key is not present, so a configuration without
                // SERVER_COMMON_DB takes the else branch.
                if (isInstalled(FeatureKey.SERVER_COMMON_DB)) {
                    // Common database already installed: deselect the server features
                    setSelection(FeatureKey.SERVER, false);
                } else {
                    // These calls run after the blanket selection above, so they override it for
                    // these four keys. Any key that is not present is skipped silently.
                    setSelection(FeatureKey.SERVER_DEMO_DB, false);
                    setSelection(FeatureKey.SERVER_DEMO_DB_US, true);
                    setSelection(FeatureKey.SERVER_HELP, false);
                    setSelection(FeatureKey.SERVER_HELP_EN, true);
                }
            }
            break;
        // Non-installation purposes select every regular feature, including in debug mode.
        default:
            featureSelectionTable.setWidth(Columns.VERSION_INSTALLED, 140);
            featureSelectionTable.setWidth(Columns.VERSION_NEW, 0);
            featureSelectionTable.setWidth(Columns.ACTION, 100);
            regularFeatures().forEach(f -> {
                f.setSelection(true);
            });
            break;
        }
        // Highlighting row 0 makes the description and Next state match the first feature. This
        // only happens when the listener receives a change event.
        featureSelectionTable.getSelectionModel().setSelectionInterval(0, 0);
    }

    @Override
    protected void onDisplay(final WizardPurpose purpose) {
        // Next is enabled only if at least one regular feature has a purpose other than NOTHING.
        // This tests purpose, not the selection flag itself.
        setupButton(ButtonKey.NEXT, b -> b.setEnabled(anyFeatureSelected()));
        // A repaint picks up feature changes made while the page was hidden.
        featureSelectionTable.repaint();
    }

    @Override
    public String getTitle() {
        // Reconfiguration has its own title; every other purpose shares the default one.
        switch (configuration().options().wizardPurpose()) {
        case RECONFIGURATION:
            return Translation.getString("FeatureSelection.title.reconfig");
        default:
            return Translation.getString("FeatureSelection.title.default");
        }
    }

    /**
     * An absent key gives an empty Optional, so the result is false rather than an exception.
     */
    private boolean isInstalled(final FeatureKey key) {
        return configuration().features().find(key).map(Feature::isInstalled).orElse(false);
    }

    /**
     * Does nothing when the key is not found.
     */
    private void setSelection(final FeatureKey key, final boolean value) {
        configuration().features().find(key).ifPresent(f -> {
            f.setSelection(value);
        });
    }

    /**
     * Each call returns a new stream over the current features without the SYSTEM ones, so it is
     * safe to call it again after an earlier stream has been consumed.
     */
    private Stream<Feature> regularFeatures() {
        return configuration().features().stream().filter(f -> !f.hasType(FeatureType.SYSTEM));
    }

    /**
     * Short-circuits at the first match; an empty feature list gives false, which disables Next.
     */
    private boolean anyFeatureSelected() {
        return regularFeatures().anyMatch(f -> !f.hasPurpose(Purpose.NOTHING));
    }

    /**
     * The row index is passed straight to the model, so the table's row order must match the
     * model's order.
     */
    private void onSelectionChanged(final int selectedRow) {
        final Feature highlightedFeature = featureSelectionModel.getComponent(selectedRow);
        txtrDescription.setText(highlightedFeature.getDescription());
        // Next is re-checked on every highlight change as well as in onDisplay.
        setupButton(ButtonKey.NEXT, b -> b.setEnabled(anyFeatureSelected()));
    }

    /**
     * Reacts to highlight changes in the feature table.
     */
    private class FeatureSelectionListener implements ListSelectionListener {

        @Override
        public void valueChanged(final ListSelectionEvent event) {
            // Events fired while the selection is still being dragged are ignored; only the final
            // state is handled.
            if (event.getValueIsAdjusting()) {
                return;
            }

            final ListSelectionModel model = (ListSelectionModel) event.getSource();
            // With nothing highlighted, both bounds are -1, so the loop runs once and
            // isSelectedIndex(-1) is false, and nothing changes. If rows 2 and 4 are highlighted,
            // both are handled in order, and row 4's description is the one that stays.
            for (int index = model.getMinSelectionIndex(); index <= model.getMaxSelectionIndex(); ++index) {
                if (model.isSelectedIndex(index)) {
                    onSelectionChanged(index);
                }
            }
        }
    }
}
