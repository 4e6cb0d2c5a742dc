/*
 * Shows a read-only information text and a checkbox paired with a hyperlink text, and ties the
 * wizard's Next button to whether that checkbox is ticked. The rule is applied in two places. The
 * checkbox's action listener applies it on every toggle. onDisplay applies it whenever the panel
 * is shown, so Next matches the checkbox even on a return visit. onInitialize clears the checkbox,
 * so each initialization starts unconfirmed until the user ticks it.
 */
package com.sap.businessone.installer.wizard.collector.gui.swing.panel.information;

import com.sap.businessone.installer.utils.translation.TString;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.collector.ButtonAccess.ButtonKey;
import com.sap.businessone.installer.wizard.collector.gui.swing.component.HyperlinkPane;
import com.sap.businessone.installer.wizard.collector.gui.swing.panel.AbstractWizardPanel;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JCheckBox;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle.ComponentPlacement;

/**
 * Wizard panel that displays cloud compatibility information and requires the user to confirm
 * SAP Note 1756002 before the Next button is enabled.
 */
public final class CloudCompatibilityConfirmationPanel extends AbstractWizardPanel {
	private static final long serialVersionUID = 1L;

	private static final TString TEXT_TITLE = Translation.of("CloudCompatibilityConfirmation.title");
	private static final TString TEXT_INFO = Translation.of("CloudCompatibilityConfirmation.info");
	private static final TString TEXT_CONFIRM_1756002 = Translation.of("CloudCompatibilityConfirmation.option.note1756002");
	private static final TString TEXT_CONFIRM_1756002_LINK = Translation.of("CloudCompatibilityConfirmation.option.note1756002.link");

	/**
	 * Kept as a field because the constructor's listeners, onInitialize and onDisplay all read or
	 * reset its state.
	 */
	private final JCheckBox optionNote1756002;

	public CloudCompatibilityConfirmationPanel(InstallWizard wizard) {
		super(wizard);

		JTextArea txtrInfo = new JTextArea();
		txtrInfo.setWrapStyleWord(true);
		txtrInfo.setLineWrap(true);
		txtrInfo.setEditable(false);
		txtrInfo.setText(TEXT_INFO.toString());

		// Created with empty text; the visible wording is in the HyperlinkPane beside it, and
		// clicks on that pane are forwarded to this checkbox by the mouse listener below.
		optionNote1756002 = new JCheckBox("");
		optionNote1756002.setBackground(Color.WHITE);
		// An ActionListener fires on user toggles and on doClick, but not on setSelected, which is
		// why onDisplay applies the same rule again after onInitialize resets the box.
		optionNote1756002.addActionListener(event ->
			setupButton(ButtonKey.NEXT, button -> button.setEnabled(optionNote1756002.isSelected()))
		);

		HyperlinkPane textNote1756002 = new HyperlinkPane(wizard.getMachine());
		textNote1756002.setText(TEXT_CONFIRM_1756002.toString());
		textNote1756002.setHyperlink(TEXT_CONFIRM_1756002_LINK.toString(), "http://service.sap.com/sap/support/notes/1756002");
		// A click on the text pane toggles the checkbox through doClick, which also fires the
		// action listener above, so Next is updated exactly as for a direct checkbox click.
		textNote1756002.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent event) {
				optionNote1756002.doClick();
			}
		});

		// The checkbox and its text share one row under the info area; the checkbox is fixed at 20
		// pixels wide, while the text and the info area stretch horizontally up to
		// Short.MAX_VALUE.
		GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addGroup(groupLayout.createSequentialGroup()
							.addComponent(optionNote1756002, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
							.addPreferredGap(ComponentPlacement.UNRELATED)
							.addComponent(textNote1756002, GroupLayout.DEFAULT_SIZE, 784, Short.MAX_VALUE))
						.addComponent(txtrInfo, GroupLayout.DEFAULT_SIZE, 812, Short.MAX_VALUE))
					.addContainerGap())
		);
		// Vertically: the info area is fixed at 50 pixels, then an unrelated gap, then the
		// 20-pixel checkbox row; the trailing gap (preferred 331, unbounded) takes extra height,
		// so the content stays at the top.
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(txtrInfo, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addComponent(optionNote1756002, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
						.addComponent(textNote1756002, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
					.addContainerGap(331, Short.MAX_VALUE))
		);

		setLayout(groupLayout);
	}

	@Override
	protected void onInitialize(InstallWizard.WizardPurpose purpose) {
		// Clears any earlier confirmation on each initialization; setSelected fires no action
		// event, so the Next button is left for onDisplay to update.
		optionNote1756002.setSelected(false);
	}

	@Override
	protected void onDisplay(InstallWizard.WizardPurpose purpose) {
		// Makes Next reflect the current checkbox state when the page appears, e.g. disabled right
		// after onInitialize has cleared the box.
		setupButton(ButtonKey.NEXT, button -> button.setEnabled(optionNote1756002.isSelected()));
	}

	@Override
	public String getTitle() {
		return TEXT_TITLE.toString();
	}
}
