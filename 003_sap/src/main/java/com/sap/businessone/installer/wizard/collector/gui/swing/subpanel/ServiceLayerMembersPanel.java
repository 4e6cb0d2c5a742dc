/*
 * Shows an editable single-selection table backed by ServiceLayersMembersModel, with "+" and "-"
 * buttons above it and a read-only wrapped description beside it. The "+" button asks the model to
 * create an entry, and "-" removes the selected row. Members arrive as a comma-separated list of
 * address:port pairs that are added to the model one pair at a time, and are read back by joining
 * the model's entries with commas. Remote-address checks and removal are passed straight to the
 * model. Both buttons also carry a ReconfigurationListener for the ServiceLayerServers parameter.
 */
package com.sap.businessone.installer.wizard.collector.gui.swing.subpanel;

import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.collector.gui.swing.listener.ReconfigurationListener;
import com.sap.businessone.installer.wizard.collector.gui.swing.model.ServiceLayersMembersModel;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

public final class ServiceLayerMembersPanel extends JPanel
{
	private static final long serialVersionUID = 1L;
	
	// ================================================================= Fields ==
	
	private final JTable loadBalancerMembersTable;

	/**
	 * Built from the wizard and shared by the table, the button listeners and every getter and
	 * setter, so all of them see the same rows.
	 */
	private final ServiceLayersMembersModel tableModel;
	
	private final JButton btnAddEntry;
	private final JButton btnDeleteEntry;
	
	// =========================================================== Construction ==
	
