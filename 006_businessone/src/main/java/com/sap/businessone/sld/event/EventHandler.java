package com.sap.businessone.sld.event;

/**
 * Callback that EventDispatchService runs for each event type it subscribed to.
 */
public interface EventHandler {
	void invoke(Event event);
}
