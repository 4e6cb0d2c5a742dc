/*
 * Stacks one subpanel per WizardPurpose vertically, each holding a radio button and a read-only
 * wrapped description, and puts every radio button in one shared ButtonGroup so at most one is
 * selected. The map from purpose to subpanel serves both the duplicate check in addOption and the
 * lookup in select. To select, the outer panel fires a named property change on the subpanel, and
 * the subpanel's own listener ticks its radio button. getSelectedPurpose maps back by parsing the
 * selected button's action command, so at least one option must have been added before it is
 * called.
 */
package com.sap.businessone.installer.wizard.collector.gui.swing.subpanel;

import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard.WizardPurpose;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle.ComponentPlacement;

public final class PurposeSelectionPanel extends JPanel
{
	private static final long serialVersionUID = 1L;
	
	// ================================================================= Fields ==
	
	private static final String PROPERTY_SELECTION = "subpanel-selection";
	
	/**
	 * Keyed by purpose; each key appears at most once because addOption rejects repeats.
	 */
	private final Map<WizardPurpose, JPanel> optionPanels;
	/**
	 * Shared by every subpanel; selecting one radio button deselects the others.
	 */
	private final ButtonGroup buttons;
	
	// =========================================================== Construction ==
	
	public PurposeSelectionPanel()
	{
		this.setBackground(Color.WHITE);
		this.optionPanels = new HashMap<WizardPurpose, JPanel>();
		this.buttons = new ButtonGroup();
		this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
	}
	
	// =============================================================== Options ==

	public void addOption(WizardPurpose purpose)
	{
		// A repeated purpose throws before anything is added, so the panel and map stay unchanged.
		if (this.optionPanels.containsKey(purpose))
			throw new IllegalArgumentException("Panel for [" + purpose + "] has already been added!");
		
		JPanel option = new PurposeSelectionSubpanel(this.buttons, purpose);
		this.add(option);
		this.optionPanels.put(purpose, option);

		// The first added option becomes the default selection
		if ( this.buttons.getSelection() == null )
			this.select(purpose);
	}
	
	public void select(WizardPurpose purpose)
	{
		// An unknown purpose is ignored without error.
		if (this.optionPanels.containsKey(purpose))
		{
	     	// The old and new values always differ, so the event is delivered; the subpanel's
	     	// listener reacts only to this property name.
	     	this.optionPanels.get(purpose).firePropertyChange(PROPERTY_SELECTION, false, true);
		}
	}
	
	public WizardPurpose getSelectedPurpose()
	{
		// Before the first addOption there is no selection, getSelection returns null and this
		// throws; after it, the first option is always selected.
		String command = this.buttons.getSelection().getActionCommand();
		// Round-trips only while the action command set from purpose.toString() equals the
		// constant's name that valueOf expects.
		return WizardPurpose.valueOf(command);
	}
	
	// ================================ Inner class: PurposeSelectionSubpanel ==
	
	static final class PurposeSelectionSubpanel extends JPanel
	{
		private static final long serialVersionUID = 1L;
		
		// ============================================================= Fields ==
		
		private final JRadioButton rdbtnName;
		private final JTextArea txtrDescription;
		
		// ======================================================= Construction ==
		
		PurposeSelectionSubpanel(ButtonGroup group, WizardPurpose purpose)
		{
			this.setBackground(Color.WHITE);
			
			this.rdbtnName = new JRadioButton();
			this.rdbtnName.setBackground(Color.WHITE);
			// Stored so getSelectedPurpose can turn the selected button back into its purpose.
			this.rdbtnName.setActionCommand(purpose.toString());
			
			group.add(this.rdbtnName);
			
			this.txtrDescription = new JTextArea();
			this.txtrDescription.setEditable(false);
			this.txtrDescription.setLineWrap(true);
			this.txtrDescription.setWrapStyleWord(true);

			GroupLayout groupLayout = new GroupLayout(this);
			// The radio button spans the full width; the description is indented 21 px on the left
			// with 12 px on the right.
			groupLayout.setHorizontalGroup(
				groupLayout.createParallelGroup(Alignment.TRAILING)
					.addComponent(this.rdbtnName, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 450, Short.MAX_VALUE)
					.addGroup(
						groupLayout.createSequentialGroup()
							.addGap(21)
							.addComponent(this.txtrDescription)
							.addGap(12)
					)
			);
			// Button, related gap, description at its preferred height, then a fixed 10 px bottom
			// gap (min and preferred are both 10).
			groupLayout.setVerticalGroup(
				groupLayout.createParallelGroup(Alignment.LEADING)
					.addGroup(
						groupLayout.createSequentialGroup()
							.addComponent(this.rdbtnName)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(this.txtrDescription, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
							.addContainerGap(10, 10)
					)
			);
			this.setLayout(groupLayout);
			
			this.updateStrings(purpose);
			// Added last; the panel also fires property changes for its own properties, which is
			// why the listener filters by name.
			this.addPropertyChangeListener(new SelectionChangeListener());
		}
		
		// =============================================================== Util ==
		
		public void updateStrings(WizardPurpose purpose)
		{
			// The lowercased name forms the translation keys; a purpose whose toString is "ABC"
			// reads keys PurposeSelection.option.abc.name and
			// PurposeSelection.option.abc.description.
			String strPurpose = purpose.toString().toLowerCase();
			this.rdbtnName.setText( Translation.of("PurposeSelection.option.%s.name", strPurpose).toString());
			this.txtrDescription.setText( Translation.of("PurposeSelection.option.%s.description", strPurpose).toString());
		}
		
		// ======================================== Inner class: Listeners ==
		
		private final class SelectionChangeListener implements PropertyChangeListener
		{
 			@Override
			public void propertyChange(PropertyChangeEvent evt)
			{
				// Filters out every other property change the panel fires, such as those for
				// background or layout changes.
				if ( PROPERTY_SELECTION.equals(evt.getPropertyName()) )
				{
					// Going through the ButtonGroup, this also clears whichever button in another
					// subpanel was selected.
					PurposeSelectionSubpanel.this.rdbtnName.setSelected(true);
				}	
			}
		}
	}
}
