/*
 * Presents a list of backup HANA servers as a Swing table with three columns: address with port,
 * whether the address is local or remote, and whether credentials are not needed, available or
 * missing. The model wraps the caller's BackupHanaServers object rather than a copy of its rows,
 * so removeRow shrinks that same list and getEntries hands back the edited set. The Machine's
 * system access is asked about each address on every cell read, and the credentialsNeeded flag
 * decides whether the credentials column checks anything at all.
 */
package com.sap.businessone.installer.wizard.collector.gui.swing.model;

import com.sap.businessone.installer.configuration.parameters.xml.BackupHanaServer;
import com.sap.businessone.installer.configuration.parameters.xml.BackupHanaServers;
import com.sap.businessone.installer.configuration.parameters.xml.SystemCredentials;
import com.sap.businessone.installer.machine.Machine;
import com.sap.businessone.installer.utils.translation.Translation;

import javax.swing.table.AbstractTableModel;

public final class HanaDatabaseEntriesModel extends AbstractTableModel {
	private static final long serialVersionUID = 1L;

	private final BackupHanaServers servers;
	private final boolean credentialsNeeded;
	private final Machine machine;

	public HanaDatabaseEntriesModel(Machine machine, BackupHanaServers servers, boolean credentialsNeeded) {
		this.machine = machine;
		this.servers = servers;
		this.credentialsNeeded = credentialsNeeded;
	}

	/**
	 * Out-of-range indexes are ignored instead of thrown; after the removal, fireTableRowsDeleted
	 * tells any attached table to drop the row.
	 */
	public void removeRow(int index) {
		if ((index < 0) || (index >= getRowCount()))
			return;

		servers.getServers().remove(index);
		fireTableRowsDeleted(index, index);
	}

	/**
	 * Returns null for any index outside 0 to getRowCount() - 1 instead of throwing.
	 */
	public BackupHanaServer getEntry(int index) {
		if ((index < 0) || (index >= getRowCount()))
			return null;

		return servers.getServers().get(index);
	}

	public BackupHanaServers getEntries() {
		return servers;
	}

	@Override public int getRowCount() {
		// A null servers object counts as zero rows, which also makes removeRow and getEntry
		// return early.
		return servers == null ? 0 : servers.getServers().size();
	}

	@Override public int getColumnCount() {
		return Columns.values().length;
	}

	@Override public String getColumnName(int column) {
		// The column index is used as a Columns ordinal, so column order follows the enum
		// declaration order.
		Columns type = Columns.values()[column];

		switch (type) {
		case ADDRESS:
			return Translation.getString("HanaDatabaseEntries.grid.title.address");
		case LOCATION:
			return Translation.getString("HanaDatabaseEntries.grid.title.location");
		case CREDENTIALS:
			return Translation.getString("HanaDatabaseEntries.grid.title.credentials");
		}

		return null;
	}

	@Override public Object getValueAt(int row, int column) {
		Columns type = Columns.values()[column];
		BackupHanaServer server = servers.getServers().get(row);
		String address = server.getSystem().getAddress();
		String port = server.getDatabase().getPort();

		switch (type) {
		case ADDRESS:
			return String.format("%s:%s", address, port);
		case LOCATION:
			return machine.accessSystem().isAddressLocal(address) ? Translation.getString("HanaDatabaseEntries.grid.entry.location.local") : Translation.getString("HanaDatabaseEntries.grid.entry.location.remote");
		case CREDENTIALS:
			// Local addresses and models built without the credentials flag both show "not
			// needed"; only remote servers under the flag are checked for a user and password.
			if (!isCredentialsNeeded() || !machine.accessSystem().isAddressRemote(address))
				return Translation.getString("HanaDatabaseEntries.grid.entry.credentials.notneeded");

			return areCredentialsAvailable(server.getSystem()) ? Translation.getString("HanaDatabaseEntries.grid.entry.credentials.available") : Translation.getString("HanaDatabaseEntries.grid.entry.credentials.missing");
		}

		return null;
	}

	/**
	 * Both user and password must be non-empty; if either is empty the row reads as missing.
	 */
	private static boolean areCredentialsAvailable(SystemCredentials system) {
		return !system.getUser().isEmpty() && !system.getPassword().isEmpty();
	}

	public boolean isCredentialsNeeded() {
		return credentialsNeeded;
	}

	//-----------------------------------------------------------------------------------------------------------------
	// COLUMNS
	//-----------------------------------------------------------------------------------------------------------------

	public enum Columns {
		/**
		 * Declaration order fixes the column indexes: 0 address, 1 location, 2 credentials.
		 */
		ADDRESS, LOCATION, CREDENTIALS
	}
}
