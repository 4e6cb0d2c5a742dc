/*
 * Table model that flattens a tree of nodes into rows and lets branches be collapsed and expanded.
 * The constructor walks the tree once. It gives each node a path-like identifier and an offset and
 * stores both in an entry; the root itself is never a row. Each fireTableDataChanged rebuilds the
 * list of visible nodes from the entries' visibility and passes it through the subclass's
 * processVisibleData, so row indices always refer to that filtered list. Subclasses also supply
 * child order through sortChildren.
 */
package com.sap.businessone.installer.wizard.collector.gui.swing.model;

import com.sap.businessone.installer.configuration.components.component.Node;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.table.AbstractTableModel;

public abstract class CollapsibleModel< T extends Node<T> > extends AbstractTableModel {

    private static final long serialVersionUID = 1L;

    private static final int OFFSET_DEFAULT    = 12;
    private static final int OFFSET_ROOT       = 10;
    private static final int OFFSET_ICON_EXPAND = 13;

    public enum Visibility {

        DEFAULT,   // this node is always displayed
        HIDDEN,    // this and all child nodes are hidden
        EXPANDABLE, // this node is displayed, but all children nodes are hidden until expanded
        COLLAPSIBLE // all elements are visible; collapsing will explicitly hide children
    }

    /**
     * Per-node state: identifier and offset are fixed at build time, while visibility changes
     * through update.
     */
    private static final class CollapsibleEntry< T extends Node<T> >  {

        private final T            component;
        private final String       identifier;
        private final int          offset;
        private       Visibility   visibility;

        CollapsibleEntry( T component, String identifier, int offset ) {

            this.component  = component;
            this.visibility = component.hasChildren() ? Visibility.COLLAPSIBLE : Visibility.DEFAULT;
            this.identifier = identifier;
            this.offset     = offset;
        }

        public boolean identifierMatches( Collection<String> identifiers ) {

            // Prefix test: an identifier matches itself and every descendant's identifier, because
            // a child's identifier starts with its parent's.
            return identifiers.stream().anyMatch( id -> identifier.startsWith( id ) );
        }
    }

    private final List<CollapsibleEntry< T >>           data;
    /**
     * Keys are the node objects themselves, so lookups depend on the equals and hashCode of the
     * node type.
     */
    private final Map<T, CollapsibleEntry< T >>         dataMapping;
    private       List<T> visibleComponents;

    CollapsibleModel( T root ) {

        this.data              = new ArrayList<>();
        this.dataMapping       = new HashMap<>();
        this.visibleComponents = new ArrayList<>();

        // The root gets identifier 000 and offset OFFSET_ROOT, and all descendant identifiers are
        // built from it.
        add( root, "000", OFFSET_ROOT );
        fireTableDataChanged();
    } 

    private void add( T component, String id, int offset ) {

        // Nodes without children get OFFSET_ICON_EXPAND on top. For example, with the root at 10,
        // a child that has children of its own gets 22 and a leaf child gets 35.
        CollapsibleEntry< T > entry = new CollapsibleEntry<>( component, id, component.hasChildren() ? offset : offset + OFFSET_ICON_EXPAND );
        data.add( entry );
        dataMapping.put( component, entry );

        int counter = 0;

        for ( T child : sortChildren( entry.component ) ) {

            entry.visibility = Visibility.COLLAPSIBLE;

            // Child identifiers append a three-digit counter to the parent's, so the root's second
            // child is 000-002 and that child's first child is 000-002-001; the counter follows
            // the order returned by sortChildren.
            String childId = String.format( "%s-%03d", entry.identifier, ++counter );

            add( child, childId, offset + OFFSET_DEFAULT );
        }
    }

    // ----------------------------------------------------------------------------------------------------------------

    protected abstract List<T> sortChildren( T component );

    /**
     * Toggles the node in the given visible row between COLLAPSIBLE and EXPANDABLE and refreshes
     * the rows; DEFAULT and HIDDEN nodes stay as they are.
     */
    public final void update( int row ) {

        CollapsibleEntry< T > entry = dataMapping.get( getComponent( row ) );

        switch ( entry.visibility ) {
            case COLLAPSIBLE:
                 entry.visibility = Visibility.EXPANDABLE;
                 fireTableDataChanged();
                 break;
            case EXPANDABLE:
                 entry.visibility = Visibility.COLLAPSIBLE;
                 fireTableDataChanged();
                 break;
            default:
                 break;
        }
    }

    // ----------------------------------------------------------------------------------------------------------------

    private void updateVisibleData() {

        // omit update for first element
        List<CollapsibleEntry< T >> releventData = data.subList( 1, data.size() );

        // An EXPANDABLE node adds its identifier plus a dash, which hides its descendants but not
        // itself. A HIDDEN node adds its bare identifier, which hides itself and its descendants.
        // For example, with 000-002 collapsed, 000-002-001 matches the prefix 000-002- and is
        // skipped.
        Set<String> invisible = new HashSet<>();
        for ( CollapsibleEntry< T > entry : releventData ) {
            switch ( entry.visibility ) {
                case EXPANDABLE: invisible.add( entry.identifier + "-" ); break;
                case HIDDEN:     invisible.add( entry.identifier ); break;
                default:                    break;
            }
        }

        // The list is refilled in tree order, so parents come before their children when
        // processVisibleData runs.
        visibleComponents.clear();
        for ( CollapsibleEntry< T > entry : releventData ) {
            if ( entry.identifierMatches( invisible ) ) {
                continue;
            }
            visibleComponents.add( entry.component );
        }

        // The subclass result replaces the list, so it alone decides which rows exist and in what
        // order.
        visibleComponents = processVisibleData( visibleComponents );
    } 

    protected abstract List<T> processVisibleData( List<T> visibleData );

    // ----------------------------------------------------------------------------------------------------------------

    @Override
    public final void fireTableDataChanged() {

        // Visible rows are recomputed before listeners are told, so they see a row count and
        // components that match the new state; the method is final, so no subclass can skip the
        // recomputation.
        updateVisibleData();
        super.fireTableDataChanged();
    }

    @Override
    public final int getRowCount() {

        return visibleComponents.size();
    }

    public final T getComponent( int row ) {

        return visibleComponents.get( row );
    }

    public final Visibility getVisibility( T component ) {

        // A node outside the tree given to the constructor has no entry, and the lookup then
        // throws NullPointerException.
        return dataMapping.get( component ).visibility;
    }

    public final int getOffset( T component ) {

        return dataMapping.get( component ).offset;
    }

}
