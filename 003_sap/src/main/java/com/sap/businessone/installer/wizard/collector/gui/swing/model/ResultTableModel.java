/*
 * Drives the install result table over the feature tree held by the CollapsibleModel base. It
 * gives the base a child ordering and a filter for the visible rows, then turns each row's feature
 * into its name, a translated action and a coloured HTML result. The action column reads the
 * wizard's options on each call, so the rollback setting affects how an upgrade rollback is
 * labelled. Only the name column is editable, and it reports the panel's ResultFeatureCell type,
 * so JTable picks the renderer and editor registered for that class.
 */
package com.sap.businessone.installer.wizard.collector.gui.swing.model;

import com.sap.businessone.installer.configuration.components.component.Feature;
import com.sap.businessone.installer.configuration.components.component.FeatureKey;
import com.sap.businessone.installer.configuration.components.component.attribute.ProcessingStatus;
import com.sap.businessone.installer.configuration.components.component.attribute.Purpose;
import com.sap.businessone.installer.configuration.options.OptionsAccess;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.collector.gui.swing.panel.InstallResultPanel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ResultTableModel extends CollapsibleModel<Feature> {
    private static final long serialVersionUID = 1L;

    public enum Columns {
        /**
         * This is the column which contains the feature information only.
         */
        NAME,

        /**
         * This is the column which contains the action the installer will execute: install/uninstall/etc.
         */
        ACTION,

        /**
         * This is the column which shows the result of the action: success/warning/error
         */
        RESULT
    }

    private final InstallWizard wizard;

    public ResultTableModel(InstallWizard wizard, Feature rootComponent) {
        super(rootComponent);

        this.wizard = wizard;
    }

    @Override
    protected List<Feature> sortChildren(Feature component) {
        // Only the children of the demo database and help features are sorted by name. Every other
        // feature keeps the order that children() returns. The sort acts on the list that
        // children() returned.
        List<Feature> result = component.children();
        boolean isDemo = component.getKey().equals(FeatureKey.SERVER_DEMO_DB.getKey());
        boolean isHelp = component.getKey().equals(FeatureKey.SERVER_HELP.getKey());

        if (isDemo || isHelp)
            Collections.sort(result, (f1, f2) -> f1.getName().compareTo(f2.getName()));

        return result;
    }

    @Override
    protected List<Feature> processVisibleData(List<Feature> visibleData) {
        // Drops SYSTEM features, and any feature whose entire subtree has purpose NOTHING or whose
        // entire subtree has UNKNOWN processing status.
        List<Feature> featuresWithPurpose = new ArrayList<>();

        for (Feature entry : visibleData) {
            if (entry.getType() == Feature.FeatureType.SYSTEM || this.hasNoPurpose(entry) || this.hasNoProcessingStatus(entry))
                continue;

            featuresWithPurpose.add(entry);
        }

        return featuresWithPurpose;
    }

    /**
     * Recursive. It returns true only if the feature and every descendant have purpose NOTHING,
     * and the first child subtree that has a purpose returns false. For example, a NOTHING parent
     * with one INSTALL child gives false, so the parent row stays visible.
     */
    private boolean hasNoPurpose(Feature feature) {
        for (Feature child : feature.children()) {
            if (this.hasNoPurpose(child))
                continue;

            return false;
        }

        return feature.hasPurpose(Purpose.NOTHING);
    }

    /**
     * Mirrors hasNoPurpose for processing status: it is true only when the feature and all
     * descendants are UNKNOWN.
     */
    private boolean hasNoProcessingStatus(Feature feature) {
        for (Feature child : feature.children()) {
            if (this.hasNoProcessingStatus(child))
                continue;

            return false;
        }

        return feature.getProcessingStatus() == ProcessingStatus.UNKNOWN;
    }

    @Override
    public int getColumnCount() {
        return Columns.values().length;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        return this.getValueAt(rowIndex, Columns.values()[columnIndex]);
    }

    public Object getValueAt(int rowIndex, Columns column) {
        Feature feature = this.getComponent(rowIndex);
        OptionsAccess options = wizard.configuration().options();

        switch (column) {
            case NAME:
                return feature.getName();
            case ACTION: {
                Purpose purpose = feature.getPurpose();
                // When rollback is disabled in the options, an upgrade rollback purpose is
                // labelled as a plain upgrade.
                if (purpose == Purpose.UPGRADE_ROLLBACK && options.is(OptionsAccess.RollbackOption.DISABLED))
                    purpose = Purpose.UPGRADE;
                
                return getValue(purpose);
            }
            case RESULT:
                return this.formatResult(feature);
            default:
                return null;
        }
    }

    /**
     * Static, so the purpose label can be produced without a model. NOTHING, and any purpose not
     * listed here, give an empty string.
     */
    public static String getValue(Purpose purpose) {
        switch (purpose) {
            case INSTALL:
                return Translation.getString("feature.property.purpose.install");
            case UNINSTALL:
                return Translation.getString("feature.property.purpose.uninstall");
            case UPGRADE:
                return Translation.getString("feature.property.purpose.upgrade");
            case RECONFIGURE:
                return Translation.getString("feature.property.purpose.reconfigure");
            case VERIFY:
                return Translation.getString("feature.property.purpose.verify");
            case INSTALL_ROLLBACK:
                return Translation.getString("feature.property.purpose.install_rollback");
            case UPGRADE_ROLLBACK:
                return Translation.getString("feature.property.purpose.upgrade_rollback");
            case RECONFIGURE_ROLLBACK:
                return Translation.getString("feature.property.purpose.reconfigure_rollback");
            case NOTHING:
            default:
                return "";
        }
    }

    private String formatResult(Feature feature) {
        // Parent rows, rows with purpose NOTHING and rows with UNKNOWN status return null, so only
        // leaf features with a real outcome show a result.
        if (feature.hasChildren() || feature.hasPurpose(Purpose.NOTHING) || feature.getProcessingStatus() == ProcessingStatus.UNKNOWN)
            return null;

        String status = this.getProcessingStatus(feature);
        String color = this.getColour(feature);

        // Wrapped in HTML because Swing labels render text that starts with <html> as markup,
        // which is what applies the colour.
        return String.format("<html><div style='color:%s'>%s<div></html>", color, status);
    }

    private String getProcessingStatus(Feature feature) {
        switch (feature.getProcessingStatus()) {
            case FAIL:
                return Translation.getString("feature.property.status.processing.fail");
            case WARNING:
                return Translation.getString("feature.property.status.processing.warning");
            case SUCCESS:
                return Translation.getString("feature.property.status.processing.success");
            case SKIPPED:
                return Translation.getString("feature.property.status.processing.skipped");
            case UNKNOWN:
            default:
                return "";
        }
    }

    /**
     * SKIPPED is drawn black, the same as UNKNOWN; only fail, warning and success get a colour.
     */
    private String getColour(Feature feature) {
        switch (feature.getProcessingStatus()) {
            case FAIL:
                return "red";
            case WARNING:
                return "orange";
            case SUCCESS:
                return "green";
            case SKIPPED:
            case UNKNOWN:
            default:
                return "black";
        }
    }

    @Override
    public String getColumnName(int column) {
        switch (Columns.values()[column]) {
            case NAME:
                return Translation.getString("InstallResult.grid.title.name");
            case ACTION:
                return Translation.getString("InstallResult.grid.title.action");
            case RESULT:
                return Translation.getString("InstallResult.grid.title.result");
            default:
                return String.format("Column_%02d", column);
        }
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        switch (Columns.values()[columnIndex]) {
            case NAME:
                return InstallResultPanel.ResultFeatureCell.class;
            case ACTION:
            case RESULT:
            default:
                return String.class;
        }
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        // Editability matches getColumnClass: only the NAME column, with its ResultFeatureCell
        // type, can be edited.
        switch (Columns.values()[columnIndex]) {
            case NAME:
                return true;
            case ACTION:
            case RESULT:
            default:
                return false;
        }
    }
}
