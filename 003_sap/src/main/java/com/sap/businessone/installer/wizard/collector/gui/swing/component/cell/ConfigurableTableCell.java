package com.sap.businessone.installer.wizard.collector.gui.swing.component.cell;

import com.sap.businessone.installer.wizard.collector.gui.swing.model.ConfigurableTableModel;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Render multiline HTML styles word-wraped.<br>
 *
 * <pre>{@code
 * <html><body><div style='[table.getModel().getStyle(row,col)]'></div></body></html>
 * }</pre>
 */
public class ConfigurableTableCell extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 1L;

	@Override
	public final Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
		int row, int column) {
		// The super call sets colours, font and border for selection and focus. Only the text is
		// replaced afterwards.
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		String output = value.toString();
		if (table.getModel() instanceof ConfigurableTableModel) {
			ConfigurableTableModel model = (ConfigurableTableModel) table.getModel();
			// Wrapping in HTML makes the label wrap words and apply the model's style for this
			// cell. Other models get plain text.
			output = String.format("<html><body><div style='%s'>%s</div></body></html>",
				model.getStyle(row, column), value);
		}
		setText(output);
		adjustRowHeight(table, row, column);
		return this;
	}

	/**
	 * Enlarges the row height if the content is wider than its column.
	 */
	private void adjustRowHeight(JTable table, int row, int column) {
		int cmpHeight = (int) getPreferredSize().getHeight();
		// Adds a 10 pixel margin to the content width.
		int cmpWidth = (int) getPreferredSize().getWidth() + 10;

		int colWidth = table.getColumnModel().getColumn(column).getWidth();
		// get the height currently set for this row
		int rowHeight = table.getRowHeight(row);

		if (cmpWidth > colWidth) {
			// Estimates the line count from the width ratio plus one. For example, a preferred
			// width of 240 becomes 250, and in a 100 wide column gives 3 lines. At a height of 16
			// that makes the row 48.
			int diff = 1 + (cmpWidth / colWidth);
			// Compared with this row's current height, so the tallest cell in the row is kept.
			if (rowHeight < diff * cmpHeight) {
				table.setRowHeight(row, diff * cmpHeight);
			}
		}
	}
}
