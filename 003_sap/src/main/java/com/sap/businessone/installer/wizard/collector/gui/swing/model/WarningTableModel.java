/*
 * Table model that collects check results as rows of status text, message and note number, with
 * bold titles and blank spacer rows between them. Cell styling is recorded through setColor,
 * setDecoration and setFontWeight from ConfigurableTableModel, keyed by row index and column.
 * Every column reports ConfigurableTableCell as its class. Only addEntry fires a data-changed
 * event; addTitle and addEmptyLine do not.
 */
package com.sap.businessone.installer.wizard.collector.gui.swing.model;

import com.sap.businessone.installer.machine.access.shell.CheckResult;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.collector.gui.swing.component.cell.ConfigurableTableCell;

import java.util.ArrayList;
import java.util.List;

public final class WarningTableModel extends ConfigurableTableModel 
{
	private static final long serialVersionUID = 1L;
	/**
	 * Rows in display order; the row index used for styling is the position in this list.
	 */
	private final List<WarningEntry> data;
	
	public enum Columns 
	{		
		TEXT,
		STATUS,
		NOTE;		
	}
		
	public WarningTableModel() 
	{
		this.data = new ArrayList<>();
	}
	
	public void addEntry(final CheckResult entry)
	{
		String status;
		
		switch(entry.getStatus())
		{
			case UNKNOWN:
				// An unknown status gets no text and no colour.
				status = "";
				break;
				
			case SUCCESS:
				status = Translation.getString("InstallWarning.grid.entry.status.success");
				// data.size() taken before the add is the index the new row will get; with 3 rows,
				// the colour goes on row 3.
				setColor(data.size(), Columns.STATUS, "green");
				break;
				
			// Any status other than UNKNOWN and SUCCESS is shown as a warning.
			default: // warning
				status = Translation.getString("InstallWarning.grid.entry.status.warning");
				setColor(data.size(), Columns.STATUS, "orange");
				break;
		}
		
		// After this add, data.size() - 1 is the new row's index, so the note styling below
		// targets it.
		data.add(new WarningEntry(status, entry.getMessage(), entry.getSapNote()));
		
		// format note number	
		setColor(data.size() - 1, Columns.NOTE, "blue");
		// The note cell is styled blue and underlined on every entry, even when the note is empty.
		setDecoration(data.size() - 1, Columns.NOTE, new String[] {"underline"});
		
		fireTableDataChanged();
	}
	
	public void addTitle(final String title)
	{
		data.add(new WarningEntry("", title, ""));
		// Title text sits in the TEXT column with empty status and note; no event fires.
		setFontWeight(data.size() - 1, Columns.TEXT, "bold");
	}
	
	public void addEmptyLine()
	{
		data.add(new WarningEntry("", "", ""));
	}
	
	@Override
	public int getColumnCount()
	{
		return Columns.values().length;
	}
	
	@Override
	public int getRowCount()
	{
		return data.size();
	}
	
	@Override
	public String getColumnName(int column)
	{		
		switch(Columns.values()[column])
		{
			case STATUS:
				return Translation.getString("InstallWarning.grid.title.status");
				
			case TEXT:
				return Translation.getString("InstallWarning.grid.title.text");
				
			case NOTE:
				return Translation.getString("InstallWarning.grid.title.note");
				
			default:
				return null;
		}
	}

	@Override
	public Object getValueAt(int row, int column)
	{
		switch(Columns.values()[column])
		{
			case STATUS:
				return data.get(row).status;
				
			case TEXT:
				return data.get(row).warningText;
				
			case NOTE:
				return data.get(row).noteNumber;
				
			default:
				return null;
		}
	}
	
	@Override
	public Class<?> getColumnClass(int column)
	{
		// Same class for every column, whatever its index.
		return ConfigurableTableCell.class;
	}
	
	static class WarningEntry
	{
		private final String status;
		private final String warningText;
		private final String noteNumber;
		
		WarningEntry(final String status, final String text, final String number)
		{
			this.status = status;
			this.warningText = text;
			this.noteNumber = number;
		}
	}
}
