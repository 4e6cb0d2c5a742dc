package com.sap.businessone.sld.taskframework.core;

import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.model.TaskProperty;
import com.sap.businessone.sld.taskframework.jpa.EntityManagerProxy;
import com.sap.businessone.sld.taskframework.util.TaskUtil;
import com.sap.businessone.sld.utils.LogUtils;

import java.util.ArrayDeque;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import javax.persistence.EntityManager;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Task queue contains a collection of functions in the format of runnable
 * objects. The queued executor tasks of a root task are run one after another
 * on the underlying executor service, long running tasks are submitted first,
 * and the work of a transactional task queue is committed or rolled back in
 * one BO transaction when the queue is complete.
 */
public class TaskQueue implements Executor {

	/**
	 * Three different status of Task Queue
	 * {@link TaskQueue#pause()} {@link TaskQueue#resume()}
	 * {@link TaskQueue#cancel()}
	 * 
	 */
	private enum Status {
		Running, Paused, Cancelled;
	}

	/**
	 * Checked by every rollback method; when true, no undo is performed.
	 */
	private boolean disableRollback = false;

	private int taskQueueId;

	/**
	 * Task property key holding the event id of the root task
	 */
	private final static String EventID = "EventID";

	/**
	 * Collection of all pending runnable tasks
	 */
	private final ArrayDeque<Runnable> executorTasks = new ArrayDeque<>();

	/**
	 * Collection of long running runnable tasks
	 */
	private final ArrayDeque<Runnable> longRunningExecutorTasks = new ArrayDeque<>();

	/**
	 * Tasks for perform rollback operations
	 */
	private final ArrayDeque<Runnable> tasksForRollback = new ArrayDeque<>();

	private final ExecutorService executor;

	/**
	 * Active task currently processing
	 */
	private Runnable active;

	/**
	 * Information object for managing transactions and performing DB
	 * operations.(Business Object Persistence)
	 */
	private EntityManager boEntityManager = null;

	/**
	 * Containers for maintaining the states of Task Queue
	 */
	private int rootTaskId = 0, eventId = 0;
	private ExecutorTask rootExecutorTask = null;
	private String rootTaskStatusBeforePause = null;
	private Status status = Status.Running;

	/**
	 * Marks a task queue whose root task runs without a BO transaction
	 */
	private boolean nonTransactionalTaskQueue = false;

	private final Logger logger = LoggerFactory.getLogger(TaskQueue.class);

	TaskQueue(int taskQueueId, ExecutorService executor) {
		this.taskQueueId = taskQueueId;
		this.executor = executor;
		logger.info("TaskQueue {} created.", taskQueueId);
	}

	TaskQueue(ExecutorService executor) {
		// Identity hash code, which is not guaranteed unique across queues.
		this.taskQueueId = hashCode();
		this.executor = executor;
		logger.info("TaskQueue {} created.", taskQueueId);
	}

	public int getTaskQueueId() {
		return taskQueueId;
	}

	public int getEventId() {
		return eventId;
	}

	public EntityManager getBoEntityManager() {
		return this.boEntityManager;
	}

	/**
	 * Execute the root executor task. If the root task is not in pending status,
	 * return. Otherwise change its status to processing, bind the executor task
	 * with the queue, check if the task queue is transactional and if so run its
	 * long running tasks first, then queue the executor task.
	 * 
	 * @param executorTask
	 */
	public void runExecutorTask(ExecutorTask executorTask) {
		logger.info("runExecutorTask [{} {}] on TaskQueue {}.", executorTask.getTaskId(),
				executorTask.getTaskEntity().getTaskType(), taskQueueId);
		// init sets rootTaskId, which the status check below depends on.
		init(executorTask);
		// if the root task is not in Pending status,
		// return.

		if (TaskUtil.isTaskInStatus(rootTaskId, "Pending") == false) {
			logger.info("Root task is not in Pending status, return");
			return;
		}

		TaskUtil.changeTaskStatus(rootTaskId, "Processing");
		bindExecutorTaskWithQueue(executorTask);
		// A non-transactional queue skips both the long running pass and the BO transaction.
		nonTransactionalTaskQueue = TaskUtil.isNonTransactionalTaskQueue(rootTaskId);
		if (!nonTransactionalTaskQueue) {
			// Long running tasks run in parallel and this call blocks until all finish, before any
			// ordinary task is queued. Their failures are only logged.
			pickUpLongRunningTasks(executorTask, false);
			executeLongRunningTasks();
		}

		// Release the JPA session used by the binding and status updates above before the chain
		// starts.
		cleanWorkerThreadResource();

		execute(executorTask);
	}

