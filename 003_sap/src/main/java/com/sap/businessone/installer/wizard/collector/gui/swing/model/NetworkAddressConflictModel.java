/*
 * Shows chosen parameters in a two-column, non-editable table of description and value. Each
 * addEntry call reads the parameter's value from the wizard configuration at that moment and
 * stores it with the description as a row, so later changes to the parameter do not show. addEntry
 * fires no table event, so a table that is already displayed is not told about new rows.
 */
package com.sap.businessone.installer.wizard.collector.gui.swing.model;

import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.wizard.InstallWizard;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public final class NetworkAddressConflictModel extends AbstractTableModel {
	private static final long serialVersionUID = 1L;

	public enum Columns {PARAMETER, VALUE}

	private final List<NetworkAddressConflictDataEntry> modelData;
	private final InstallWizard wizard;

	public NetworkAddressConflictModel(InstallWizard wizard) {
		this.wizard = wizard;
		this.modelData = new ArrayList<>();
	}

	public void addEntry(Parameter key) {
		modelData.add(new NetworkAddressConflictDataEntry(key.getDescription(), wizard.configuration().parameters().getValue(key)));
	}

	@Override
	public int getRowCount() {
		return modelData.size();
	}

	@Override
	public int getColumnCount() {
		// The fixed count matches the two Columns constants, which getValueAt indexes by ordinal.
		return 2;
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return false;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		NetworkAddressConflictDataEntry entry = modelData.get(rowIndex);

		switch (Columns.values()[columnIndex]) {
			case PARAMETER:
				return entry.getDescription();
			case VALUE:
				return entry.getValue();
			default:
				return null;
		}
	}

	private static class NetworkAddressConflictDataEntry {
		private final String description;
		private final String value;

		NetworkAddressConflictDataEntry(String description, String value) {
			this.description = description;
			this.value = value;
		}

		public final String getDescription() {
			// Both getters put two spaces in front of the stored text, which indents it inside the
			// cell.
			return "  " + description;
		}

		public final String getValue() {
			return "  " + value;
		}
	}
}
