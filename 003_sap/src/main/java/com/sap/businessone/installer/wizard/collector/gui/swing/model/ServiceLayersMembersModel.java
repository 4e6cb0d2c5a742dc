/*
 * Swing table model for a list of member rows, each an address and a port. Each row is tagged
 * local or remote by asking the wizard's machine whether the address is local, and it can also be
 * locked. Rows enter through add or create, change through setValueAt, and leave through remove or
 * removeRemoteLoadBalanceMembers; these fire a data-changed event, except that remove skips a
 * locked row. The allowRemoteAddresses flag is shared state: it sets the address that create fills
 * in and whether the address column can be edited. getAllEntries returns the rows as
 * "address:port" strings.
 */
package com.sap.businessone.installer.wizard.collector.gui.swing.model;

import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.table.AbstractTableModel;

public final class ServiceLayersMembersModel extends AbstractTableModel
{
	private static final long serialVersionUID = 1L;
	/**
	 * Rows in display order; a list index is the table row index used by every accessor.
	 */
	private final List<MemberEntry> data;
	/**
	 * Starts false, so until allowRemoteAddresses(true) is called, create fills in the loopback
	 * address and the address cell cannot be edited.
	 */
	private boolean allowedRemoteAddress;
	private final InstallWizard wizard;
	
	public enum Columns 
	{					 
		IP_ADDRESS,
		PORT,
		INFO;		
	}
	
	public ServiceLayersMembersModel(final InstallWizard wizard)
	{
		this.data = new ArrayList<>();
		this.wizard = wizard;
	}
	
	public void allowRemoteAddresses(final boolean allow)
	{
		this.allowedRemoteAddress = allow;
	}
	
	@Override
	public int getColumnCount()
	{
		// Column indexes map to Columns by ordinal in every switch below, so the order of the enum
		// constants is the order of the columns.
		return Columns.values().length;
	}

	@Override
	public int getRowCount()
	{
		return data.size();
	}

	public void add(String memberAddress, String memberPort, boolean isLocked)
	{
		// Locality is worked out once here and stored with the row; only an address edit through
		// setValueAt works it out again.
		final boolean local = wizard.getMachine().accessSystem().isAddressLocal(memberAddress);
		data.add(new MemberEntry(memberAddress, memberPort, local, isLocked));
		fireTableDataChanged();
	}
	
	public void add(String memberAddress, String memberPort)
	{
		final InstallWizard.WizardPurpose currentPurpose = this.wizard.configuration().options().wizardPurpose();
		// Rows added without an explicit flag are locked exactly when the wizard runs for
		// reconfiguration, which makes them read-only and keeps remove from deleting them.
		this.add(memberAddress, memberPort, currentPurpose.equals(InstallWizard.WizardPurpose.RECONFIGURATION));
	}
	
	public void create()
	{
		// The new row is never locked; with remote addresses allowed it starts with an empty
		// address for the user to type, otherwise with the loopback address that the user cannot
		// edit.
		add(allowedRemoteAddress ? "" : "127.0.0.1", "", false);
	}
	
	public void remove(int index)
	{
		// A locked row is left in place and no event fires; an index out of range throws from
		// List.get.
		if(!data.get(index).isLocked()) 
		{
			data.remove(index);
			fireTableDataChanged();
		}		
	}
	
	public List<String> getAllEntries()
	{
		return data.stream().map(MemberEntry::toString).collect(Collectors.toList());
	}
	
	public boolean containsRemoteIP()
	{
		return data.stream().anyMatch(MemberEntry::isRemote);
	}
	
	public void removeRemoteLoadBalanceMembers()
	{
		// Keeps the local rows in their order and drops every remote row, locked or not.
		final List<MemberEntry> localMembers = data.stream()
												   .filter(MemberEntry::isLocal)
												   .collect(Collectors.toList());
		
		data.clear();
		data.addAll(localMembers);
		fireTableDataChanged();
	}
	
