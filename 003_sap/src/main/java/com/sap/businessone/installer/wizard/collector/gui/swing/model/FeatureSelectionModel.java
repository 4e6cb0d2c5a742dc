/*
 * Table model for choosing features from a tree, showing each feature's name, its installed and
 * new versions and its planned action. It relies on CollapsibleModel to flatten and collapse the
 * tree. Children are sorted by name only under the demo database and help features, and system
 * features are dropped from the visible rows. Only the name column is editable, and it uses the
 * collapsible cell class.
 */
package com.sap.businessone.installer.wizard.collector.gui.swing.model;

import com.sap.businessone.installer.configuration.components.component.Feature;
import com.sap.businessone.installer.configuration.components.component.FeatureKey;
import com.sap.businessone.installer.configuration.components.component.attribute.Purpose;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.collector.gui.swing.component.cell.CollapsibleTableCell;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public final class FeatureSelectionModel extends CollapsibleModel<Feature> {

    private static final long serialVersionUID = 1L;

    public enum Columns {

        NAME,
        VERSION_INSTALLED,
        VERSION_NEW,
        ACTION
    }

    public FeatureSelectionModel( Feature root ) {

        super( root );
    }

    @Override
    protected List<Feature> sortChildren( Feature component ) {

        List<Feature> result = component.children();

        boolean isDemo = component.getKey().equals( FeatureKey.SERVER_DEMO_DB.getKey() );
        boolean isHelp = component.getKey().equals( FeatureKey.SERVER_HELP.getKey() );

        if ( isDemo || isHelp ) {
            // Sorting happens in place on the list returned by children() and uses
            // String.compareTo, so it is case sensitive; features under any other parent keep the
            // order children() gives.
            Collections.sort( result, ( first, second ) -> first.getName().compareTo( second.getName() ) );
        }

        return result;
    }

    @Override
    protected List<Feature> processVisibleData( List<Feature> visibleData ) {

        // filter out system features
        return visibleData.stream().filter( feature -> feature.getType() != Feature.FeatureType.SYSTEM ).collect( Collectors.toList() );
    }

    // ----------------------------------------------------------------------------------------------------------------

    @Override
    public int getColumnCount() {

        return Columns.values().length; 
    }

    @Override
    public Object getValueAt( int rowIndex, int columnIndex ) {

        Feature feature = getComponent( rowIndex );

        switch ( Columns.values()[columnIndex] ) {
            case NAME:              return feature.getName();
            case VERSION_INSTALLED: return feature.getVersionInstalled();  
            case VERSION_NEW:       return feature.getVersionNew();  
            // The action column shows the translated purpose produced by getValue.
            case ACTION:            return getValue( feature.getPurpose() );
        }

        return null;
    }

    /**
     * Maps each listed purpose to its translated label; any other value gives an empty string.
     */
    public static String getValue( Purpose purpose ) {

        switch ( purpose ) {
            case INSTALL:     return Translation.getString( "feature.property.purpose.install" );
            case UNINSTALL:   return Translation.getString( "feature.property.purpose.uninstall" );
            case UPGRADE:     return Translation.getString( "feature.property.purpose.upgrade" );
            case RECONFIGURE: return Translation.getString( "feature.property.purpose.reconfigure" );
            case VERIFY:      return Translation.getString( "feature.property.purpose.verify" );
        }

        return "";  
    }

    // ----------------------------------------------------------------------------------------------------------------

    @Override
    public String getColumnName( int columnIndex ) {

        switch ( Columns.values()[columnIndex] ) {
            case NAME:              return Translation.getString( "FeatureSelection.grid.title.name" );
            case VERSION_INSTALLED: return Translation.getString( "FeatureSelection.grid.title.version.installed" );
            case VERSION_NEW:       return Translation.getString( "FeatureSelection.grid.title.version.new" );
            case ACTION:            return Translation.getString( "FeatureSelection.grid.title.action" );
        }

        return String.format( "Column_%02d", columnIndex );  
    }

    @Override
    public Class<?> getColumnClass( int columnIndex ) {

        switch ( Columns.values()[columnIndex] ) {
            // The name column is the only one rendered with CollapsibleTableCell; all other
            // columns are plain strings.
            case NAME: return CollapsibleTableCell.class;
        }

        return String.class;
    }

    // ----------------------------------------------------------------------------------------------------------------

    @Override
    public boolean isCellEditable( int rowIndex, int columnIndex ) {

        switch ( Columns.values()[columnIndex] ) {
            // Editing is allowed in the name column alone.
            case NAME: return true;
        }

        return false;
    }

}
