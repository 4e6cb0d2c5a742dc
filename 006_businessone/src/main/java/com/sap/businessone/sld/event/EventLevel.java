package com.sap.businessone.sld.event;

/**
 * Severity of an event; EventBuilder and GenericEventImpl default to INFO.
 */
public enum EventLevel {
	INFO,
	WARN,
	ERROR
}
