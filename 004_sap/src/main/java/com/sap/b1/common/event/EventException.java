/*
 * Checked exception built from either a message or a cause; with a cause, the message is taken
 * from the cause's toString.
 */
package com.sap.b1.common.event;

/**
 * The event service cannot accept, queue or deliver an event.
 */
public class EventException extends Exception {
	private static final long serialVersionUID = 1L;

	public EventException(String message) {
		super(message);
	}

	public EventException(Throwable cause) {
		super(cause);
	}
}
