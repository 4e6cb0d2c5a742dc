package com.sap.b1.common.event;

import com.sap.businessone.log.Log;
import com.sap.businessone.log.LogFactory;

/**
 * An event mechanism implementation based on the "Observer" design pattern.
 * NOTE: since the event callback runs on the dispatching worker thread,
 * listeners should return quickly so that queued events are not delayed.
 *
 */
public class EventService {

    private static final Log logger = LogFactory.getLogger(EventService.class);
    /**
     * Eager singleton. All state changes go through the synchronized methods below.
     */
    private static EventService instance = new EventService();

    public static EventService getInstance() {
        return instance;
    }

    /**
     * Service status enum: stopped, stopping, started.
     */
    private enum Status { STOPPED, STOPPING, STARTED };
    /**
     * Event service status.
     */
    private Status status = Status.STOPPED;

    /**
     * Start the event service. It's safe to call this API with multiple threads.
     * We will ignore the duplicate call of this API.
     *
     * @throws EventException if the service started failed.
     */
    public synchronized void start() throws EventException {

        // Only STOPPED can move to STARTED. Calls in STARTED or STOPPING return silently.
        if (status != Status.STOPPED) {
            return;
        }

        EventDispatcher.getInstance().start();

        status = Status.STARTED;

        logger.info("Event service started");
    }

    /**
     * Stop the event service. It's safe to call this API with multiple threads.
     * We will ignore the duplicate call of this API.
     *
     * @throws EventException if the service stopped failed.
     */
    public synchronized void stop() throws EventException {

        if (status != Status.STARTED) {
            return;
        }

        // Every method here is synchronized, so other callers, including sendEvent, block until
        // stop() returns. That includes the dispatcher's grace wait.
        status = Status.STOPPING;

        EventDispatcher.getInstance().stop();

        status = Status.STOPPED;

        logger.info("Event service stopped");
    }

    /**
     * Check whether the event service is started or not.
     *
     * @return True if we have started the event service.
     */
    public synchronized boolean isStarted() {

        return status == Status.STARTED;
        
    }

    /**
     * The API to register the listener to receive all the events.
     *
     * @param listener Listener(subscriber) to the event service.
     */
    public synchronized void registerListener(EventListener listener) {

        // Registration is accepted in any status. Listeners are kept across stop and start,
        // because the dispatcher list is never cleared here.
        EventDispatcher.getInstance().registerHandler(listener);
    }

    /**
     * The API to register a filter with the listener. Used to filter the events,
     * since the receiver does not want to/can not handle the received event.
     *
     * @param listener Listener(subscriber) to the event service.
     * @param filter service will use it to filter out unnecessary events. (Will not be sent to
     * 			the listener)
     */
    public synchronized void registerListener(EventListener listener, EventFilter filter) {

        EventDispatcher.getInstance().registerHandler(listener, filter);
    }

    /**
     * The API to post a specified event to the event service.
     *
     * @param e across the system generalized event.
     * 			Bear in mind the event should be immutable.
     */
    public synchronized void sendEvent(Event e) throws EventException {

        // Events are rejected unless the service is STARTED. Events queued before a stop remain
        // queued for the next start.
        if (status != Status.STARTED) {
            throw new EventException("Event service is not started");
        }

        EventPublisher.getInstance().sendEvent(e);
    }

    /**
     * Deny to construct this class from the public constructors.
     */
    private EventService() {
    }
}