	/**
	 * Pause the Task Queue
	 * 
	 * @throws ODataServiceException if a BO transaction is running
	 */
	public void pause() {
		// The BO transaction begins in the first scheduling step of a transactional queue, so such
		// a queue can only be paused before that step or after completion.
		if (boTransactionIsActive())
			throw new ODataServiceException(313);
		// Only a flag. A running task still finishes; the next scheduling step then parks the
		// following task instead of running it.
		status = Status.Paused;
		logger.info("Set task queue paused. rootTaskId [{}]", rootTaskId);
	}

	/**
	 * Resume the Task Queue
	 */
	public void resume() {
		// Restart scheduling only if nothing is in flight; if a task is still running, its wrapper
		// schedules the next one.
		if (status == Status.Paused) {
			status = Status.Running;
			if (active == null)
				scheduleNext();
			logger.info("Set task queue resume. rootTaskId [{}]", rootTaskId);
		}
	}

	/**
	 * Cancel the Task Queue
	 */
	public void cancel() {
		if (status == Status.Running) {
			logger.info("Set task queue Cancelled. rootTaskId [{}]", rootTaskId);
			status = Status.Cancelled;
		} else if (status == Status.Paused) {
			logger.info("Set task queue Cancelled. rootTaskId [{}]", rootTaskId);
			status = Status.Cancelled;
			// A paused queue has no running task to trigger scheduling, so the cancel takes effect
			// through an explicit call.
			if (active == null)
				scheduleNext();
		}
	}

	/**
	 * Execute the runnable object by running in the thread
	 * 
	 * @param r runnable object
	 */
	@Override
	public synchronized void execute(final Runnable r) {
		// The wrapper chains the queue: whether r returns or throws, its finally block schedules
		// the next task, so at most one queued task is active at a time.
		executorTasks.offer(new Runnable() {

			@Override
			public void run() {
				try {
					r.run();
				} finally {
					scheduleNext();
				}
			}
		});

		// Start the chain only when idle; otherwise the running task's wrapper picks this one up
		// when it finishes.
		if (active == null) {
			scheduleNext();
		}
	}

	void addExecutorTaskFirst(ExecutorTask executorTask) {
		if (logger.isDebugEnabled()) {
			logger.debug("addExecutorTaskFirst: {} {} on TaskQueue", executorTask.getTaskId(),
					executorTask.getTaskEntity().getTaskType(), taskQueueId);
		}
		bindExecutorTaskWithQueue(executorTask);
		// Placed ahead of all queued ordinary tasks, but still after any queued long running
		// tasks.
		executeFirst(executorTask);

	}

	/**
	 * Runs at once on the executor, bypassing the queue order and the active guard.
	 */
	Future<?> executeNow(ExecutorTask executorTask) {
		if (logger.isDebugEnabled()) {
			logger.debug("executeNow: {} {} on TaskQueue", executorTask.getTaskId(),
					executorTask.getTaskEntity().getTaskType(), taskQueueId);
		}
		bindExecutorTaskWithQueue(executorTask);
		return executor.submit(executorTask);
	}

	/**
	 * Take the next task and handle it according to the queue status, or
	 * complete the task queue when no task is left. On any error the BO
	 * transaction and all tasks are rolled back and the task tree is set to
	 * Failed.
	 */
	private synchronized void scheduleNext() {
		try {
			// Begins at most once per queue run, and only after all long running tasks are
			// drained; later steps reuse the open transaction.
			beginBoTransaction();
			if (pollExecutorTask()) {
				if (status == Status.Running) {
					doRunningTaskQueue();
				} else if (status == Status.Paused) {
					doPauseTaskQueue();
				} else if (status == Status.Cancelled) {
					doCancelTaskQueue();
				}
			} else {
				handleTaskQueueComplete();
			}
		} catch (Exception e) {
			// Any failure while scheduling rolls back the transaction and all executed tasks, and
			// fails the whole tree.
			logger.error(LogUtils.getCurMethod() + "TaskQueue fatal error::", e);
			rollbackBoTransaction();
			rollbackAllTasks();
			cleanTransactionalTaskQueueResource();
			TaskUtil.changeTaskTreeStatus(rootTaskId, "Failed", true);
		} finally {
			// Runs after every scheduling step, including the one that completes the queue.
			cleanWorkerThreadResource();
		}
	}

