/*
 * Table model that turns lines of dependency check output into rows showing the required
 * component, its version, the relation and the requiring component. Each line given to addRow is
 * matched against a fixed sequence of regular expressions. The first pattern that finds a match
 * decides the relation and which groups fill the columns. A line that matches none is kept whole
 * in the first column with an UNKNOWN relation.
 */
package com.sap.businessone.installer.wizard.collector.gui.swing.model;

import com.sap.businessone.installer.utils.translation.Translation;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.table.AbstractTableModel;

public final class DependenciesTableModel extends AbstractTableModel {

    private static final long serialVersionUID = 1L;

    public enum DependencyRelation {

        NONE,

        MISSING_LIB,
        MISSING_RPM,
        MISSING_RPM_INSTALLER,
        CONFLICT_RPM,

        UNKNOWN
    }

    public enum Columns {

        COMPONENT_A, // required dependency
        VERSION,
        RELATION,
        COMPONENT_B  // component requiring the dependency
    }

    public static final class DependencyTableRow {

        /**
         * Patterns are applied with find, so they can match anywhere in a line; their order in
         * create matters, because later, looser patterns would also match lines meant for earlier
         * ones.
         */
        private static final Pattern RX_TITLE  = Pattern.compile( "\\w+:(.*)" );
        private static final Pattern RX_LIB    = Pattern.compile( "(.*\\.so).*is needed by (.*)" );
        private static final Pattern RX_RPM_INST = Pattern.compile( "\\W(B1\\w*) is needed by (B1\\w*)" );
        private static final Pattern RX_RMP    = Pattern.compile( "\\W(.*) >= ([_.0-9-]+) is needed by (.*)" );
        private static final Pattern RX_RMP2   = Pattern.compile( "\\W(.*) is needed by (.*)" );
        private static final Pattern RX_RMP3   = Pattern.compile( "([a-zA-Z\\-]+) is needed by (.*)" );
        private static final Pattern RX_CNFLCT = Pattern.compile( "(.*) conflicts with file from (.*)" );

        private       String             componentA;
        private       String             componentB;
        private       String             version;
        private       DependencyRelation relation;

        private DependencyTableRow( String cmpA, String cmpB, String version, DependencyRelation relation ) {

            this.componentA = cmpA.trim();
            this.componentB = cmpB.trim();
            this.version    = version.trim();
            this.relation   = relation;
        }

        /**
         * Heading row: only the first column is set, and the relation is NONE.
         */
        private DependencyTableRow( String cmpA ) {

            this.relation = DependencyRelation.NONE;
            this.componentA = cmpA.trim();
        }

        public static DependencyTableRow create( String data ) {

            // Example: the line "\tlibx.so.1()(64bit) is needed by pkg" matches here and, after
            // trimming, gives componentA libx.so and componentB pkg.
            Matcher matcher = RX_LIB.matcher( data );

            if ( matcher.find() ) {
                return new DependencyTableRow( matcher.group( 1 ), matcher.group( 2 ), "", DependencyRelation.MISSING_LIB );
            }

            // Checked before the generic patterns because they would match these lines too; both
            // names must start with B1.
            matcher = RX_RPM_INST.matcher( data );

            if ( matcher.find() ) {
                return new DependencyTableRow( matcher.group( 1 ), matcher.group( 2 ), "", DependencyRelation.MISSING_RPM_INSTALLER );
            }

            // Example: "\tfoo >= 1.2-3 is needed by bar" gives componentA foo, version 1.2-3 and
            // componentB bar.
            matcher = RX_RMP.matcher( data );

            if ( matcher.find() ) {
                return new DependencyTableRow( matcher.group( 1 ), matcher.group( 3 ), matcher.group( 2 ), DependencyRelation.MISSING_RPM );
            }

            // The letters-and-hyphens form is tried before RX_RMP2, which needs a non-word
            // character in front of the name.
            matcher = RX_RMP3.matcher( data );

            if ( matcher.find() ) {
                return new DependencyTableRow( matcher.group( 1 ), matcher.group( 2 ), "", DependencyRelation.MISSING_RPM );
            }

            matcher = RX_RMP2.matcher( data );

            if ( matcher.find() ) {
                return new DependencyTableRow( matcher.group( 1 ), matcher.group( 2 ), "", DependencyRelation.MISSING_RPM );
            }

            matcher = RX_CNFLCT.matcher( data );

            if ( matcher.find() ) {
                return new DependencyTableRow( matcher.group( 1 ), matcher.group( 2 ), "", DependencyRelation.CONFLICT_RPM );
            }

            // Example: "Error: Failed dependencies:" matches the word-and-colon prefix and becomes
            // a heading row whose first column is Failed dependencies:.
            matcher = RX_TITLE.matcher( data );

            if ( matcher.find() ) {
                return new DependencyTableRow( matcher.group( 1 ) );
            }

            // An unmatched line keeps its whole text in componentA.
            return new DependencyTableRow( data, "", "", DependencyRelation.UNKNOWN );
        }

        @Override
        public String toString() {

            return String.format( "%s of version %s is in relation %s with %s", componentA, version, relation, componentB );
        }
    }

    private final List<DependencyTableRow> data;

    public DependenciesTableModel() {

        this.data = new ArrayList<>();
    }

    @Override
    public int getColumnCount() {

        return Columns.values().length;
    }

    @Override
    public int getRowCount() {

        return data.size();
    }

    @Override
    public String getColumnName( int column ) {

        // Columns are addressed by enum ordinal, so the enum order is the column order, and an
        // index outside the enum throws ArrayIndexOutOfBoundsException before the switch runs.
        switch ( Columns.values()[column] ) {
            case COMPONENT_A: return Translation.getString( "FeatureDependenciesPanel.grid.column.title.component.required" );
            case COMPONENT_B: return Translation.getString( "FeatureDependenciesPanel.grid.column.title.component" );
            case VERSION:     return Translation.getString( "FeatureDependenciesPanel.grid.column.title.version" );
            case RELATION:    return Translation.getString( "FeatureDependenciesPanel.grid.column.title.relation" );
            default:          return null;
        }
    }

    @Override
    public Object getValueAt( int row, int column ) {

        switch ( Columns.values()[column] ) {
            case COMPONENT_A: return data.get( row ).componentA;
            case COMPONENT_B: return data.get( row ).componentB;
            case VERSION:     return data.get( row ).version;
            case RELATION:

                // Only RPM conflicts and missing RPMs, including the B1 installer kind, get a
                // translated text; missing libraries, headings and unknown lines return null.
                switch ( data.get( row ).relation ) {

                    case CONFLICT_RPM:  return Translation.getString( "FeatureDependenciesPanel.grid.column.value.relation.conflict" );
                    case MISSING_RPM:
                    case MISSING_RPM_INSTALLER: return Translation.getString( "FeatureDependenciesPanel.grid.column.value.relation.requirement" );
                }

                // no text for other relations
                return null;

            default:          return null;
        }
    }

    public void addRow( String entry ) {

        // Rows keep the order in which their lines were added.
        data.add( DependencyTableRow.create( entry ) );
    }

}
