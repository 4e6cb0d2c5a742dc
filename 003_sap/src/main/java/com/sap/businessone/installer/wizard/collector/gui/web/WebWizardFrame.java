/*
 * Keeps the wizard's web panels by ID and shows the current one, together with a shared
 * Cancel/Previous/Next button bar, through the Landscape Designer. It also turns button clicks
 * into wizard navigation or designer events. The three buttons belong to the frame and every
 * registered panel gets access to them. Each display of a panel reconfigures them, so the panel
 * shown last decides their text and state. A panel must be registered under an ID before
 * activateCollector or useCollector can show it, and an unknown ID leaves no current panel, so
 * nothing is shown.
 */
package com.sap.businessone.installer.wizard.collector.gui.web;

import com.sap.businessone.installer.utils.logging.LoggerFactory;
import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.collector.ButtonAccess;
import com.sap.businessone.installer.wizard.collector.ICollectorHandler;
import com.sap.businessone.installer.wizard.collector.gui.web.panel.AbstractWebPanel;
import com.sap.businessone.installer.wizard.gui.Graphics;
import com.sap.businessone.installer.wizard.gui.WebPanel;
import com.sap.businessone.installer.wizard.gui.WebTableLayout;
import com.sap.businessone.installer.wizard.gui.component.WebButton;
import com.sap.businessone.installer.wizard.gui.component.WebComponent;
import com.sap.businessone.installer.wizard.gui.component.WebLabel;
import com.sap.businessone.installer.wizard.gui.event.WebClickListener;
import com.sap.businessone.installer.wizard.gui.event.WebCloseListener;
import com.sap.businessone.installer.wizard.gui.event.WebEvent;
import com.sap.businessone.sld.model.LandscapeDesignerInterface;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Web wizard frame handler that collects all user input entries by redirecting
 * web buttons onto an instance of {@code InstallWizard}. Besides, it composes the
 * innermost information that is being displayed to the user.
 */