	/**
	 * Add the runnable object and start the execution from the first
	 * position by running in the thread.
	 * 
	 * @param r runnable object
	 */
	private synchronized void executeFirst(final Runnable r) {
		executorTasks.offerFirst(new Runnable() {

			@Override
			public void run() {
				try {
					r.run();
				} finally {
					scheduleNext();
				}
			}
		});

		if (active == null) {
			scheduleNext();
		}
	}

	/**
	 * Clean the resources of the worker thread
	 */
	private void cleanWorkerThreadResource() {
		JPASession.closeSession();
	}

	/**
	 * Clean the resouces related to Business Object transactions
	 */
	private void cleanTransactionalTaskQueueResource() {
		if (boEntityManager != null) {
			boEntityManager.close();
			boEntityManager = null;
		}
	}

	/**
	 * Complete the task queue by committing or rolling back the processes If it's
	 * a Non Transactional task queue and the Task status is committing Log the
	 * information of the Task Queue Change the Task status to Successful Else tbe
	 * task queue is rollbacked and all tasks are set to failed and task status is
	 * updated synchronously If its not a non transactional task queue
	 * {@link TaskQueue#handleTransactionalTaskQueueComplete()}
	 */
	private void handleTaskQueueComplete() {
		if (!nonTransactionalTaskQueue)
			handleTransactionalTaskQueueComplete();
		else
			handleNonTransactionalTaskQueueComplete();
	}

	/**
	 * Handle non transactional task queue complete
	 */
	private void handleNonTransactionalTaskQueueComplete() {
		// Without a transaction to commit, Committing is the only outcome treated as success.
		if (TaskUtil.isTaskInStatus(rootTaskId, "Committing")) {
			logger.info("TaskQueue {} finished.", taskQueueId);
			TaskUtil.changeTaskStatus(rootTaskId, "Successful");
		} else {
			rollbackAllTasks();
			TaskUtil.changeTaskTreeStatus(rootTaskId, "Failed", true);
		}
	}

	/**
	 * If the root task of the task queue is on Committing status, commit the
	 * transaction and set the root task to successful status. If the commit fails
	 * or the root task is not committing, all executed tasks are rolled back and
	 * the task tree is set to Failed.
	 */
	private void handleTransactionalTaskQueueComplete() {
		try {
			Task rootTask = TaskUtil.getTask(rootTaskId);
			// Re-read the root task so the Committing check sees status written by the tasks.
			TaskUtil.refreshTask(rootTask);
			if (shouldCommitBoTransaction(rootTask)) {
				logger.info("TaskQueue {} commit transaction.", taskQueueId);
				try {
					commitBoTransaction();
					TaskUtil.changeTaskStatus(rootTaskId, "Successful");
				} catch (Exception e) {
					logger.error(LogUtils.getCurMethod() + "TaskQueue " + taskQueueId + " commit transaction failed.",
							e);
					// "302" is stored as the root task's result when the commit fails.
					TaskUtil.setTaskResultInfo(rootTaskId, "302", e);
					rollbackAllTasks();
					TaskUtil.changeTaskTreeStatus(rootTaskId, "Failed", true);
				}
			} else {
				if (boTransactionIsActive()) {
					logger.info("TaskQueue {} rollback transaction.", taskQueueId);
					rollbackBoTransaction();
				}
				rollbackAllTasks();
				TaskUtil.changeTaskTreeStatus(rootTaskId, "Failed", true);
			}
		} catch (Exception e) {
			TaskUtil.setTaskResultInfo(rootTaskId, "302", e);
			logger.error(LogUtils.getCurMethod() + "TaskQueue fatal error", e);
		} finally {
			// Always drops the entity manager, so a later run on this queue can begin a fresh
			// transaction.
			cleanTransactionalTaskQueueResource();
		}
	}

