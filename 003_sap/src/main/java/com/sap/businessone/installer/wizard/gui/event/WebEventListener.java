package com.sap.businessone.installer.wizard.gui.event;

/**
 * A super-interface of all the event listener interfaces. It carries no methods of its own and is used only to allow
 * the API to be expandable, i.e. when creating additional event listener interfaces their common super-interface would
 * be WebEventListener, therefore allowing them all to be unified into a single list for container's bookkeeping.
 */
public interface WebEventListener {
}
