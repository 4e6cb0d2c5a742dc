/*
 * Holds the rows of the SLD shared folders table, each with a description and a value, rendered as
 * HTML with weight and colour taken from the row. add creates a row with only its description, and
 * one flag sets both its bold and its enabled state. Values and the enabled state are then changed
 * by row index through setValueAt and setEnabledAt, which fire no table events, so the caller must
 * repaint a table that is already shown. A disabled row is drawn grey and hides its value.
 */
package com.sap.businessone.installer.wizard.collector.gui.swing.model;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public final class SLDSharedFoldersModel extends AbstractTableModel {
	private static final long serialVersionUID = 1L;

	public enum Columns {
		DESCRIPTION, VALUE
	}

	private final List<SLDSharedFolderEntry> modelData = new ArrayList<>();

	public void clear() {
		modelData.clear();
	}

	public boolean add(String description, boolean valueOrDescription) {
		// A row added with true starts bold and enabled, and one added with false starts normal
		// weight and disabled. Its value starts empty.
		return modelData.add(new SLDSharedFolderEntry(description, "", valueOrDescription, valueOrDescription));
	}

	@Override public int getRowCount() {
		return modelData.size();
	}

	@Override public int getColumnCount() {
		return Columns.values().length;
	}

	@Override public Object getValueAt(int rowIndex, int columnIndex) {
		Columns column = Columns.values()[columnIndex];
		SLDSharedFolderEntry entry = modelData.get(rowIndex);

		// Both columns use the row's weight and colour. The value column shows an empty string
		// while the row is disabled, even if a value was set.
		return String.format("<html><div style='font-weight: %s;color: %s'>%s</div></html>", 
				entry.getBold() ? "bold" : "normal",
						entry.getEnabled() ? "black" : "gray",
								column == Columns.DESCRIPTION ? entry.description : entry.enabled ? entry.value : "");
	}

	/**
	 * Writes the entry's field directly without firing fireTableCellUpdated; the new state shows
	 * only when the table repaints.
	 */
	public void setEnabledAt(int rowIndex, boolean enabled) {
		modelData.get(rowIndex).enabled = enabled;
	}

	/**
	 * Same as setEnabledAt: it stores the value and notifies no listener, and the value stays
	 * hidden until the row is enabled.
	 */
	public void setValueAt(int rowIndex, String value) {
		modelData.get(rowIndex).value = value;
	}

	//-----------------------------------------------------------------------------------------------------------------
	// SLDSharedFolderEntry
	//-----------------------------------------------------------------------------------------------------------------

	public static class SLDSharedFolderEntry {
		private final String description;
		private final boolean bold;
		/**
		 * enabled and value are not final, so the outer model can write them in place after
		 * creation.
		 */
		private boolean enabled;
		private String value;

		SLDSharedFolderEntry(String description, String value, boolean bold, boolean enabled) {
			this.description = description;
			this.value = value;
			this.bold = bold;
			this.enabled = enabled;
		}

		public final String getDescription() {
			return description;
		}

		public final String getValue() {
			return value;
		}

		public boolean getBold() {
			return bold;
		}

		public boolean getEnabled() {
			return enabled;
		}
	}
}
