/*
 * Base table model that stores style properties per cell and renders them as a style string. The
 * setters store a property under a row and column, creating the inner maps on first use. getStyle
 * joins the stored properties of one cell.
 */
package com.sap.businessone.installer.wizard.collector.gui.swing.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.table.AbstractTableModel;

public abstract class ConfigurableTableModel extends AbstractTableModel {

    private static final long serialVersionUID = 1L;

    static final class CellAttribute {

        private final Map<String,String> properties;

        public CellAttribute() {

            this.properties = new HashMap<>();
        }

        public void set( String id, String... values ) {

            // Several values for one property are joined with a pipe, and setting a property again
            // replaces its earlier values.
            properties.put( id, String.join( "|", values ) );
        }

        public List<String> asList() {

            // Entries follow HashMap iteration order, so the order of properties in the style
            // string is not fixed.
            return properties.entrySet()
                             .stream()
                             .map( e -> e.getKey() + ": " + e.getValue() )
                             .collect( Collectors.toList() );
        }
    }

    /**
     * Maps row index to column index to the properties of that cell.
     */
    private final Map<Integer, Map<Integer, CellAttribute>> attributes;

    public ConfigurableTableModel() {

        this.attributes = new HashMap<>();
    }

    private void configure( int row, int column, String property, String... values ) {

        attributes.computeIfAbsent( row, x -> new HashMap<>() );
        attributes.get( row ).computeIfAbsent( column, x -> new CellAttribute() );
        attributes.get( row ).get( column ).set( property, values );
    }

    public final String getStyle( int row, int column ) {

        // A cell with no properties gives an empty string. Example: setColor(0, 1, "red") followed
        // by setDecoration(0, 1, "underline", "bold") gives color: red and text-decoration:
        // underline|bold, joined by a semicolon in either order.
        if ( attributes.containsKey( row ) && attributes.get( row ).containsKey( column ) ) {
            return String.join( ";", attributes.get( row ).get( column ).asList() );
        }

        return "";
    }

    public final void setFontWeight( int row, int column, String property ) {

        configure( row, column, "font-weight", property );
    }

    /**
     * The enum overloads use the constant's ordinal as the column index, so the enum order must
     * match the table's column order.
     */
    public final <E extends Enum<E>> void setFontWeight( int row, E column, String value ) {

        setFontWeight( row, column.ordinal(), value );
    }

    public final void setColor( int row, int column, String color ) {

        configure( row, column, "color", color );
    }

    public final <E extends Enum<E>> void setColor( int row, E column, String value ) {

        setColor( row, column.ordinal(), value );
    }

    public final void setDecoration( int row, int column, String... decorations ) {

        configure( row, column, "text-decoration", decorations );
    }

    public final <E extends Enum<E>> void setDecoration( int row, E column, String... decorations ) {

        setDecoration( row, column.ordinal(), decorations );
    }

}
