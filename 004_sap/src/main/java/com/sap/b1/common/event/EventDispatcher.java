/*
 * Runs a pool of worker threads, one per available processor, that each block on the shared
 * EventQueue, take the next event and hand it to every registered listener whose filter is null or
 * matches it. Listeners sit in a copy-on-write list, so a registration never disturbs a dispatch
 * already iterating on a worker. start must run before stop, because the worker array is only
 * created in start. stop interrupts the workers, which leave their loop either from the blocking
 * take or from the interrupt check after a dispatch.
 */
package com.sap.b1.common.event;

import com.sap.businessone.log.Log;
import com.sap.businessone.log.LogFactory;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Dispatch the event to the proper subscribers.
 *
 */
class EventDispatcher {

    private static final Log logger = LogFactory.getLogger(EventDispatcher.class);

    /**
     * The number of worker threads that will process event queue.
     * Default to number of CPU processors.
     */
    private static final int NUM_EVENT_QUEUE_MONITOR_WORKERS = Runtime.getRuntime().availableProcessors();
    /**
     * Null until the first start; stop clears the slots of the workers it interrupts.
     */
    private Thread[] queueMonitorWorkers;
    /**
     * The registered event listeners.
     */
    private List<EventListenerHolder> registeredListeners = new CopyOnWriteArrayList<>();
    private static final EventDispatcher instance = new EventDispatcher();

    public static EventDispatcher getInstance() {
        return instance;
    }

    /**
     * Start the event dispatch worker threads.
     */
    void start() {
        // Each call allocates a fresh array, so workers cleared by stop are replaced rather than
        // reused.
        queueMonitorWorkers = new Thread[NUM_EVENT_QUEUE_MONITOR_WORKERS];
        for (int i = 0; i < queueMonitorWorkers.length; ++i) {
            queueMonitorWorkers[i] = new Thread() {
                public void run() {
                    try {
                        do {
                            // popEvent blocks until an event is queued; an interrupt while waiting
                            // throws InterruptedException and ends this worker.
                            Event e = EventQueue.getInstance().popEvent();

                            dispatchEvent(e);

                        } while (!isInterrupted());
                    } catch (InterruptedException ie) {
                    	// Events still queued when the workers exit stay in the shared queue and
                    	// are taken by the workers of the next start.
                    	logger.info("receive the interrupted exception, worker thread will exit");                        
                    }
                }
            };
            if (queueMonitorWorkers[i] != null) {
                queueMonitorWorkers[i].start();
            }
        }
    }

    /**
     * Smoothly(gracefully) stop the event dispatch worker threads.
     */
    void stop() {
        stop(false);
    }

    /**
     * Stop the event dispatch worker threads.
     *
     * @param forcibly
     *      If true, stop the workers immediately. Otherwise,
     * try to dispatch unfinished events before we stop the workers.
     */
    void stop(boolean forcibly) {
    	// The graceful path pauses about one millisecond per ten queued events, plus one, before
    	// interrupting; e.g. 25 events give 25 / 10 + 1 = 3 ms.
    	if(!forcibly) {
	        int remainingEvents = EventQueue.getInstance().size();
	
	        if (remainingEvents > 0) {
	            try {
	                synchronized (EventDispatcher.this) {
	                    // wait needs this object's monitor, hence the synchronized block; an
	                    // interrupt only ends the pause early.
	                    EventDispatcher.this.wait(remainingEvents / 10 + 1);
	                }
	            } catch (InterruptedException e) {
	                // ignore
	            }
	        }
    	}

        // Only live workers are interrupted and cleared; a worker that already exited keeps its
        // slot until start builds a new array.
        for (int i = 0; i < queueMonitorWorkers.length; ++i) {
            if (queueMonitorWorkers[i] != null && queueMonitorWorkers[i].isAlive()) {
                queueMonitorWorkers[i].interrupt();
                // cut reference and will reinitialize it in this.start()
                queueMonitorWorkers[i] = null;
            }
        }
    }

    void dispatchEvent(Event e) {
        // The iterator walks a snapshot of the list, so a listener added meanwhile first sees the
        // next event.
        for (Iterator<EventListenerHolder> it = registeredListeners.iterator(); it.hasNext();) {
            EventListenerHolder holder = it.next();
            EventFilter filter = holder.getFilter();

            // A listener registered without a filter receives every event.
            if (filter == null || filter.isMatched(e)) {
                EventListener listener = holder.getListener();

                // A failing listener is logged and skipped, so the remaining listeners still get
                // the event.
                try {
                    listener.onEvent(e);
                } catch (Exception ex) {
                    if (ex instanceof InterruptedException) {
                        // Restoring the interrupt flag lets the worker loop's isInterrupted check
                        // end the thread once this dispatch finishes.
                        Thread.currentThread().interrupt();
                    }
                    logger.error("Failed to handle event" +
                            " because of receiving the exception " + ex);
                }
            }
        }
    }

    /**
     * Duplicates are kept, so a listener registered twice is called twice per event.
     */
    void registerHandler(EventListener listener) {
        registeredListeners.add(new EventListenerHolder(listener));
    }

    void registerHandler(EventListener listener, EventFilter filter) {
        registeredListeners.add(new EventListenerHolder(listener, filter));
    }

    /**
     * Deny to construct this class from the public constructors.
     */
    private EventDispatcher() {
    }

    /**
     * Pairs a listener with its optional filter; a null filter means no filtering.
     */
    private class EventListenerHolder {

        private EventFilter filter = null;
        private EventListener listener = null;

        public EventListenerHolder(EventListener listener) {
            this.listener = listener;
        }

        public EventListenerHolder(EventListener listener, EventFilter filter) {
            this.listener = listener;
            this.filter = filter;
        }

        public EventFilter getFilter() {
            return filter;
        }

        public EventListener getListener() {
            return listener;
        }
    }
}