public final class WebWizardFrame implements ICollectorHandler<AbstractWebPanel>, Graphics
	{
	/**
	 * Action commands that the panels set on the buttons; the click listener dispatches on these
	 * strings, not on which button fired.
	 */
	public static final String COMMAND_CLOSE = "WIZARD_CLOSE";
	public static final String COMMAND_CANCEL = "WIZARD_CANCEL";
	public static final String COMMAND_NAVIGATE_NEXT = "WIZARD_NAV_NEXT";
	public static final String COMMAND_NAVIGATE_PREVIOUS = "WIZARD_NAV_PREVIOUS";

	private final InstallWizard wizard;
	private final LandscapeDesignerInterface landscapeDesigner;

	private final WebButton btnWizardCancel;
	private final WebButton btnWizardPrevious;
	private final WebButton btnWizardNext;
	private final WebPanel panelButtons;

	/**
	 * Panels by ID; registering the same ID again replaces the earlier panel.
	 */
	private final Map<String, AbstractWebPanel> collectors = new HashMap<>();
	/**
	 * Stays empty until activateCollector or useCollector finds a registered ID, and while it is
	 * empty repaint does nothing.
	 */
	private Optional<AbstractWebPanel> currentCollector = Optional.empty();

	/**
	 * Creates a new frame handler for web.
	 * 
	 * @param wizard
	 *            the related installation wizard. It is required to redirect
	 *            several GUI functionality and configuration options onto the
	 *            installer.
	 * @param lndspDesigner
	 *            the related Landscape Designer instance. This parameter is
	 *            required in order to allow the current frame to redirect all
	 *            of its messages/panels onto the connected service application
	 */
	public WebWizardFrame(final InstallWizard wizard, final LandscapeDesignerInterface lndspDesigner)
		{
		this.wizard = wizard;
		landscapeDesigner = lndspDesigner;

		btnWizardCancel = new WebButton();
		btnWizardPrevious = new WebButton();
		btnWizardNext = new WebButton();

		// One listener serves all three buttons, since onClick tells them apart only by their
		// action command.
		final WebClickListener listener = new ButtonClickListener();
		btnWizardCancel.addClickListener(true, listener);
		btnWizardPrevious.addClickListener(true, listener);
		btnWizardNext.addClickListener(true, listener);

		// Must come after the buttons are created, because the inner WebButtonPanel lays out these
		// same fields in its constructor and would otherwise add nulls.
		panelButtons = new WebButtonPanel(wizard);
		}

	@Override
	public void repaint()
		{
		// Each repaint calls display again, which reruns the panel's button setup and onDisplay
		// before the panel and button bar are sent to the designer.
		currentCollector.ifPresent(collector -> {
			collector.display();
			landscapeDesigner.setUI(collector, panelButtons);
			});
		}

	@Override
	public void registerCollector(final String id, final AbstractWebPanel collector)
		{
		if (id == null || id.isEmpty())
			throw new IllegalArgumentException("Collector ID cannot be null or empty!");
		collectors.put(id, collector);
		// Every panel gets its own WebButtonAccess, but all of them wrap the same three buttons.
		collector.setButtonAccess(new WebButtonAccess());
		}

	@Override
	public void activateCollector(final String id)
		{
		if (id == null || id.isEmpty())
			throw new IllegalArgumentException("Collector ID cannot be null or empty!");
		// An unknown ID clears the current panel without an error; a known one is given this frame
		// as its graphics before it is displayed.
		currentCollector = Optional.ofNullable(collectors.get(id));
		currentCollector.ifPresent(collector -> {
			panelButtons.setGraphics(this);
			collector.setGraphics(this);
			collector.display();
			landscapeDesigner.setUI(collector, panelButtons);
			});
		}

	@Override
	public void useCollector(final String id)
		{
		// Unlike activateCollector, this first lets the panel write its field values into the
		// configuration and then redisplays it; it does not set graphics and does not reject an
		// empty ID.
		currentCollector = Optional.ofNullable(collectors.get(id));
		currentCollector.ifPresent(collector -> {
			collector.collectData();
			collector.display();
			landscapeDesigner.setUI(collector, panelButtons);
			});
		}

	@Override
	public boolean isRegistered(final String id)
		{
		return collectors.containsKey(id);
		}

	@Override
	public void reportInfo(final String title, final String message)
		{
		landscapeDesigner.setMessage("info", title, message);
		}

	@Override
	public void reportWarning(final String title, final String message)
		{
		landscapeDesigner.setMessage("warning", title, message);
		}

	@Override
	public void reportError(final String title, final String message)
		{
		landscapeDesigner.setMessage("error", title, message);
		}

	@Override
	public void reportProgress(final String message)
		{
		}

	/**
	 * Non-static inner class so it can lay out the frame's buttons in one row: Cancel, a 265-wide
	 * empty label as spacer, then Previous and Next.
	 */
	final class WebButtonPanel
		extends AbstractWebPanel
		{
		WebButtonPanel(final InstallWizard wizard)
			{
			super(wizard);

			btnWizardCancel.setWidth(100);
			btnWizardPrevious.setWidth(100);
			btnWizardNext.setWidth(100);
			
			final WebLabel lblDummy = new WebLabel();
			lblDummy.setWidth(265);
			
			addLayout(new WebTableLayout(4)).addRow(row -> {
				row.add(btnWizardCancel);
				row.add(lblDummy);
				row.add(btnWizardPrevious);
				row.add(btnWizardNext);
			});
			}

		}

	final class WebButtonAccess
		extends ButtonAccess<WebButton>
		{
		WebButtonAccess()
			{
			set(ButtonKey.CANCEL, btnWizardCancel);
			set(ButtonKey.NEXT, btnWizardNext);
			set(ButtonKey.PREVIOUS, btnWizardPrevious);
			}

		}

	private class ButtonClickListener
		implements WebClickListener, WebCloseListener
		{

		@Override
		public void onClick(final WebEvent event)
			{
			// A source that is not a button yields an empty command, which falls to the default
			// branch and is ignored.
			final String command = getActionCommand(event.getSource());
			switch (command)
				{
				case COMMAND_NAVIGATE_NEXT:
					wizard.navigate().goToNext();
					break;
				case COMMAND_NAVIGATE_PREVIOUS:
					wizard.navigate().goToPrevious();
					break;
				case COMMAND_CANCEL:
					// Cancel and close are not handled here but passed on to the Landscape
					// Designer as events.
					landscapeDesigner.setEvent(WebEvent.CANCEL);
					break;
				case COMMAND_CLOSE:
					landscapeDesigner.setEvent(WebEvent.CLOSE);
					break;
				default:
					break;
				}
			}

		@Override
		public void onClose(final WebEvent event)
			{
			LoggerFactory.closeHandler(wizard);
			}

		private String getActionCommand(final WebComponent component)
			{
			if (component instanceof WebButton)
				return ((WebButton) component).getActionCommand();
			return "";
			}

		}

	}