	public ServiceLayerMembersPanel(InstallWizard wizard)
	{
		this.setBackground(Color.WHITE);
		this.tableModel = new ServiceLayersMembersModel(wizard);
		
		JLabel lblTitle = new JLabel(Translation.getString("ServiceLayerMembersPanel.lbl.title"));

		this.btnAddEntry = new JButton("+");
		this.btnAddEntry.addActionListener(new AddRowListener());
		// Each button gets its own ReconfigurationListener instance for the same parameter, fired
		// on that button's ancestor events.
		this.btnAddEntry.addAncestorListener(new ReconfigurationListener(wizard, Parameter.ServiceLayerServers));
		
		this.btnDeleteEntry = new JButton("-");
		this.btnDeleteEntry.addActionListener(new DeleteRowListener());
		this.btnDeleteEntry.addAncestorListener(new ReconfigurationListener(wizard, Parameter.ServiceLayerServers));
		
		JScrollPane scrollPane = new JScrollPane();
		
		JTextArea txtrDescription = new JTextArea();
		txtrDescription.setWrapStyleWord(true);
		txtrDescription.setEditable(false);
		txtrDescription.setLineWrap(true);
		txtrDescription.setText( Translation.getString("ServiceLayerMembersPanel.txtr.description") );
		
		this.loadBalancerMembersTable = new JTable();
		this.loadBalancerMembersTable.setRowHeight(16);
		scrollPane.setViewportView(this.loadBalancerMembersTable);
		this.loadBalancerMembersTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Setting the model makes the table build its columns from it, so this must come before
		// the getColumnFromModel calls further down.
		this.loadBalancerMembersTable.setModel(this.tableModel);
		
		// This is the row height in effect; it replaces the 16 px set earlier.
		this.loadBalancerMembersTable.setRowHeight(20);
		// Makes the table stop an in-progress cell edit when focus leaves it, so a typed value
		// reaches the model before, for example, getLoadBalanceMembers reads it.
		this.loadBalancerMembersTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		
		GroupLayout groupLayout = new GroupLayout(this);
		// Horizontal layout: the table (preferring 331 px, growing) beside the description after a
		// 15 px gap, with the title, a 44 px gap and the two buttons in a row above them.
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.TRAILING)
				.addGroup(
					groupLayout.createSequentialGroup()
						.addGroup(
							groupLayout.createParallelGroup(Alignment.LEADING)
								.addGroup(
									groupLayout.createSequentialGroup()
										.addComponent(scrollPane, 0, 331, Short.MAX_VALUE)
										.addGap(15)
										.addComponent(txtrDescription, GroupLayout.PREFERRED_SIZE, -1, Short.MAX_VALUE)
								)
								.addGroup(
									groupLayout.createParallelGroup(Alignment.TRAILING, false)
										.addGroup(Alignment.LEADING, groupLayout.createSequentialGroup()
											.addComponent(lblTitle)
											.addGap(44)
											.addComponent(this.btnAddEntry)
											.addPreferredGap(ComponentPlacement.UNRELATED)
											.addComponent(this.btnDeleteEntry)
										)
								)
						)
						.addContainerGap()
				)
		);
		// Vertical layout: the title and the buttons (held at 15 px tall) share the top row, then
		// the table and description; the scroll pane prefers 110 px and never grows past its
		// preferred height.
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(
					groupLayout.createSequentialGroup()
						.addGroup(
							groupLayout.createParallelGroup(Alignment.LEADING)
								.addComponent(lblTitle)
								.addGroup(
									groupLayout.createParallelGroup(Alignment.BASELINE)
										.addComponent(this.btnAddEntry, GroupLayout.PREFERRED_SIZE, 15, GroupLayout.PREFERRED_SIZE)
										.addComponent(this.btnDeleteEntry, GroupLayout.PREFERRED_SIZE, 15, GroupLayout.PREFERRED_SIZE)
								)
						)
						.addPreferredGap(ComponentPlacement.UNRELATED)
						.addGroup(
							groupLayout.createParallelGroup(Alignment.BASELINE)
								.addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 110, GroupLayout.PREFERRED_SIZE)
								.addComponent(txtrDescription, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
						)
				)
		);
		
		// One renderer instance centres the text in all three columns below.
		DefaultTableCellRenderer centerRenderer = new DefaultTableCellRenderer();
		centerRenderer.setHorizontalAlignment( JTextField.CENTER );

		this.getColumnFromModel(ServiceLayersMembersModel.Columns.IP_ADDRESS).setCellRenderer(centerRenderer);
		
		this.getColumnFromModel(ServiceLayersMembersModel.Columns.PORT).setCellRenderer(centerRenderer);
		// Equal min and max widths pin PORT at 60 px and INFO at 120 px, leaving the remaining
		// width to the other columns.
		this.getColumnFromModel(ServiceLayersMembersModel.Columns.PORT).setMinWidth(60);
		this.getColumnFromModel(ServiceLayersMembersModel.Columns.PORT).setMaxWidth(60);
		
		this.getColumnFromModel(ServiceLayersMembersModel.Columns.INFO).setCellRenderer(centerRenderer);
		this.getColumnFromModel(ServiceLayersMembersModel.Columns.INFO).setMinWidth(120);
		this.getColumnFromModel(ServiceLayersMembersModel.Columns.INFO).setMaxWidth(120);
		
		// With reordering off, a column's view index stays equal to its model index, which
		// getColumnFromModel depends on.
		this.loadBalancerMembersTable.getTableHeader().setReorderingAllowed(false);
		
		this.setLayout(groupLayout);
	}
	
	// ================================================================= Util ==
	
	private TableColumn getColumnFromModel(ServiceLayersMembersModel.Columns column)
	{
		// Uses the enum ordinal as a view column index, so it is correct only while the model's
		// columns follow the Columns enum order and columns cannot be reordered.
		return this.loadBalancerMembersTable.getColumnModel().getColumn(column.ordinal());
	}

	public void allowRemoteAddresses(boolean allow)
	{
		this.tableModel.allowRemoteAddresses(allow);
	}
	
	// =============================================== Setter and Getter ==
	
	public void addLoadBalanceMembers(String slMembers)
	{
		for ( String entry : slMembers.split(",") )
		{
			String[] address = entry.split(":");
			
			if ( address.length == 2 )
			{
				this.tableModel.add(address[0], address[1]);
			}
		}
	}
	
	public String getLoadBalanceMembers()
	{
		// Joins whatever the model returns with commas; with no entries the result is "".
		return String.join(",", this.tableModel.getAllEntries());
	}
	
	public boolean containsRemoteIP()
	{
		return this.tableModel.containsRemoteIP();
	}
	
	public void removeRemoteLoadBalanceMembers()
	{
		this.tableModel.removeRemoteLoadBalanceMembers();
	}

	// ==================================== Inner class: AddRowListener ==
	
	private class AddRowListener implements ActionListener
	{
		@Override
		public void actionPerformed(ActionEvent event)
		{ 
			// Each click delegates entirely to the model's create.
			tableModel.create();
		}
	}
	
	// =================================== Inner class: DeleteRowListener ==

	private class DeleteRowListener implements ActionListener
	{
		@Override
		public void actionPerformed(ActionEvent event)
		{
			// Returns -1 when no row is selected; with no row sorter set, the view row equals the
			// model row passed to remove.
			int row = loadBalancerMembersTable.getSelectedRow();
		
			if (row >= 0)
			{	
				tableModel.remove(row);
			}
		}
	}
}