	/**
	 * Cancel the Task Queue and change the status to Cancelled
	 */
	private void doCancelTaskQueue() {
		logger.info("doCancelTaskQueue: {}", taskQueueId);
		// The polled task is discarded without running, and nothing is scheduled after this.
		rollbackAll();
		cleanTransactionalTaskQueueResource();
		TaskUtil.changeTaskTreeStatus(rootTaskId, "Cancelled", true);
	}

	/**
	 * Pause the Task Queue and put the current task back to the front of the queue
	 */
	private void doPauseTaskQueue() {
		logger.info("TaskQueue {} in {} status.", taskQueueId, status);
		// in case the task queue is paused, the task that is getting
		// processed must go back to the queue
		executorTasks.offerFirst(active);
		active = null;
		// remember the root task status and mark the root task Paused
		rootTaskStatusBeforePause = TaskUtil.getTask(rootTaskId).getStatus();
		TaskUtil.changeTaskStatus(rootTaskId, "Paused");
	}

	/**
	 * Used for simple and composite task queue
	 */
	private void doRunningTaskQueue() {
		// restore the status the root task had before it was paused
		if (TaskUtil.isTaskInStatus(rootTaskId, "Paused")) {
			if (rootTaskStatusBeforePause != null) {
				TaskUtil.changeTaskStatus(rootTaskId, rootTaskStatusBeforePause);
				rootTaskStatusBeforePause = null;
			} else {
				TaskUtil.changeTaskStatus(rootTaskId, "Pending");
			}
		}
		// active stays set while it runs, so execute() and resume() do not start a second chain
		// meanwhile.
		executor.execute(active);
	}

	/**
	 * Checks if the transaction has to be committed
	 * 
	 * @param rootTask render a boolean based on the current status of the task and
	 *                 transaction
	 * @return boolean return true if the Task is Committing and transaction is
	 *         active
	 */
	private boolean shouldCommitBoTransaction(Task rootTask) {
		// Commit only when the root task exists, is Committing and the transaction is still open;
		// anything else leads to rollback.
		return rootTask != null && TaskUtil.isTaskInStatus(rootTaskId, "Committing")
				&& boTransactionIsActive();
	}

	/**
	 * Check if task queue state is valid to begin a BO transaction. It is not
	 * started if long running tasks are still queued, a BO entity manager is
	 * already open, or this is a non-transactional task queue.
	 */
	private boolean shouldBeginBoTransaction() {
		return longRunningExecutorTasks.isEmpty() == true && boEntityManager == null && !nonTransactionalTaskQueue;
	}

	/**
	 * Pick the objects from long running tasks to execute the active object
	 * 
	 * @return true if a task was taken as the active task
	 */
	private boolean pollExecutorTask() {
		// Long running tasks are always taken before ordinary ones. The assignment to active is
		// the side effect the scheduler relies on; when both queues are empty, active ends up null
		// and the queue counts as complete.
		return (active = longRunningExecutorTasks.poll()) != null || (active = executorTasks.poll()) != null;
	}

	/**
	 * Pick up all long running leaf tasks from the execution task tree. Composite
	 * tasks are searched through their children.
	 * 
	 * @param executorTask
	 * @param undo         Set undo as true to pick up the long running tasks for
	 *                     rollback; pending tasks are then skipped
	 */
	private void pickUpLongRunningTasks(ExecutorTask executorTask, boolean undo) {
		if (executorTask instanceof CompositeExecutorTask) {
			CompositeExecutorTask compositeNode = (CompositeExecutorTask) executorTask;
			for (ExecutorTask child : compositeNode.getSubExecutorTasks()) {
				pickUpLongRunningTasks(child, undo);
			}
		} else if (executorTask instanceof LeafExecutorTask) {
			if (TaskUtil.isLongrunningTask(executorTask.getTaskId())) {
				logger.info("Long running task dectected: {} {}", executorTask.getTaskId(),
						executorTask.getTaskEntity().getTaskType());
				if (undo) {
					LeafExecutorTask t = (LeafExecutorTask) executorTask;
					// Do not rollback pending tasks
					if (TaskUtil.isTaskInStatus(t.getTaskId(), "Pending")) {
						// A pending leaf never ran, so it is neither flagged for undo nor queued.
						return;
					}
					t.setUndo(undo);
				}
				bindExecutorTaskWithQueue(executorTask);
				longRunningExecutorTasks.offer(executorTask);
			}
		}
	}

