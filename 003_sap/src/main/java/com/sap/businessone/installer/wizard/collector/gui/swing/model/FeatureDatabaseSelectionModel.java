/*
 * Table model for a tree of features that lists only selected features tied to a database, showing
 * each database's schema, version and whether it is removed or kept. It relies on CollapsibleModel
 * to flatten and collapse the tree and keeps children in the order children() gives. The visible
 * rows are filtered to features with FULL selection that own a database or have one anywhere below
 * them. Row values come from the feature's optional database, with the feature name as the
 * fallback in the first column.
 */
package com.sap.businessone.installer.wizard.collector.gui.swing.model;

import com.sap.businessone.installer.configuration.components.component.Database;
import com.sap.businessone.installer.configuration.components.component.Feature;
import com.sap.businessone.installer.configuration.components.component.attribute.Selection;
import com.sap.businessone.installer.configuration.components.component.version.Version;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.collector.gui.swing.component.cell.FeatureDatabaseSelectionCell;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public final class FeatureDatabaseSelectionModel extends CollapsibleModel<Feature> {

    private static final long serialVersionUID = 1L;

    public enum Columns {

        COMPONENT,
        SCHEMA,
        VERSION,
        ACTION
    }

    public FeatureDatabaseSelectionModel( Feature root ) {

        super( root );
    }

    @Override
    protected List<Feature> sortChildren( Feature component ) {

        return component.children();
    }

    @Override
    protected List<Feature> processVisibleData( List<Feature> visibleData ) {

        // Both filters judge each row by itself, so a selected parent stays listed when only a
        // descendant has a database, while unselected descendants are dropped.
        return visibleData.stream()
                          .filter( feature -> feature.getSelection() == Selection.FULL )
                          .filter( FeatureDatabaseSelectionModel::hasDatabase )
                          .collect( Collectors.toList() );
    }

    private static boolean hasDatabase( Feature feature ) {

        // The recursion covers all descendants, collapsed ones included, so a branch stays visible
        // as long as any node beneath it has a database.
        return feature.hasDatabase() || feature.children().stream().anyMatch( FeatureDatabaseSelectionModel::hasDatabase );
    }

    // ----------------------------------------------------------------------------------------------------------------

    @Override
    public int getColumnCount() {

        return Columns.values().length; 
    }

    @Override
    public Object getValueAt( int rowIndex, int columnIndex ) {

        Feature          feature  = getComponent( rowIndex );
        Optional<Database> database = feature.getDatabase();

        switch ( Columns.values()[columnIndex] ) {
            // Rows without a database show the feature name and return null for the other three
            // columns.
            case COMPONENT: return database.map( Database::getSchemaName ).orElse( feature.getName() );
            case SCHEMA:    return database.map( Database::getSchema ).orElse( null );  
            case VERSION:   return database.map( Database::getCurrentVersion ).map( v -> format( v ) ).orElse( null );  
            case ACTION:    return database.map( Database::getSelection ).map( s -> format( s ) ).orElse( null );
        }

        return null;
    }

    private static String format( Version version ) {

        // Three-part versions use a dotted pattern whose third field is padded to three digits,
        // and four-part versions use a pattern with two-digit SP and PL fields; any other size
        // shows an empty string.
        switch ( version.size() ) {
            case 3:  return version.toString( "%d.%d.%03d" );
            case 4:  return version.toString( "%d.%d SP%02d PL%02d" );
        }

        return "";
    }

    private static String format( Selection value ) {

        // FULL selection is shown as remove and NONE as keep; any other selection gives an empty
        // string.
        switch ( value ) {
            case FULL: return Translation.getString( "DatabaseUninstallPanel.grid.column.value.action.remove" );
            case NONE: return Translation.getString( "DatabaseUninstallPanel.grid.column.value.action.keep" );
        }

        return "";
    }

    // ----------------------------------------------------------------------------------------------------------------

    @Override
    public String getColumnName( int columnIndex ) {

        switch ( Columns.values()[columnIndex] ) {
            case COMPONENT: return Translation.getString( "DatabaseUninstallPanel.grid.column.title.component" );
            case SCHEMA:    return Translation.getString( "DatabaseUninstallPanel.grid.column.title.schema" );
            case VERSION:   return Translation.getString( "DatabaseUninstallPanel.grid.column.title.version" );
            case ACTION:    return Translation.getString( "DatabaseUninstallPanel.grid.column.title.action" );
        }

        return String.format( "Column_%02d", columnIndex );	
    }

    @Override
    public Class<?> getColumnClass( int columnIndex ) {

        switch ( Columns.values()[columnIndex] ) {
            // Only the first column uses the custom cell class, and isCellEditable allows editing
            // in that column alone.
            case COMPONENT: return FeatureDatabaseSelectionCell.class;
        }

        return String.class;
    }

    // ----------------------------------------------------------------------------------------------------------------

    @Override
    public boolean isCellEditable( int rowIndex, int columnIndex ) {

        switch ( Columns.values()[columnIndex] ) {
            case COMPONENT: return true;
        }

        return false;
    }

}
