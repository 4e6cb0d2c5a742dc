package com.sap.businessone.installer.wizard.gui.event;

/**
 * An event listener that is assigned to a web HTML page and is invoked when the page is displayed to the user.
 */
public interface WebDisplayListener extends WebEventListener {
	/**
	 * Invoked with the event raised when the page is shown to the user.
	 */
	public void onDisplay(WebEvent event);
}
