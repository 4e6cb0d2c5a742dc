package com.sap.businessone.installer.wizard.gui.event;

/**
 * An event listener that is invoked when the user chooses to close the currently displayed wizard page.
 */
public interface WebCloseListener extends WebEventListener {
	/**
	 * Invoked with the event raised by the user's request to close the page.
	 */
	public void onClose(WebEvent event);
}
