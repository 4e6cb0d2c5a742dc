/*
 * Swing table model listing description and value rows about shared folders, each with an
 * accessibility flag. A row with an empty value is shown as a bold group heading, not as a path.
 * simpleModel switches between two columns (description and value) and three (adding a coloured
 * status). setModelType fires a structure change so the table rebuilds its columns. add and clear
 * fire no events, so the caller must notify the table after refilling it.
 */
package com.sap.businessone.installer.wizard.collector.gui.swing.model;

import com.sap.businessone.installer.utils.translation.Translation;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public final class SharedFoldersInfoModel extends AbstractTableModel
{
	private static final long serialVersionUID = 1L;
	private final List<SharedFoldersInfoEntry> modelData;
	/**
	 * No getColumnName override exists, so headers come from AbstractTableModel's default lettered
	 * names.
	 */
	private boolean simpleModel;
	
	public enum Columns 
	{
		DESCRIPTION,
		VALUE,
		STATUS;
	}

	/**
	 * @param isModelSimple True to show just Description/Value
	 */
	public SharedFoldersInfoModel(boolean isModelSimple)
	{
		super();
		modelData = new ArrayList<>();
		simpleModel = isModelSimple;
	}
	
	public void setModelType(boolean isModelSimple)
	{
		simpleModel = isModelSimple;
		fireTableStructureChanged();
	}
	
	public void clear()
	{
		// No event fires here or in add; the table only learns of the change through a later
		// notification.
		modelData.clear();
	}
	
	public boolean add(String description, String value, boolean accessible)
	{
		return modelData.add(new SharedFoldersInfoEntry(description, value, accessible));
	}

	@Override
	public int getRowCount()
	{
		return modelData.size();
	}
	
	@Override
	public int getColumnCount()
	{
		// In the simple model, indexes 0 and 1 map to DESCRIPTION and VALUE by ordinal, so STATUS
		// is never asked for.
		return simpleModel ? 2 : 3;		
	}
	
	@Override
	public Object getValueAt(int rowIndex, int columnIndex)
	{
		final Columns column = Columns.values()[columnIndex];
		
		// adjust description of path if is group
		if(column == Columns.DESCRIPTION && modelData.get(rowIndex).value.isEmpty())
		{
			// A null value would throw here, since isEmpty is called on it.
			return String.format("<html><div style='font-weight: bold'>%s</div></html>", modelData.get(rowIndex).description);
		}		
		
		// Heading rows get no status text; they fall through and return their empty value.
		if(!simpleModel && column == Columns.STATUS && !modelData.get(rowIndex).value.isEmpty())
		{
			final boolean accessible = modelData.get(rowIndex).accessible;
			// For example, an accessible path shows the translated "accessible" text in green, and
			// an inaccessible one the "not accessible" text in red.
			return String.format("<html><div style='color: %s'>%s</div></html>", 
								 accessible ? "green" : "red", 
								 accessible ? Translation.getString("SharedFolderInfoPanel.path.accessible") : Translation.getString("SharedFolderInfoPanel.path.notaccessible"));
		}
		
		// VALUE, and STATUS on heading rows, return the raw value.
		return column == Columns.DESCRIPTION ? modelData.get(rowIndex).description : modelData.get(rowIndex).value;
	}
	
	public static class SharedFoldersInfoEntry
	{
		private final String description;
		private final String value;
		private final boolean accessible;
		
		SharedFoldersInfoEntry(final String description, final String value, final boolean accessible)
		{
			this.description = description;
			this.value = value;
			this.accessible = accessible;
		}
		
		public final String getDescription()
		{
			return description;
		}
		
		public final String getValue()
		{
			return value;
		}
		
		public final boolean getAccessible()
		{
			return accessible;
		}
	}
}
