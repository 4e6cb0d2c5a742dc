/*
 * Shows a wizard page with two exclusive choices and copies them between the page and the
 * configuration parameters. The web root is either the default, stored as an empty value, or a
 * custom path typed into a text field. The binding is either every address, stored as "all", or
 * one address picked or typed in an editable combo box. onInitialize sets the radio buttons and
 * inputs from ControlCenterWebRoot, ControlCenterBinding and LocalNetworkAddressOptions, and
 * collectData writes both choices back. A focus listener selects the custom option whenever its
 * input gains focus, so typing implies the choice.
 */
package com.sap.businessone.installer.wizard.collector.gui.swing.panel.landscape.controlcenter;

import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.configuration.parameters.ParameterAccess;
import com.sap.businessone.installer.utils.translation.TString;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.collector.gui.swing.panel.AbstractWizardPanel;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.border.TitledBorder;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

public final class ControlCenterConfigurationPanel extends AbstractWizardPanel
{
	private static final long serialVersionUID = 1L;

	private static final TString TEXT_TITLE			  		= Translation.of("ControlCenter.settings.title");
	private static final TString TEXT_INFO			  		= Translation.of("ControlCenter.settings.info");
	
	private static final TString TEXT_WEBROOT_TITLE			= Translation.of("ControlCenter.settings.webroot.title");
	private static final TString TEXT_WEBROOT_DEFAULT  		= Translation.of("ControlCenter.settings.webroot.option.default");
	
	private static final TString TEXT_BINDING_TITLE			= Translation.of("ControlCenter.settings.binding.title");
	private static final TString TEXT_BINDING_ALL			= Translation.of("ControlCenter.settings.binding.option.all");

	/**
	 * Titled sub-panels, each holding one pair of mutually exclusive options with the input for
	 * the second option beside it.
	 */
	private final JPanel     				panelApplicationRoot;
	private final JPanel     				panelIPBinding;

	/**
	 * Web root choice: the group keeps at most one of the default and custom buttons selected, and
	 * collectData reads the stored value from whichever is selected.
	 */
	private final ButtonGroup 				optionsRoot;
	private final JRadioButton 				optionRootDefault;
	private final JRadioButton 				optionRootCustom;
	private final JTextField                textRoot;
	
	/**
	 * Binding choice, built the same way as the web root choice: every address, or the single one
	 * in comboAddress.
	 */
	private final ButtonGroup 				optionsAddress;
	private final JRadioButton 				optionAddressAll;
	private final JRadioButton 				optionAddressOne;
	private final JComboBox<String>			comboAddress;
	
