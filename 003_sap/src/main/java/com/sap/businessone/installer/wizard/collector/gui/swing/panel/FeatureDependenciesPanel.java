/*
 * Finish page listing unmet package dependencies of the selected features. Each time it is
 * displayed, onDisplay hides Cancel and Previous, turns Next into a finish button that closes the
 * wizard, and fills a new table model. The rows come from the error lines of an RPM test run plus
 * a stored list of missing dependencies. A popup on the table offers a single copy action: the
 * mouse adapter first selects the cell under the pointer, then the menu listener copies that
 * cell's text to the system clipboard.
 */
package com.sap.businessone.installer.wizard.collector.gui.swing.panel;

import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.machine.access.shell.ReturnValue;
import com.sap.businessone.installer.utils.RpmUtils;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.InstallWizard.WizardPurpose;
import com.sap.businessone.installer.wizard.collector.ButtonAccess.ButtonKey;
import com.sap.businessone.installer.wizard.collector.gui.swing.model.DependenciesTableModel;

import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.ListSelectionModel;

public final class FeatureDependenciesPanel extends AbstractWizardPanel {

	private static final long serialVersionUID = 1L;
	
	private final JTable tabDependencies;
	private final JPopupMenu popupMenu;
	/**
	 * The system clipboard is looked up once and reused by every copy action.
	 */
	private final Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
	/**
	 * Replaced on each onDisplay; the copy action reads from whichever model was set last.
	 */
	private DependenciesTableModel tabDependenciesModel;

	public FeatureDependenciesPanel(InstallWizard wizard) {
		super(wizard);
		
		// The alert icon is loaded from the classpath and scaled to 25 by 25 px so it fits the 30
		// px label slot in the layout.
		ImageIcon image = new ImageIcon(getClass().getResource("/resources/images/alert.png"));
		Image shrinkedImage = image.getImage().getScaledInstance(25, 25, Image.SCALE_FAST);
		JLabel lblAlert = new JLabel(new ImageIcon(shrinkedImage));
		
		JTextArea txtrInfo = new JTextArea();
		txtrInfo.setWrapStyleWord(true);
		txtrInfo.setLineWrap(true);
		txtrInfo.setText(Translation.getString("FeatureDependenciesPanel.txtr.info"));
		txtrInfo.setEditable(false);

		JScrollPane scrollPane = new JScrollPane();
		
		GroupLayout groupLayout = new GroupLayout(this);
		// The alert icon and the one-line info text share the top row, and the scroll pane below
		// grows with the panel in both directions.
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.TRAILING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.TRAILING)
						.addComponent(scrollPane, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 601, Short.MAX_VALUE)
						.addGroup(groupLayout.createSequentialGroup()
							.addComponent(lblAlert, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(txtrInfo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
					.addContainerGap())
		);
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addGap(8)
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addComponent(lblAlert, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
						.addGroup(groupLayout.createSequentialGroup()
							.addGap(6)
							.addComponent(txtrInfo, GroupLayout.PREFERRED_SIZE, 18, GroupLayout.PREFERRED_SIZE)))
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 238, Short.MAX_VALUE)
					.addContainerGap())
		);
		
		popupMenu = new JPopupMenu();
		JMenuItem menuCopy = new JMenuItem(Translation.getString("FeatureDependenciesPanel.menu.clipboard.copy"));
		menuCopy.addActionListener(new MenuActionListener());
		popupMenu.add(menuCopy);

		// Column reordering is off and only one row can be selected, so the copy action always
		// works on a single cell.
		tabDependencies = new JTable();
		tabDependencies.getTableHeader().setReorderingAllowed(false);
		tabDependencies.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		tabDependencies.addMouseListener(new PopupMouseAdapter());

		scrollPane.setViewportView(tabDependencies);
		setLayout(groupLayout);
		
	}

	@Override
	public String getTitle() {
		return Translation.getString("FeatureDependenciesPanel.title");
	}
	
	@Override
	protected void onDisplay(WizardPurpose purpose) {
		// Cancel and Previous are hidden, and Next becomes a finish button carrying the
		// WIZARD_CLOSE command, so this page ends the wizard instead of moving on.
		setupButton(ButtonKey.CANCEL,
				button -> button.setVisible(false));
		
		setupButton(ButtonKey.PREVIOUS,
				button -> button.setVisible(false));

		setupButton(ButtonKey.NEXT,
				button -> {
					button.setText(Translation.getString("InstallWizardFrame.btn.finish"));
					button.setActionCommand("WIZARD_CLOSE");
				});
		
		// A new model on each display stops rows from piling up when the page is shown again.
		tabDependenciesModel = new DependenciesTableModel();
		// Each error line from the test run for the selected features becomes one row, followed by
		// each entry of the DynamicDependeciesMissing list. When both are empty, the table has no
		// rows.
		ReturnValue data = RpmUtils.test(wizard.getMachine(),
			configuration().features().getSelectedFeatures());
		
		for (String line : data.getErrorLines()) {
			tabDependenciesModel.addRow(line);
		}
		
		wizard.configuration().parameters()
			.asList(Parameter.DynamicDependeciesMissing)
				.stream()
					.forEach(line -> tabDependenciesModel.addRow(line));

		// The model is set only after every row is added, so the table receives the complete list
		// in one step.
		tabDependencies.setModel(tabDependenciesModel);
	}

	private class PopupMouseAdapter extends MouseAdapter {
		
		/**
		 * The cell under the pointer is selected on every press, whichever button is used, so the
		 * copy action reads the cell the user pressed on. The menu opens only when some row ends
		 * up selected and this press is the platform's popup trigger.
		 */
		@Override
		public void mousePressed(MouseEvent e) {
			selectCell(e.getPoint());
			
			if (tabDependencies.getSelectedRow() != -1) {
				if (e.isPopupTrigger()) {
					showMenu(e.getX(), e.getY());
				}
			}
		}

		/**
		 * Scans every cell until one whose rectangle, spacing included, holds the point, then
		 * selects just that row and column. For example, a press inside row 2, column 0 sets the
		 * row interval to 2..2 and the column interval to 0..0. A press outside all cells leaves
		 * the selection as it was.
		 */
		private void selectCell(Point point) {
			for (int i = 0; i < tabDependencies.getRowCount(); i++) {
				for (int j = 0; j < tabDependencies.getColumnCount(); j++) {
					if (tabDependencies.getCellRect(i, j, true).contains(point)) {
						tabDependencies.setRowSelectionInterval(i, i);
						tabDependencies.setColumnSelectionInterval(j, j);
						return;
					}
				}
			}
		}

		private void showMenu(int posX, int posY) {
			// Opens the menu at the press position, in the table's coordinates.
			popupMenu.show(tabDependencies, posX, posY);
		}

	}

	private class MenuActionListener implements ActionListener {
		
		@Override
		public void actionPerformed(ActionEvent ev) {
			int currentColumn = tabDependencies.getSelectedColumn();
			int currentRow = tabDependencies.getSelectedRow();

			Object value = tabDependenciesModel.getValueAt(currentRow, currentColumn);

			if(value != null) {
				StringSelection text = new StringSelection(value.toString());
				clipboard.setContents(text, null);
			}
		}
		
	}

}
