/*
 * Base class for wizard pages: holds the wizard, gives subclasses its configuration and machine,
 * and resets the shared navigation buttons. displayPanel is the entry point: it counts the
 * showing, resets Cancel, Next and Previous to enabled, visible and labelled with their commands,
 * and calls onInitialize on the first showing only. It then calls onDisplay on every showing, both
 * with the current wizard purpose. setButtonAccess must be called before displayPanel, because the
 * button setup goes through that field. collectData does nothing unless a subclass overrides it.
 */
package com.sap.businessone.installer.wizard.collector.gui.swing.panel;

import com.sap.businessone.installer.configuration.configurations.Configuration;
import com.sap.businessone.installer.machine.Machine;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.collector.ButtonAccess;
import com.sap.businessone.installer.wizard.collector.ICollector;
import com.sap.businessone.installer.wizard.collector.gui.swing.InstallWizardFrame;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JPanel;

public abstract class AbstractWizardPanel extends JPanel implements ICollector
{
	private static final long serialVersionUID = 1L;
	/**
	 * Number of displayPanel calls so far; it tells the first showing from later ones.
	 */
	private int displayCount;
	/**
	 * Null until setButtonAccess is called; setupButton needs it set.
	 */
	private ButtonAccess<JButton> buttons;
	
	protected final InstallWizard wizard;
	
	public AbstractWizardPanel(final InstallWizard wizard)
	{
		this.wizard = wizard;
		setBackground(Color.WHITE);
		setMaximumSize(new Dimension(610, 290));
	}
	
	public final void setButtonAccess(final ButtonAccess<JButton> buttons)
	{
		this.buttons = buttons;
	}
	
	protected final void setupButton(ButtonAccess.ButtonKey key, Consumer<JButton> context)
	{
		this.buttons.setup(key, context);
	}
	
	protected final Configuration configuration()
	{
		return this.wizard.configuration();
	}
	
	protected final Machine machine()
	{
		return this.wizard.getMachine();
	}
	
	// abstract methods to be overidden by derived classes
	public abstract String getTitle();
	
	@Override
	public void collectData()
	{
		
	}	
	
	public final void displayPanel()
	{
		displayCount++;	
		
		// The defaults are applied before the hooks, so a subclass can change a button in
		// onInitialize or onDisplay and have that change stick.
		setupButtons();
		
		if(displayCount == 1)
		{
			onInitialize(wizard.configuration().options().wizardPurpose());
		}
		
		onDisplay(wizard.configuration().options().wizardPurpose());
	}	
	
	protected void onInitialize(final InstallWizard.WizardPurpose purpose)
	{
		
	}
	
	protected void onDisplay(final InstallWizard.WizardPurpose purpose)
	{
		
	}
	
	private void setupButtons()
	{
		// Each key gets a lambda that buttons.setup applies to that button; the action commands
		// are the strings the frame acts on.
		setupButton(ButtonAccess.ButtonKey.CANCEL, button -> 
		{
			button.setEnabled(true);
			button.setVisible(true);
			button.setText(Translation.getString("InstallWizardFrame.btn.cancel"));
			button.setActionCommand("WIZARD_CANCEL");	
		});
		
		setupButton(ButtonAccess.ButtonKey.NEXT, button ->
		{		
			button.setEnabled(true);
			button.setVisible(true);
			button.setText(Translation.getString("InstallWizardFrame.btn.next"));
			button.setActionCommand("WIZARD_NAV_NEXT");
		});	
		
		setupButton(ButtonAccess.ButtonKey.PREVIOUS, button -> 
		{
			button.setEnabled(true);
			button.setVisible(true);
			button.setText(Translation.getString("InstallWizardFrame.btn.previous"));
			button.setActionCommand("WIZARD_NAV_PREVIOUS");
		});
	}

	/**
	 * The panel must sit inside an InstallWizardFrame; otherwise the walk up the parents reaches
	 * null and throws NullPointerException.
	 */
	protected final InstallWizardFrame getParentFrame()
	{
		Component component = this;
		
		while(!(component instanceof InstallWizardFrame))
		{
			component = component.getParent();
		}
		
		return (InstallWizardFrame)component;
	}
}
