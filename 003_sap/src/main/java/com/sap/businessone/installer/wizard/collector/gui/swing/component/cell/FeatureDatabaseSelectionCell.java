/*
 * Renders a Feature tree row with a checkbox for the database selection of its subtree. The label
 * shows the database schema name, or the feature name when the feature has no database. Leaf
 * features read and write the selection of their own database, and a parent's state is combined
 * from its children. Each render records the feature by key, so a checkbox press can find it again
 * through the action command, set every database below it and ask the model to redraw.
 */
package com.sap.businessone.installer.wizard.collector.gui.swing.component.cell;

import com.sap.businessone.installer.configuration.components.component.Database;
import com.sap.businessone.installer.configuration.components.component.Feature;
import com.sap.businessone.installer.configuration.components.component.attribute.Selection;
import com.sap.businessone.installer.wizard.collector.gui.swing.InstallWizardFrame;
import com.sap.businessone.installer.wizard.collector.gui.swing.model.CollapsibleModel;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonModel;
import javax.swing.JCheckBox;
import javax.swing.JLabel;

public final class FeatureDatabaseSelectionCell extends CollapsibleTableCell<Feature> {

	private static final long serialVersionUID = 1L;

	private final JLabel labelName;
	private final JCheckBox checkBox;
	/**
	 * Features seen during rendering, keyed by feature key. An entry is replaced whenever the same
	 * key is rendered again, and only features already drawn can be toggled.
	 */
	private final Map<String, Feature> features;
	private final CollapsibleModel<Feature> source;

	public FeatureDatabaseSelectionCell(CollapsibleModel<Feature> source) {
		super(source);

		this.source = source;

		features = new HashMap<>();

		checkBox = new JCheckBox();
		checkBox.setBorder(BorderFactory.createEmptyBorder());
		checkBox.addMouseListener(new CheckboxMouseAdapter());

		labelName = new JLabel();
		labelName.setBorder(BorderFactory.createEmptyBorder());

		add(checkBox);
		add(labelName);
	}

	@Override
	public Object getCellEditorValue() {
		return labelName.getText();
	}

	@Override
	protected void onCellRender(Feature component, boolean isSelected) {
		features.put(component.getKey(), component);

		checkBox.setBackground(isSelected ? COLOR_BACK_SELECTED : COLOR_BACK_UNSELECTED);
		checkBox.setActionCommand(component.getKey());
		updateCheckBox(component);

		String text = component.getDatabase().map(Database::getSchemaName).orElse(component.getName());
		labelName.setText("  " + text);

		// Direct children of the root, the top level of the tree, are shown in bold; deeper rows
		// are plain.
		if (component.root().children().contains(component)) {
			labelName.setFont(InstallWizardFrame.FONT_DEFAULT_BOLD);
		} else {
			labelName.setFont(InstallWizardFrame.FONT_DEFAULT_PLAIN);
		}
	}

	/**
	 * A leaf yields its database's selection, or NONE if it has no database. A parent collects its
	 * children's results into a set: a single distinct value is returned as it is, and more than
	 * one gives PARTIAL. For example, children FULL and NONE give PARTIAL, while two FULL children
	 * give FULL.
	 */
	private static Selection getDatabaseSelection(Feature feature) {
		if (feature.hasNoChildren()) {
			return feature.getDatabase().map(Database::getSelection).orElse(Selection.NONE);
		} else {
			Set<Selection> selections = feature.children().stream().map(FeatureDatabaseSelectionCell::getDatabaseSelection).collect(Collectors.toSet());
			return selections.size() == 1 ? selections.iterator().next() : Selection.PARTIAL;
		}
	}

	/**
	 * Pushes the value down to every leaf, because parents hold no database selection of their own
	 * here. Leaves without a database are skipped.
	 */
	private static void setDatabaseSelection(Feature feature, Selection value) {
		if (feature.hasChildren()) {
			feature.children().forEach(child -> setDatabaseSelection(child, value));
		} else {
			feature.getDatabase().ifPresent(database -> database.setSelection(value));
		}
	}

	private void updateCheckBox(Feature component) {
		ButtonModel btnModel = checkBox.getModel();

		checkBox.setVisible(true);
		btnModel.setEnabled(true);

		// consider database selections
		switch (getDatabaseSelection(component)) {
			case NONE:
				btnModel.setArmed(false);
				btnModel.setPressed(false);
				btnModel.setSelected(false);
				break;
			case PARTIAL:
				// PARTIAL is drawn as a checked box held armed and pressed, which looks different
				// from a plain check.
				btnModel.setArmed(true);
				btnModel.setPressed(true);
				btnModel.setSelected(true);
				break;
			case FULL:
				btnModel.setArmed(false);
				btnModel.setPressed(false);
				btnModel.setSelected(true);
				break;
			default:
				break;
		}
	}

	private final class CheckboxMouseAdapter extends MouseAdapter {

		@Override
		public void mousePressed(MouseEvent event) {
			AbstractButton component = (AbstractButton) event.getSource();
			Feature feature = features.get(component.getActionCommand());

			Selection current = getDatabaseSelection(feature);
			// NONE becomes FULL, while PARTIAL and FULL both become NONE, so one press clears a
			// partly selected subtree.
			Selection after = current == Selection.NONE ? Selection.FULL : Selection.NONE;

			setDatabaseSelection(feature, after);
			// Redraws all rows so that parents recompute their combined state from the changed
			// leaves.
			source.fireTableDataChanged();
		}
	}
}