	/**
	 * Collect all executed leaf tasks of the task tree for undo in
	 * LIFO(Last-In-First-Out) order.
	 * 
	 * @param executorTask
	 */
	private void pickUpAllLeafTasksForRollback(ExecutorTask executorTask) {
		if (executorTask instanceof CompositeExecutorTask) {
			CompositeExecutorTask compositeNode = (CompositeExecutorTask) executorTask;
			for (ExecutorTask child : compositeNode.getSubExecutorTasks()) {
				pickUpAllLeafTasksForRollback(child);
			}
		} else if (executorTask instanceof LeafExecutorTask) {
			logger.info("Long running task dectected: {} {}", executorTask.getTaskId(),
					executorTask.getTaskEntity().getTaskType());
			LeafExecutorTask leafExecutorTask = (LeafExecutorTask) executorTask;
			Task task = TaskUtil.getTask(leafExecutorTask.getTaskId());
			if (task == null) {
				return;
			}
			// if task is still in pending status, there is no need to roll it
			// back.
			if (!TaskUtil.isTaskInStatus(task.getId(), "Pending")) {
				leafExecutorTask.setUndo(true);
				bindExecutorTaskWithQueue(executorTask);
				// push adds at the head and poll takes from the head, so leaves are undone in
				// reverse of tree order: leaves A, B, C are undone as C, B, A.
				tasksForRollback.push(executorTask);
			}
		}
	}

	/**
	 * Updates the task queue id by sets the queue of the entity to the persistent
	 * database entity.
	 * 
	 * @param executorTask
	 */
	private void bindExecutorTaskWithQueue(ExecutorTask executorTask) {
		// The queue id is committed before the task runs, so the stored task already names its
		// queue.
		JPASession.beginTransaction();
		Task taskEntity = executorTask.getTaskEntity();
		taskEntity.setQueueID(this.taskQueueId);

		JPASession.currentEntityManager().persist(taskEntity);

		JPASession.commitTransaction();

		executorTask.setTaskQueue(this);
	}

	/**
	 * Helper method that submits all long running tasks and waits for them to
	 * complete.
	 */
	private void executeLongRunningTasks() {
		logger.info("executeLongRunningTasks");
		ArrayDeque<Future<?>> futureTasks = new ArrayDeque<>();
		while (longRunningExecutorTasks.isEmpty() == false) {
			Runnable r = longRunningExecutorTasks.poll();
			Future<?> f = executor.submit(r);
			futureTasks.offer(f);
		}
		while (futureTasks.isEmpty() == false) {
			try {
				Future<?> t = futureTasks.poll();
				t.get();// No return value.
				logger.info("Async task complete");
			} catch (InterruptedException e) {
				logger.error(LogUtils.getCurMethod() + "get long running task error::", e);
			} catch (ExecutionException e) {
				logger.error(LogUtils.getCurMethod() + "get long running task error::", e);
			}
		}
	}

	/**
	 * Roll back the active BO transaction first and then all executed tasks.
	 */
	private void rollbackAll() {
		// When true, every rollback path returns without undoing anything.
		if (disableRollback)
			return;

		if (boTransactionIsActive())
			boEntityManager.getTransaction().rollback();

		rollbackAllTasks();
	}

	/**
	 * Performs the rollback for the long running tasks of the task tree: the root
	 * task is set to Rollback, the long running tasks are undone and the root task
	 * is finally set to Failed.
	 */
	private void rollbackAsyncTasks() {
		if (disableRollback) {
			return;
		}

		if (rootExecutorTask != null) {
			TaskUtil.changeTaskStatus(rootTaskId, "Rollback");
			// Only long running leaves that have left Pending are undone, in parallel, before the
			// root is marked Failed.
			pickUpLongRunningTasks(rootExecutorTask, true);
			executeLongRunningTasks();
			TaskUtil.changeTaskStatus(rootTaskId, "Failed");
		}
	}

