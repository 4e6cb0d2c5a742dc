package com.sap.b1.common.event;

/**
 * Interact with the inside event service, publish the Event by sending
 * them to the event service, and encapsulate the detail implementation.
 *
 */
class EventPublisher {

	private static EventPublisher instance = new EventPublisher();
	public static EventPublisher getInstance() {
		return instance;
	}

	/**
	 * On interrupt the flag is restored before wrapping, so callers further up still see the
	 * thread as interrupted.
	 */
	public void sendEvent(Event e) throws EventException
    {
        try {
            EventQueue.getInstance().postEvent(e);
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            throw new EventException(ie);
        }
    }
}
