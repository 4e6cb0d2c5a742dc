package com.sap.businessone.sld.changelog;

import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.sld.model.ChangeLog;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ChangeLog agent that queues change log ids and passes each change log through the processor chain on a worker thread.
 * 
 */
public class ChangeLogAgent implements Runnable {

    private static final Logger logger = LoggerFactory.getLogger(ChangeLogAgent.class);
    /**
     * Created lazily under the class lock, so all callers share one agent.
     */
    private static ChangeLogAgent instance = null;

    /**
     * Get the this instance in single mode.
     * 
     * @return
     */
    public synchronized static ChangeLogAgent getInstance() {
        if (instance == null) {
            instance = new ChangeLogAgent();
        }
        return instance;
    }

    /**
     * A copy-on-write list lets processors be added or removed while the worker loops. A pass that
     * is running keeps seeing the list as it was when that pass began.
     */
    private List<IProcessor> processors = new CopyOnWriteArrayList<IProcessor>();
    /**
     * Only ids are queued. The worker reloads each log in its own session, and if no row is found,
     * every processor is skipped.
     */
    private BlockingQueue<Integer> queue = new LinkedBlockingQueue<Integer>();
    private Thread thread = null;
    private boolean isStarted = false;

    private ChangeLogAgent() {
        // do nothing
    }

    /**
     * Start this agent.
     */
    public synchronized void start() {
        if (!isStarted) {
            isStarted = true;
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * Stop this agent.
     */
    public synchronized void stop() {
        // This only clears the flag. A worker blocked in take() leaves the loop only after one
        // more id arrives.
        isStarted = false;
    }

    @Override
    public void run() {
        while (isStarted) {
            try {
                Integer changeLogId = queue.take();
        		ChangeLog changeLog = JPASession.currentEntityManager().find(ChangeLog.class , changeLogId);
    			// Each processor gets the previous processor's result. Once one returns null, the
    			// rest are skipped. If a processor throws, the error is logged and the next one
    			// gets the unchanged log.
    			for (IProcessor processor : processors) {
                    try {
                    	if(changeLog != null)
                    		changeLog = processor.process(changeLog);
                    } catch (Exception e) {
                        logger.error("process entitychange log falied in processor chain, cause by : ", e);
                    }
                }
            } catch (Exception e){
                logger.error("process entitychange log falied in execution thread, cause by : ",e);
            } finally {
                // The session is closed after every id, whether processing failed or not.
                JPASession.closeSession();
            }
        }
    }

    /**
     * Post changeLog to this agent.
     * 
     * @param changeLog
     */
    public void post(ChangeLog changeLog) {
        // Logs posted before start or after stop are dropped silently.
        if (!isStarted) return;
        try {
            queue.put(changeLog.getId());
        } catch (InterruptedException ex) {
            logger.error("put change log to queue falied, cause by : ", ex);
        }
    }

    /**
     * Add a processor to chain of responsibility.
     * 
     * @param processor
     */
    public void addProcessor(IProcessor processor) {
        processors.add(processor);
    }

    /**
     * Remove a processor from chain of responsibility.
     * 
     * @param processor
     */
    public void removeProcessor(IProcessor processor) {
        processors.remove(processor);
    }

}
