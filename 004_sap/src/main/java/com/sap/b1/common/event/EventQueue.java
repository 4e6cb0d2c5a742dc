package com.sap.b1.common.event;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Hold the events to let the dispacher thread to asynchronously process them.
 *
 */
class EventQueue {

    /**
     * Unbounded, so postEvent never waits for space, while popEvent blocks until an event exists.
     * All dispatcher workers take from this one queue. Each event goes to exactly one worker, and
     * handling order across workers is not guaranteed.
     */
    private BlockingQueue<Event> queue = new LinkedBlockingQueue<>();

    private static final EventQueue instance = new EventQueue();

    public static EventQueue getInstance() {
        return instance;
    }

    void postEvent(Event e) throws InterruptedException {
        queue.put(e);
    }

    Event popEvent() throws InterruptedException {
        return queue.take();
    }

    int size() {
        return queue.size();
    }

    /**
     * Deny to construct this class from the public constructors.
     */
    private EventQueue() {
    }
}
