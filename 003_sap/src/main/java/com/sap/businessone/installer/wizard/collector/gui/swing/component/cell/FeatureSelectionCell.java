/*
 * Renders a Feature tree row with a checkbox for the feature's own selection and a label with its
 * name. The checkbox is hidden, disabled or enabled depending on processing status, lock state and
 * feature type. Its look follows the feature's NONE, PARTIAL or FULL selection. Rendered features
 * are remembered by key, so a press on the checkbox can find its feature through the action
 * command, flip its selection and have the model redraw the table.
 */
package com.sap.businessone.installer.wizard.collector.gui.swing.component.cell;

import com.sap.businessone.installer.configuration.components.component.Feature;
import com.sap.businessone.installer.configuration.components.component.attribute.ProcessingStatus;
import com.sap.businessone.installer.configuration.components.component.attribute.Selection;
import com.sap.businessone.installer.wizard.collector.gui.swing.InstallWizardFrame;
import com.sap.businessone.installer.wizard.collector.gui.swing.model.CollapsibleModel;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ButtonModel;
import javax.swing.JCheckBox;
import javax.swing.JLabel;

public final class FeatureSelectionCell extends CollapsibleTableCell<Feature> {

	private static final long serialVersionUID = 1L;

	private final JLabel labelName;
	private final JCheckBox checkBox;
	/**
	 * Key-to-feature lookup filled during rendering; a press can only resolve features that have
	 * already been drawn.
	 */
	private final Map<String, Feature> features;
	private final CollapsibleModel<Feature> source;

	public FeatureSelectionCell(CollapsibleModel<Feature> source) {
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

		labelName.setText("  " + component.getName());

		if (component.root().children().contains(component)) {
			labelName.setFont(InstallWizardFrame.FONT_DEFAULT_BOLD);
		} else {
			labelName.setFont(InstallWizardFrame.FONT_DEFAULT_PLAIN);
		}
	}

	private void updateCheckBox(Feature component) {
		ButtonModel btnModel = checkBox.getModel();

		// consider processing status
		switch (determineCheckBoxState(component)) {
			case HIDDEN:
				checkBox.setVisible(false);
				break;
			// Locked rows still show their selection state, but greyed out and not clickable.
			case LOCKED:
				checkBox.setVisible(true);
				btnModel.setEnabled(false);
				break;
			case VISIBLE:
			default:
				checkBox.setVisible(true);
				btnModel.setEnabled(true);
		}

		// consider feature selections
		switch (component.getSelection()) {
			case NONE:
				btnModel.setArmed(false);
				btnModel.setPressed(false);
				btnModel.setSelected(false);
				break;
			case PARTIAL:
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

	enum CheckBoxState {
		HIDDEN, VISIBLE, LOCKED
	};

	/**
	 * The order of the checks matters: any processing status other than UNKNOWN hides the box,
	 * even for locked or display features. A locked feature whose status is UNKNOWN gives LOCKED.
	 */
	protected CheckBoxState determineCheckBoxState(Feature component) {
		if (component.getProcessingStatus() != ProcessingStatus.UNKNOWN) {
			return CheckBoxState.HIDDEN;
		} else if (component.isLocked() || component.getType() == Feature.FeatureType.DISPLAY) {
			return CheckBoxState.LOCKED;
		}
		return CheckBoxState.VISIBLE;
	}

	private final class CheckboxMouseAdapter extends MouseAdapter {

		@Override
		public void mousePressed(MouseEvent event) {
			JCheckBox cmp = (JCheckBox) event.getSource();
			Feature feature = features.get(cmp.getActionCommand());
			// This repeats the LOCKED test because only the button model is disabled for such
			// rows; the checkbox component still delivers presses to this listener.
			if (feature.isLocked() || feature.getType() == Feature.FeatureType.DISPLAY) {
				return;
			}

			Selection current = feature.getSelection();
			// NONE becomes FULL, and both PARTIAL and FULL become NONE. The redraw that follows
			// refreshes every row from the model.
			Selection after = current == Selection.NONE ? Selection.FULL : Selection.NONE;

			feature.setSelection(after);
			source.fireTableDataChanged();
		}
	}
}