	@Override
	public Object getValueAt(int rowIndex, int columnIndex)
	{
		final MemberEntry entry = data.get(rowIndex);		
		
		// A column index past the three constants throws ArrayIndexOutOfBoundsException.
		switch(Columns.values()[columnIndex])
		{
			case IP_ADDRESS:
				return entry.getIP();
			
			case PORT:
				return entry.getPort();
				
			case INFO:
				return entry.isLocal() ? Translation.getString("ServiceLayerMembersPanel.grid.column.value.info.local") :
										 Translation.getString("ServiceLayerMembersPanel.grid.column.value.info.remote");
		}
		
		return null;
	}
	
	@Override
	public String getColumnName(int columnIndex)
	{	
		switch(Columns.values()[columnIndex])
		{
			case IP_ADDRESS:
				return Translation.getString("ServiceLayerMembersPanel.grid.column.title.ipaddress");
			
			case PORT:
				return Translation.getString("ServiceLayerMembersPanel.grid.column.title.port");
				
			case INFO:
				return Translation.getString("ServiceLayerMembersPanel.grid.column.title.info");
		}
		
		return null;
	}
	
	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) 
	{	
		final MemberEntry entry = data.get(rowIndex);
				
		// A locked row is read-only in every column.
		if(entry.isLocked())
		{
			return false;
		}
		
		switch(Columns.values()[columnIndex])
		{
			case IP_ADDRESS:
				// Only the IP_ADDRESS and PORT cases return from the switch; INFO reaches the
				// false below.
				return allowedRemoteAddress; 
				
			case PORT:
				return true;			
		}
		
		return false;
	}

	@Override
	public void setValueAt(Object value, int rowIndex, int columnIndex) 
	{  
		final MemberEntry entry = data.get(rowIndex);
		String memberAddress = entry.getIP();	
		String memberPort = entry.getPort();
		boolean localAddress = entry.isLocal();

		switch (Columns.values()[columnIndex]) 
		{
		case IP_ADDRESS:
			memberAddress = value.toString();
			// A changed address gets its locality checked again, so the INFO column follows the
			// edit.
			localAddress = this.wizard.getMachine().accessSystem().isAddressLocal(memberAddress);
			// Entries are immutable, so an edit replaces the whole row; the three-argument
			// constructor leaves it unlocked, which matches because isCellEditable rejects locked
			// rows.
			data.set(rowIndex, new MemberEntry(memberAddress, memberPort, localAddress));
			break;

		case PORT:
			memberPort = value.toString();
			// check port value; only numbers are allowed
			if (memberPort.matches("\\d+")) {
				// A rejected value such as "80a" or an empty string keeps the old port, yet the
				// event below still fires.
				data.set(rowIndex, new MemberEntry(memberAddress, memberPort, localAddress));
			}
			break;
		}
		
		fireTableDataChanged();
	}	
	
	/**
	 * Immutable row value; locality and lock are fixed when it is built.
	 */
	private static final class MemberEntry
	{
		private final String memberAddress;
		private final String memberPort;
		private final boolean local;
		private final boolean locked;
		
		MemberEntry(String address, String port, boolean isLocal, boolean isLocked)
		{
			memberAddress = address;
			memberPort = port;
			local = isLocal;
			locked = isLocked;
		}
		
		MemberEntry(String address, String port, boolean isLocal)
		{
			this(address, port, isLocal, false);
		}
		
		public String getIP()
		{
			return memberAddress;
		}
		
		public String getPort()
		{
			return memberPort;
		}
		
		public boolean isLocal()
		{
			return local;
		}
		
		public boolean isRemote()
		{
			// Negation of local; containsRemoteIP relies on this.
			return !local;
		}
		
		public boolean isLocked()
		{
			return locked;
		}
		
		@Override
		public String toString()
		{
			return String.format("%s:%s", getIP(), getPort());
		}
	}
}
