/*
 * Carries no data itself: subclasses add their fields, and the fixed serialVersionUID keeps the
 * serialized form's version from being computed from the class.
 */
package com.sap.b1.common.event;

import java.io.Serializable;

/**
 * An event passed from publishers through the event queue to the registered listeners. Events
 * should be immutable; listeners and filters tell them apart by their type.
 */
public class Event implements Serializable {
	private static final long serialVersionUID = 1L;
}