	/**
	 * 1. pick all composite tasks and get its children in LIFO order and then
	 * rollback all leaf tasks in LIFO order who have been executed before whether
	 * it is synchronously or asynchornously. 2. The status of the root task is
	 * changed to Failed in the last step.
	 */
	private void rollbackAllTasks() {
		if (disableRollback) {
			return;
		}
		logger.info("rollbackAllTasks");
		if (rootExecutorTask != null) {
			// The root task is Rollback while undo runs and ends Failed.
			TaskUtil.changeTaskStatus(rootTaskId, "Rollback");
			pickUpAllLeafTasksForRollback(rootExecutorTask);
			// run the undo tasks one after another with no parallism.
			while (tasksForRollback.isEmpty() == false) {
				Runnable r = tasksForRollback.poll();
				// Each undo task is awaited before the next is submitted, so undo steps never
				// overlap. Failures are logged and the loop continues.
				Future<?> f = executor.submit(r);
				try {
					f.get();
				} catch (InterruptedException e) {
					logger.error(LogUtils.getCurMethod() + "get rollback task error::", e);
				} catch (ExecutionException e) {
					logger.error(LogUtils.getCurMethod() + "get rollback task error::", e);
				}
			}
			TaskUtil.changeTaskStatus(rootTaskId, "Failed");
		}
	}

	/**
	 * Creates the BO EntityManager through the EntityManagerProxy and begins its
	 * transaction.
	 */
	private void beginBoTransaction() {
		if (shouldBeginBoTransaction()) {
			logger.info("TaskQueue {} begin transaction.", taskQueueId);

			// Fetch request information and populate Entity Manager
			TaskProperty serviceRequestURIProp = TaskUtil.findTaskProperty(TaskUtil.getTask(rootTaskId),
					"ServiceRequestURI");
			TaskProperty serviceRequestIDProp = TaskUtil.findTaskProperty(TaskUtil.getTask(rootTaskId),
					"ServiceRequestID");
			TaskProperty serviceRequestOperationProp = TaskUtil.findTaskProperty(TaskUtil.getTask(rootTaskId),
					"ServiceRequestType");

			// init must have set rootExecutorTask and its creator must be present. Missing request
			// properties are passed as empty strings.
			boEntityManager = EntityManagerProxy.newInstance(rootExecutorTask.getTaskEntity().getCreatedBy().getId(),
					serviceRequestURIProp != null ? serviceRequestURIProp.getValue() : "",
					serviceRequestIDProp != null ? serviceRequestIDProp.getValue() : "",
					serviceRequestOperationProp != null ? serviceRequestOperationProp.getValue() : "");
			boEntityManager.getTransaction().begin();
		}
	}

	private void init(ExecutorTask executorTask) {
		rootTaskId = executorTask.getTaskId();
		rootExecutorTask = executorTask;
		eventId = executorTask.getEventId();
		// An event id of 0 counts as unset and is read back from the EventID task property; a
		// nonzero id is stored there instead.
		if (eventId == 0) {
			TaskProperty prop = TaskUtil.findTaskProperty(TaskUtil.getTask(rootTaskId), EventID);
			if (prop != null) {
				String propVal = prop.getValue();
				// isNumeric accepts digits only, so "42" gives 42 while "-1" or "" is ignored. A
				// digit string beyond the int range makes Integer.valueOf throw.
				if (StringUtils.isNotEmpty(propVal) && StringUtils.isNumeric(propVal)) {
					eventId = Integer.valueOf(propVal);
				}
			}
		} else {
			TaskUtil.addTaskProperty(rootTaskId, EventID, Integer.toString(eventId));
		}
	}

	/**
	 * Checks if the transaction is active and calls commitTransaction of
	 * EntityManager Class.
	 */
	private void commitBoTransaction() {
		if (boTransactionIsActive())
			boEntityManager.getTransaction().commit();
	}

	/**
	 * Helper method to rollback a transaction.
	 */
	private void rollbackBoTransaction() {
		if (boTransactionIsActive())
			boEntityManager.getTransaction().rollback();
	}

	/**
	 * Checks if the transaction is active with the help of the EntityManager Class
	 * 
	 * @return boolean if the transaction is active and it's not null
	 */
	private boolean boTransactionIsActive() {
		return boEntityManager != null && boEntityManager.getTransaction().isActive();
	}
}
