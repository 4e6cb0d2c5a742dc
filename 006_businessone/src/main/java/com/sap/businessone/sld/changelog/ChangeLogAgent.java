/*
 * Runs one background worker for the whole process that handles change logs after they are saved.
 * post queues only the id of each log, and only while the agent is started. A single thread takes
 * each id, loads the ChangeLog through the current JPA session and passes it along the processor
 * chain in order. Each processor receives the value returned by the one before it. The session is
 * closed after every item so that no entity manager carries over between items.
 */
package com.sap.businessone.sld.changelog;

import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.sld.model.ChangeLog;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChangeLogAgent implements Runnable {

	private static final Logger logger = LoggerFactory.getLogger(ChangeLogAgent.class);

	private static ChangeLogAgent instance = null;

	/**
	 * Lazily creates the single instance; the method is synchronized so that concurrent first
	 * callers share one agent.
	 */
	public static synchronized ChangeLogAgent getInstance() {
		if (instance == null)
			instance = new ChangeLogAgent();
		return instance;
	}

	/**
	 * Copy-on-write lets processors be added or removed while the worker thread is iterating over
	 * them.
	 */
	private List<IProcessor> processors;
	private BlockingQueue<Integer> queue;
	private Thread thread;
	private boolean isStarted;

	private ChangeLogAgent() {
		this.processors = new CopyOnWriteArrayList<IProcessor>();
		this.queue = new LinkedBlockingQueue<Integer>();
		this.thread = null;
		this.isStarted = false;
	}

	/**
	 * The flag guard means repeated calls start only one worker thread.
	 */
	public synchronized void start() {
		if (!this.isStarted) {
			this.isStarted = true;
			thread = new Thread(this);
			thread.start();
		}
	}

	/**
	 * Only clears the flag; the loop tests it before each blocking take, so the thread ends after
	 * it finishes the item it is on.
	 */
	public synchronized void stop() {
		this.isStarted = false;
	}

	@Override
	public void run() {

		while (isStarted) {
			try {
				// Blocks until an id is queued.
				Integer changeLogId = this.queue.take();
				// get change log content from DB
				ChangeLog changeLog = JPASession.currentEntityManager().find(ChangeLog.class, changeLogId);
				for (IProcessor processor : this.processors) {
					try {
						// A processor that returns null stops the rest of the chain for this log.
						// If a processor throws, the error is logged and the next one gets the
						// last good value.
						if (changeLog != null)
							changeLog = processor.process(changeLog);
					} catch (Exception e) {
						logger.error("::ChangeLogAgent::run::::process entity change log failed in processor chain, cause by", e);
					}
				}
			} catch (Exception e) {
				logger.error("::ChangeLogAgent::run::::process entity change log failed in execution thread, cause by", e);
			} finally {
				// Closing in finally runs on success, failure and empty lookups alike.
				JPASession.closeSession();
			}
		}

	}

	public void post(ChangeLog changeLog) {

		// Logs posted while the agent is stopped are dropped, not queued for later.
		if (!this.isStarted)
			return;
		try {
			queue.put(changeLog.getId());
		} catch (InterruptedException e) {
			logger.error("::ChangeLogAgent::post::changeLog:{}::put change log to queue falied, cause by : ", changeLog == null ? "null" : changeLog.toString(), e);
		}
	}

	public void addProcessor(IProcessor processor) {
		this.processors.add(processor);
	}

	public void removeProcessor(IProcessor processor) {
		this.processors.remove(processor);
	}

}
