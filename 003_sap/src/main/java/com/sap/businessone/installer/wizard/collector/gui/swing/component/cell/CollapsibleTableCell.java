/*
 * Base for tree-like table cells that act as both renderer and editor for one column. One panel is
 * reused for every row. It holds a collapse/expand button, a spacer whose width indents the row,
 * and whatever components a subclass adds. Each render asks the CollapsibleModel for the row's
 * node, its visibility state and its indent, then lets the subclass fill in its own parts through
 * onCellRender. Clicking the button passes the row index to the model's update.
 */
package com.sap.businessone.installer.wizard.collector.gui.swing.component.cell;

import com.sap.businessone.installer.configuration.components.component.Node;
import com.sap.businessone.installer.wizard.collector.gui.swing.model.CollapsibleModel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public abstract class CollapsibleTableCell<T extends Node<T>> extends AbstractCellEditor implements TableCellEditor, TableCellRenderer {

	protected static final Color COLOR_BACK_SELECTED = new Color(184, 207, 229);
	protected static final Color COLOR_BACK_UNSELECTED = Color.WHITE;

	private static final long serialVersionUID = 1L;
	private static final ImageIcon ICON_COLLAPSE = new ImageIcon(CollapsibleTableCell.class.getResource("/resources/images/tree_collapse.png"));
	private static final ImageIcon ICON_EXPAND = new ImageIcon(CollapsibleTableCell.class.getResource("/resources/images/tree_expand.png"));

	private final JPanel panel;
	private final JButton button;
	private final JLabel labelSpace;
	private final CollapsibleModel<T> source;

	public CollapsibleTableCell(CollapsibleModel<T> source) {
		super();

		this.source = source;

		panel = new JPanel();
		panel.setBorder(BorderFactory.createEmptyBorder());
		panel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));

		button = new JButton(ICON_COLLAPSE);
		button.setBorder(BorderFactory.createEmptyBorder());
		button.addActionListener(new CollapseButtonActionListener());

		labelSpace = new JLabel();
		labelSpace.setBorder(BorderFactory.createEmptyBorder());

		panel.add(button);
		panel.add(labelSpace);
	}

	protected final void add(JComponent component) {
		panel.add(component);
	}

	@Override
	public final JPanel getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		// Each render also stops any current edit, because the editor component and the renderer
		// component are this same panel.
		fireEditingStopped();

		T component = source.getComponent(row);

		panel.setBackground(isSelected ? COLOR_BACK_SELECTED : COLOR_BACK_UNSELECTED);

		// This is set on every render so the one shared button carries the row it was last drawn
		// for. If it was drawn for row 4, a click makes the listener call source.update(4).
		button.setActionCommand(String.valueOf(row));
		switch (source.getVisibility(component)) {
			case COLLAPSIBLE:
				button.setVisible(true);
				button.setIcon(ICON_COLLAPSE);
				break;
			case EXPANDABLE:
				button.setVisible(true);
				button.setIcon(ICON_EXPAND);
				break;
			// Any other visibility state hides the button, but the spacer still indents the row.
			default:
				button.setVisible(false);
				break;
		}
		// Only the width matters here: the model's offset becomes the horizontal indent in the
		// left-aligned flow layout.
		labelSpace.setPreferredSize(new Dimension(source.getOffset(component), 0));

		onCellRender(component, isSelected);

		return panel;
	}

	protected abstract void onCellRender(T component, boolean isSelected);

	@Override
	public final Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		// Editing reuses the renderer and always draws the row as selected and focused, so the
		// clicked cell keeps the selected background while its button or checkbox receives the
		// click.
		return this.getTableCellRendererComponent(table, value, true, true, row, column);
	}

	private final class CollapseButtonActionListener implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent event) {
			// the action command holds the index of the row
			int row = Integer.parseInt(event.getActionCommand());
			source.update(row);
		}
	}
}
