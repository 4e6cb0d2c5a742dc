/*
 * Contract for turning an event into a notification message string.
 */
package com.sap.businessone.sld.event.notify.converter;

import com.sap.businessone.sld.event.Event;

/**
 * 
 * Convert event to string
 *
 */
public interface MessageConverter {

	String toMessage(Event event);
}
