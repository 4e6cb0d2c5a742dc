package com.sap.b1.common.event;

/**
 * Callback class used to response to the event and handle it.
 *
 */
public interface EventListener {

    /**
     * Callback API to get the correct notifications when the event fires.
     *
     * @param event Event object containing information
     * such as event type and content etc.
     */

    void onEvent(Event event) throws EventException;
}
