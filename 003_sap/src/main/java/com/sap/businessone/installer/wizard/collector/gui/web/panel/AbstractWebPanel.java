package com.sap.businessone.installer.wizard.collector.gui.web.panel;

import com.sap.businessone.installer.configuration.configurations.Configuration;
import com.sap.businessone.installer.utils.translation.Translation;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.collector.ButtonAccess;
import com.sap.businessone.installer.wizard.collector.ICollector;
import com.sap.businessone.installer.wizard.collector.gui.web.WebWizardFrame;
import com.sap.businessone.installer.wizard.gui.WebPanel;
import com.sap.businessone.installer.wizard.gui.component.WebButton;

import java.util.function.Consumer;

/**
 * Class <code>AbstractWebPanel</code> serves as superclass for all web panels and
 * additionally includes information about the corresponding model.
 */
public abstract class AbstractWebPanel extends WebPanel implements ICollector
	{
	/**
	 * Holds the frame's shared buttons; it is null until setButtonAccess is called.
	 */
	private int displayCount;
	private ButtonAccess<WebButton> buttons;

	/**
	 * Reference of the related wizard.
	 */
	protected final InstallWizard wizard;
	
	/**
	 * Creates an object of type {@link AbstractWebPanel} with the reference
	 * to the wizard.
	 * 
	 * @param wizard
	 *            the reference to the wizard
	 */
	public AbstractWebPanel(final InstallWizard wizard)
		{
		this.wizard = wizard;
		}

	/**
	 * Getter for the configuration which makes the available data accessible.
	 * 
	 * @return the currently used wizard configuration
	 */
	protected final Configuration configuration()
		{
		return wizard.configuration();
		}

	/**
	 * Sets the given collection of buttons that can be accessed by their type.
	 * 
	 * @param access
	 *            reference to the list of buttons used by the current panel.
	 */
	public final void setButtonAccess(final ButtonAccess<WebButton> access)
		{
		buttons = access;
		}

	/**
	 * Setup the action handling context for a specific button.
	 * 
	 * @param key
	 *            the particular button belonging to the collection of panel's
	 *            buttons
	 * @param context
	 *            the handling instructions. The handling context as introduced
	 *            here comprises of the action command name, the text, the name,
	 *            the enabled and visibility flags.
	 */
	protected final void setupButton(ButtonAccess.ButtonKey key, Consumer<WebButton> context)
		{
		// Requires setButtonAccess to have been called first; WebWizardFrame.registerCollector
		// does this when the panel is registered.
		buttons.setup(key, context);
		};

	public final void display()
		{
		// Counts displays so that onInitialize runs only on the first one, while onDisplay runs
		// every time.
		displayCount += 1;
		
		// Buttons are reset to their defaults on every display, before the hooks run. A subclass
		// change made in onDisplay therefore wins, but it must be repeated on each display.
		setupButtons();
		if (displayCount == 1)
			onInitialize();
		onDisplay();
		}

	/**
	 * Defaults: all three buttons are enabled and visible, and each carries the action command
	 * that the frame's click listener switches on.
	 */
	private void setupButtons()
		{
		setupButton(ButtonAccess.ButtonKey.CANCEL, (button) -> {
			button.setText(Translation.getString("InstallWizardFrame.btn.cancel"));
			button.setName("cancel");
			button.setActionCommand(WebWizardFrame.COMMAND_CANCEL);
			button.setEnabled(true);
			button.setVisible(true);
			});

		setupButton(ButtonAccess.ButtonKey.NEXT, (button) -> {
			button.setText(Translation.getString("InstallWizardFrame.btn.next"));
			button.setName("next");
			button.setActionCommand(WebWizardFrame.COMMAND_NAVIGATE_NEXT);
			button.setEnabled(true);
			button.setVisible(true);
			});

		setupButton(ButtonAccess.ButtonKey.PREVIOUS, (button) -> {
			button.setText(Translation.getString("InstallWizardFrame.btn.previous"));
			button.setName("previous");
			button.setActionCommand(WebWizardFrame.COMMAND_NAVIGATE_PREVIOUS);
			button.setEnabled(true);
			button.setVisible(true);
			});
		}

	/**
	 * Sets the panel title.
	 * 
	 * @param value
	 *            the new value for the panel name
	 */
	protected final void setTitle(final String value)
		{
		setProperty("title", value);
		}

	/**
	 * Invoked on the panel's first display with the aim of initializing various
	 * panel aspects. In fact, this method should be overridden by its
	 * subclasses if initialization is required. By default, it does nothing.
	 */
	protected void onInitialize()
		{
		}

	/**
	 * Invoked on panel display. This method should be overridden by its'
	 * subclasses if it is expected to pass some functionality on display. By
	 * default, it does nothing.
	 */
	protected void onDisplay()
		{
		}

	/**
	 * Collects data from the panel fields. The base implementation does not
	 * perform anything and is to be overridden if required for subclasses.
	 */
	@Override
	public void collectData()
		{
		}

	}
