/*
 * Preset JTable with 16-pixel rows, single-row selection and a fixed column order. Its helpers set
 * a column's fixed width, alignment, renderer or editor, either by column index or by enum
 * constant.
 */
package com.sap.businessone.installer.wizard.collector.gui.swing.component;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public final class InstallerTable extends JTable {

	private static final long serialVersionUID = 1L;

	/**
	 * CLASS CONSTRUCTOR
	 *
	 * Creates a new component without data.
	 */
	public InstallerTable() {
		super();

		this.setRowHeight(16);
		this.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		// With column dragging off, view indexes stay equal to model indexes, which the
		// index-based and ordinal-based setters rely on.
		getTableHeader().setReorderingAllowed(false);
	}

	/**
	 * Fixes the width of a column.
	 */
	public void setWidth(int columnIndex, int value) {
		// Setting the minimum and maximum width to the same value pins the column, so resizing
		// cannot change it.
		getColumnModel().getColumn(columnIndex).setMinWidth(value);
		getColumnModel().getColumn(columnIndex).setMaxWidth(value);
	}

	public <E extends Enum<E>> void setWidth(E column, int value) {
		// The enum overloads use the constant's ordinal, so the constants must be declared in
		// column order. For example, the third constant addresses column 2.
		setWidth(column.ordinal(), value);
	}

	/**
	 * Aligns the content of a cell horizontally.
	 */
	public void setHorizontalAlignment(int columnIndex, int value) {
		// Each call creates a new renderer, which replaces any renderer set earlier on that
		// column.
		DefaultTableCellRenderer alignedRenderer = new DefaultTableCellRenderer();
		alignedRenderer.setHorizontalAlignment(value);
		setCellRenderer(columnIndex, alignedRenderer);
	}

	public <E extends Enum<E>> void setHorizontalAlignment(E column, int value) {
		setHorizontalAlignment(column.ordinal(), value);
	}

	/**
	 * Associates a renderer with a column.
	 */
	public void setCellRenderer(int columnIndex, TableCellRenderer renderer) {
		getColumnModel().getColumn(columnIndex).setCellRenderer(renderer);
	}

	public <E extends Enum<E>> void setCellRenderer(E column, TableCellRenderer renderer) {
		setCellRenderer(column.ordinal(), renderer);
	}

	/**
	 * Associates an editor with a column.
	 */
	public void setCellEditor(int columnIndex, TableCellEditor editor) {
		getColumnModel().getColumn(columnIndex).setCellEditor(editor);
	}

	public <E extends Enum<E>> void setCellEditor(E column, TableCellEditor editor) {
		setCellEditor(column.ordinal(), editor);
	}
}