	public ControlCenterConfigurationPanel(final InstallWizard wizard)
	{
		super(wizard);

		// Read-only, word-wrapped text area used as a static info label; the main layout fixes its
		// height at 50 pixels.
		final JTextArea txtrInfo = new JTextArea();
		txtrInfo.setWrapStyleWord(true);
		txtrInfo.setEditable(false);
		txtrInfo.setLineWrap(true);
		txtrInfo.setText(TEXT_INFO.toString());

		// The sub-panels are created before layoutMain because the main layout adds them; their
		// buttons, fields and own layouts are added further down the constructor.
		panelApplicationRoot = new JPanel();
		panelApplicationRoot.setBackground(Color.WHITE);
		panelApplicationRoot.setBorder(new TitledBorder(null, TEXT_WEBROOT_TITLE.toString(), TitledBorder.LEADING, TitledBorder.TOP, null, null));

		panelIPBinding = new JPanel();
		panelIPBinding.setBackground(Color.WHITE);
		panelIPBinding.setBorder(new TitledBorder(null, TEXT_BINDING_TITLE.toString(), TitledBorder.LEADING, TitledBorder.TOP, null, null));

		final GroupLayout layoutMain = new GroupLayout(this);
		layoutMain.setHorizontalGroup(
				layoutMain.createParallelGroup(Alignment.LEADING)
				.addGroup(layoutMain.createSequentialGroup()
						.addContainerGap()
						.addGroup(layoutMain.createParallelGroup(Alignment.LEADING)
								.addComponent(txtrInfo, GroupLayout.DEFAULT_SIZE, 655, Short.MAX_VALUE)
								.addComponent(panelApplicationRoot, GroupLayout.DEFAULT_SIZE, 631, Short.MAX_VALUE)
								.addComponent(panelIPBinding, GroupLayout.DEFAULT_SIZE, 643, Short.MAX_VALUE))
								.addContainerGap())
				);
		// Stacks the info text and the two sub-panels at fixed heights of 50, 85 and 85; the
		// closing gap of at least 185 absorbs extra height so the panels stay at the top.
		layoutMain.setVerticalGroup(
				layoutMain.createParallelGroup(Alignment.LEADING)
				.addGroup(layoutMain.createSequentialGroup()
						.addContainerGap()
						.addComponent(txtrInfo, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(ComponentPlacement.UNRELATED)
						.addComponent(panelApplicationRoot, GroupLayout.PREFERRED_SIZE, 85, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(ComponentPlacement.UNRELATED)
						.addComponent(panelIPBinding, GroupLayout.PREFERRED_SIZE, 85, GroupLayout.PREFERRED_SIZE)
						.addContainerGap(185, Short.MAX_VALUE))
				);

		optionRootDefault = new JRadioButton(TEXT_WEBROOT_DEFAULT.toString());
		optionRootDefault.setBackground(Color.WHITE);
		// No label text: the text field placed to the right of this button identifies it.
		optionRootCustom = new JRadioButton("");		
		optionRootCustom.setBackground(Color.WHITE);		
		optionsRoot = new ButtonGroup();
		optionsRoot.add(optionRootDefault);
		optionsRoot.add(optionRootCustom);
		textRoot = new JTextField();
		// Focusing the text field selects the custom option, so a typed path is what collectData
		// stores.
		textRoot.addFocusListener(new FocusSelectionListener(optionRootCustom));
		
		final GroupLayout layoutPanelRoot = new GroupLayout(panelApplicationRoot);
		layoutPanelRoot.setHorizontalGroup(
				layoutPanelRoot.createParallelGroup(Alignment.LEADING)
				.addGroup(layoutPanelRoot.createSequentialGroup()
						.addContainerGap()
						.addGroup(layoutPanelRoot.createParallelGroup(Alignment.LEADING, false)
								.addComponent(optionRootDefault, GroupLayout.PREFERRED_SIZE, 200, GroupLayout.PREFERRED_SIZE)
								.addGroup(layoutPanelRoot.createSequentialGroup()
										.addComponent(optionRootCustom, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
										.addPreferredGap(ComponentPlacement.RELATED)
										.addComponent(textRoot, GroupLayout.DEFAULT_SIZE, 270, GroupLayout.DEFAULT_SIZE)))
										.addContainerGap(425, Short.MAX_VALUE))
				);
		layoutPanelRoot.setVerticalGroup(
				layoutPanelRoot.createParallelGroup(Alignment.LEADING)
				.addGroup(layoutPanelRoot.createSequentialGroup()
						.addContainerGap()
						.addComponent(optionRootDefault, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
						.addGap(8)
						.addGroup(layoutPanelRoot.createParallelGroup(Alignment.TRAILING)
								.addComponent(optionRootCustom, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
								.addComponent(textRoot, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
								.addGap(25))
				);

		panelApplicationRoot.setLayout(layoutPanelRoot);

		optionAddressAll = new JRadioButton(TEXT_BINDING_ALL.toString());
		optionAddressAll.setBackground(Color.WHITE);
		optionAddressOne = new JRadioButton("");		
		optionAddressOne.setBackground(Color.WHITE);		
		optionsAddress = new ButtonGroup();
		optionsAddress.add(optionAddressAll);
		optionsAddress.add(optionAddressOne);
		comboAddress = new JComboBox<>();
		// Editable, so the user can enter an address that is not among the offered options.
		comboAddress.setEditable(true);
		comboAddress.setFont(new Font("Dialog", Font.PLAIN, 12));
		comboAddress.setBackground(Color.WHITE);
		// The listener goes on the editor component because in an editable combo box the focus
		// lands on the editor, not on the combo box itself.
		comboAddress.getEditor().getEditorComponent().addFocusListener(new FocusSelectionListener(optionAddressOne));

		final GroupLayout layoutPanelAddress = new GroupLayout(panelIPBinding);
		layoutPanelAddress.setHorizontalGroup(
				layoutPanelAddress.createParallelGroup(Alignment.LEADING)
				.addGroup(layoutPanelAddress.createSequentialGroup()
						.addContainerGap()
						.addGroup(layoutPanelAddress.createParallelGroup(Alignment.LEADING, false)
								.addComponent(optionAddressAll, GroupLayout.PREFERRED_SIZE, 238, GroupLayout.PREFERRED_SIZE)
								.addGroup(layoutPanelAddress.createSequentialGroup()
										.addComponent(optionAddressOne, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
										.addPreferredGap(ComponentPlacement.RELATED)
										.addComponent(comboAddress, GroupLayout.PREFERRED_SIZE, 270, GroupLayout.PREFERRED_SIZE)))
										.addContainerGap(329, Short.MAX_VALUE))
				);
		layoutPanelAddress.setVerticalGroup(
				layoutPanelAddress.createParallelGroup(Alignment.LEADING)
				.addGroup(layoutPanelAddress.createSequentialGroup()
						.addContainerGap()
						.addComponent(optionAddressAll, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(ComponentPlacement.UNRELATED)
						.addGroup(layoutPanelAddress.createParallelGroup(Alignment.LEADING)
								.addComponent(optionAddressOne, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
								.addComponent(comboAddress, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
								.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
				);

		panelIPBinding.setLayout(layoutPanelAddress);

		setLayout(layoutMain);
	}

	@Override
	public String getTitle()
	{
		return TEXT_TITLE.toString(); 
	}

	@Override
	protected void onInitialize(InstallWizard.WizardPurpose purpose)
	{		
		final ParameterAccess parameters = configuration().parameters();
		
		// An empty stored web root means the default; doClick selects through the button group,
		// which deselects the other option.
		if (parameters.isEmpty(Parameter.ControlCenterWebRoot))
		{
			optionRootDefault.doClick();
		}
		else
		{
			optionRootCustom.doClick();
			// Example: a stored value "ccroot" selects the custom option and shows "ccroot" in the
			// field.
			textRoot.setText(parameters.getValue(Parameter.ControlCenterWebRoot));				
		}
		
		// The offered addresses are loaded before the stored binding is selected, so a stored
		// value that matches an offered address shows as that list item.
		parameters.asList(Parameter.LocalNetworkAddressOptions).forEach(comboAddress::addItem);
		
		// When the stored binding compares as "all" the every-address option is chosen; any other
		// value selects the single-address option and puts that value into the combo.
		if (parameters.compare(Parameter.ControlCenterBinding, "all"))
		{
			optionAddressAll.doClick();
		}
		else
		{
			optionAddressOne.doClick();
			// Because the combo is editable, setSelectedItem shows the stored value even when it
			// is not among the listed options.
			comboAddress.setSelectedItem(parameters.getValue(Parameter.ControlCenterBinding));
		}
	}

	@Override
	public void collectData()
	{
		// The selected option's action command carries the value to store
		optionRootDefault.setActionCommand("");
		// Action commands are set here, not in the constructor, so they capture the inputs as they
		// are at collection time; whitespace is trimmed, e.g. " ccroot " is stored as "ccroot".
		optionRootCustom.setActionCommand(textRoot.getText().trim());
		optionAddressAll.setActionCommand("all");
		optionAddressOne.setActionCommand(comboAddress.getSelectedItem().toString().trim());
		
		final ParameterAccess parameters = configuration().parameters();		
		
		// AbstractButton keeps its action command on its model, so the model returned by
		// getSelection carries the value set above; this needs one button selected in each group,
		// which onInitialize ensures by clicking one of each.
		parameters.setValue(Parameter.ControlCenterWebRoot, optionsRoot.getSelection().getActionCommand());
		parameters.setValue(Parameter.ControlCenterBinding, optionsAddress.getSelection().getActionCommand());		
	}

	/** Selects the given option as soon as its input field gains focus. */
	@RequiredArgsConstructor(access = AccessLevel.PACKAGE) static final class FocusSelectionListener implements FocusListener
	{	
		/**
		 * The option to select on focus, set by the package-level constructor Lombok generates for
		 * this final field.
		 */
		private final AbstractButton component;

		@Override
		public void focusGained(final FocusEvent e)
		{
			// doClick goes through the button group, so the paired option is deselected; regaining
			// focus just reselects the same option.
			component.doClick();
		}			

		/**
		 * Losing focus leaves the current selection unchanged.
		 */
		@Override
		public void focusLost(final FocusEvent e)
		{			
		}
	}
	
}
