package com.sap.b1.common.event;

/**
 * Used to check whether an event is listened/filtered or not.
 */
public interface EventFilter {

    /**
     * An event filter will check the event and return true
     * if an event is filtered, vice versa.
     *
     * @param event contains the information of the event we need to check.
     *
     * @return True or false to indicate the receiver wants to/
     * not want to listen to the incoming event.
     */
    boolean isMatched(Event event);
}
