package com.sap.businessone.installer.wizard.gui.event;

/**
 * An event listener that is assigned to a web button or link and is invoked when the button or link is clicked by the
 * user.
 */
public interface WebClickListener extends WebEventListener {
	/**
	 * Receives the event whose source identifies the clicked button or link.
	 */
	public void onClick(WebEvent event);
}
