/*
 * Base of the runnable task tree. createInstance rebuilds a tree from stored Task rows, making a
 * composite for any task with children and a leaf otherwise; run then dispatches to execute or
 * undo, turns any exception into a Failed status, and closes the JPA session. After a task ends,
 * handleTaskComopleted clears its queue id and, when the outcome is not the expected one, applies
 * the fail rules: Rollback for a root, or cancelling unstarted subtasks and copying the error to
 * the parent according to the task's fail mode.
 */
package com.sap.businessone.sld.taskframework.core;

import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.taskframework.constants.TaskFailMode;
import com.sap.businessone.sld.taskframework.constants.TaskStatus;
import com.sap.businessone.sld.taskframework.util.TaskUtil;

import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ExecutorTask implements Runnable {
    
    protected Integer taskId;
    protected int eventId;
    
    /**
     * Set through setTaskQueue; handleTaskFailed in Suspend mode calls pause on it.
     */
    protected TaskQueue taskQueue = null;
    /**
     * When true, run goes through runForUndo, which skips the completed check and the start-time
     * record.
     */
    protected boolean undo = false;
    
    private final Logger logger = LoggerFactory.getLogger(ExecutorTask.class);
    
	/**
	 * providerName is a fully qualified class name; a null from the factory (class missing, not
	 * instantiable or of the wrong type) becomes IllegalArgumentException.
	 */
	public static ExecutorTask newInstance(String providerName, Map<String,String> taskProperties, Integer userId){
    	ExecutorTaskProvider provider = ExecutorTaskProviderFactory.getProvider(providerName);
    	if (provider == null) {
    		throw new IllegalArgumentException("No ExecutorTask provider registered with name: "  + providerName);
    	}
    	
    	return provider.newExecutorTask(taskProperties, userId);
    }

	public static ExecutorTask createInstance(Task t, int eventId, boolean undo) {
    	ExecutorTask executorTask = null;

    	EntityManager em = JPASession.currentEntityManager();
		// Children are read ordered by id, so their order follows id order; the recursion builds
		// the whole subtree with the same eventId and undo flag.
		List<Task> subTasks = em.createQuery("SELECT t FROM Task t WHERE t.parentTask=:parentTask ORDER BY t.id",Task.class)
				.setParameter("parentTask", t)
				.getResultList();
    	if (subTasks.size() > 0) {
    		executorTask = new CompositeExecutorTask(t.getId());
    		
    		for (Task subTask : subTasks) {
    			((CompositeExecutorTask)executorTask).addExecutorTask(createInstance(subTask, eventId, undo));
    		}
    	}
    	else {
    		executorTask = new LeafExecutorTask(t.getId(), undo);
    	}
    	executorTask.setEventId(eventId);
    	return executorTask;
    }
    
    @Override
    public void run() {
        try {
        	if (!undo) {
        		runForExecute();
        	}
        	else {
        		runForUndo();
        	}
        }
        catch (Exception e) {
            logger.info("ExecutorTask[{}] run error:", taskId);
            logger.error("run():", e);
            
            // Records code "302" with the exception, then still runs the completion path so
            // fail-mode handling also applies to thrown errors.
            TaskUtil.setTaskResultInfo(taskId, "302", e);
            TaskUtil.changeTaskStatus(taskId, TaskStatus.Failed);
            handleTaskComopleted();
        } finally {
        	// Closes the JPA session on every exit, normal or not.
        	JPASession.closeSession();
        }
    }
    
    // ===================== Implementation for sub-classes =================================
    public abstract void execute();
    
    // ===================== get/setters =================================
    public TaskQueue getTaskQueue() {
        return taskQueue;
    }

    public void setTaskQueue(TaskQueue taskQueue) {
        this.taskQueue = taskQueue;
    }
    
    public void setTaskId(Integer id) {
    	this.taskId = id;
    }
    
    public Integer getTaskId() {
    	return this.taskId;
    }
    
    
    public int getEventId() {
		return eventId;
	}

	public void setEventId(int eventId) {
		this.eventId = eventId;
	}

	public Task getTaskEntity() {
    	Task task = TaskUtil.getTask(taskId);
    	return task;
    }
    
    
    // ===================== Internal methods =================================
    protected boolean executionCompleted(){
        // The returned value comes only from TaskUtil.isTaskCompleted; the entity lookup serves
        // the log lines.
        boolean completed = true;
        Task task = TaskUtil.getTask(taskId);
        completed = TaskUtil.isTaskCompleted(taskId);
        if (task != null && completed) {
        	logger.info("executionComplete: Task [{} {}] completed with {} status.",
        			task.getId(), task.getTaskType(), task.getStatus());
        }
        else if (task == null) {
        	logger.warn("executionComplete: Task [{}] does not exist. treat it as completed", taskId);
        }
        
        return completed;
    }

	protected void handleTaskComopleted() {
		try {
			Task task = getTaskEntity();
			if (task != null) {
				logger.info("handleTaskComopleted: Task [{} {}] completed with {} status", task.getId(),
						task.getTaskType(), task.getStatus());
				detachTaskFromTaskQueue();

				logger.info("task " + task.getId() + " QueueId is set to " + task.getQueueID());

				// Expected outcomes are Committing for a root and success for any other task;
				// anything else goes to handleTaskFailed. Example: a child ending Cancelled is not
				// a success, so its fail mode is applied.
				if ((TaskUtil.isRootTask(taskId) && !TaskUtil.isTaskInStatus(taskId, TaskStatus.Committing))
						|| (!TaskUtil.isRootTask(taskId) && !TaskUtil.isTaskSucceed(taskId))) {
					handleTaskFailed(task);
				}
			} else {
				logger.error("handleTaskComopleted: task {} not found", taskId);
			}
		} catch (Exception e) {
			// Errors here are logged and not rethrown.
			logger.error("handleTaskComopleted:", e);
		}
	}
	
	/**
	 * Writes queue id 0 in its own transaction; nothing happens when the task row is gone.
	 */
	protected void detachTaskFromTaskQueue() {
		Task task = getTaskEntity();
		if (task != null) {
		    EntityManager em = JPASession.currentEntityManager();
		    em.getTransaction().begin();
			task.setQueueID(0);
		    em.getTransaction().commit();
		}
	}
	
	/**
	 * Root: cancel unstarted subtasks, then Rollback. FailAll: cancel unstarted subtasks of this
	 * task and of its parent, so siblings stop too. Continue: only this task's own. Suspend: as
	 * Continue, then pause the queue. Non-root cases copy the error code and description to the
	 * parent; a mode matching none of these does nothing.
	 */
	private void handleTaskFailed(Task task) {
		logger.info("handleTaskComopleted: Task [{} {}] failed with failMode {}",
				task.getId(), task.getTaskType(), task.getFailMode());
		if (TaskUtil.isRootTask(task.getId())) {
			cancelUnOperatedSubTasks(task.getId());
			TaskUtil.changeTaskStatus(taskId, TaskStatus.Rollback);
		}
		else if (TaskUtil.isTaskOnFailMode(task.getId(), TaskFailMode.FailAll)) {
			cancelUnOperatedSubTasks(task.getId());
			cancelUnOperatedSubTasks(task.getParentTask().getId());
			TaskUtil.setTaskResultInfo(task.getParentTask().getId(), task.getErrorCode(), task.getResultDescription());
		}
		else if (TaskUtil.isTaskOnFailMode(task.getId(), TaskFailMode.Continue)) {
			cancelUnOperatedSubTasks(task.getId());
			TaskUtil.setTaskResultInfo(task.getParentTask().getId(), task.getErrorCode(), task.getResultDescription());
		}
		else if (TaskUtil.isTaskOnFailMode(task.getId(), TaskFailMode.Suspend)) {
			cancelUnOperatedSubTasks(task.getId());
			TaskUtil.setTaskResultInfo(task.getParentTask().getId(), task.getErrorCode(), task.getResultDescription());
			// there was a failing task
			try {
				getTaskQueue().pause();
			} catch (Exception e) {
				logger.error("pause task queue in handleTaskFailed():", e);
			}
		}
	}
	
	/**
	 * Each subtask returned by findUnOperatedSubTasks is set to Cancelled through
	 * changeTaskTreeStatus.
	 */
	private void cancelUnOperatedSubTasks(Integer taskId) {
		List<Task> subTasks = TaskUtil.findUnOperatedSubTasks(taskId);
		for (Task t : subTasks) {
			TaskUtil.changeTaskTreeStatus(t.getId(), TaskStatus.Cancelled, true);
		}
	}
	
	private void runForUndo() {
		logger.info("run task {} for undo", taskId);
		execute();
	}
	
	/**
	 * A task already complete, for example when met again in the queue, is not executed again; it
	 * is only detached from the queue.
	 */
	private void runForExecute() {
		logger.info("run task {}", taskId);
		if (executionCompleted()) {
			logger.info("Skip task {}", taskId);
			detachTaskFromTaskQueue();
		}
		else {
			recordTaskStartTime();
			execute();
		}
	}
	
	/**
	 * Stamps the start time in its own transaction before execute runs.
	 */
	private void recordTaskStartTime() {
		Task task = getTaskEntity();
		if(task != null){
			EntityManager em = JPASession.currentEntityManager();
			em.getTransaction().begin();
			task.setStartTime(new Date());
			em.getTransaction().commit();
		}
	}
	
   
   
}
